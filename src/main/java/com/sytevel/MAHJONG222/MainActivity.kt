/*
 * Shows one full-screen WebView that loads the URL given in the launching intent's "domain" extra.
 * onCreate sets up the theme and notifications, subscribes to an FCM topic, clears any WebView
 * proxy override, and only then calls webview() to configure the view and load the page. The
 * WebViewClient sends each link one of three ways: "/?proxy=" URLs go to MenuActivity and this
 * activity finishes, messaging and social links go to other apps, and all other links load in
 * place. A page's file upload goes from onShowFileChooser, which keeps the callback in
 * mUploadMessage, through chooseFile to chooseFileLauncher, which answers the callback and clears
 * it. Back walks the WebView history, and at its first page it calls showExitDialog.
 */
package com.sytevel.MAHJONG222

import android.app.ActivityOptions
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.NotificationManagerCompat
import androidx.webkit.ProxyController
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Holds one pending callback at a time. A second chooser request made before a result arrives
     * overwrites the first.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is created with the translucent
        // style.
        super.setTheme(R.style.AppTheme_Translucent)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.navigationBarColor = Color.parseColor("#000000");

        // The settings screen is started without waiting for it, so setup below runs on while the
        // user is there.
        if (!isNotificationPermissionGranted()) {
            requestNotificationPermission()
        }

        createNotificationChannel()

        // The topic is WEB_ID and CURRENCY joined by a hyphen, for example "7" and "USD" give
        // "7-USD". Only a failed subscription is reported.
        FirebaseMessaging.getInstance().subscribeToTopic(Config.env["WEB_ID"] + "-" + Config.env["CURRENCY"]).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Slack.log("*File*\nMainActivity\n*Error FCM Token*\n${task.exception}\n*Web Id*\n${Config.env["WEB_ID"]}\n*Currency*\n${Config.env["CURRENCY"]}")
            }
        }

        // ProxyController applies to the whole process, so this clears any override left for
        // WebViews before this page loads. The executor and listener are empty.
        ProxyController.getInstance().clearProxyOverride({}) {}

        webview()
    }

    private fun isNotificationPermissionGranted(): Boolean {
        return NotificationManagerCompat.from(this).areNotificationsEnabled()
    }

    private fun requestNotificationPermission() {
        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        startActivity(intent)
    }

    /**
     * The channel id, name and description all use app_name. Below API 26 there are no channels,
     * so nothing happens there.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(getString(R.string.app_name), name, importance).apply {
                description = descriptionText
            }
            val notificationManager: NotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * This is registered as a property initializer so that it exists before the activity starts,
     * as the Activity Result API requires.
     */
    private val chooseFileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            if (mUploadMessage == null) return@registerForActivityResult

            // Only the single Uri in data.data is read. When it is absent, null goes back, and the
            // WebView treats that as a cancelled choice.
            val uri: Array<Uri>? = if (data?.data != null) {
                arrayOf(data.data!!)
            } else {
                null
            }

            mUploadMessage?.onReceiveValue(uri)
            mUploadMessage = null
        } else {
            // A cancelled result must still answer with null, because the WebView does not offer a
            // new chooser until the pending callback is called.
            mUploadMessage?.onReceiveValue(null)
            mUploadMessage = null
        }
    }

    private fun webview() {
        val webView = findViewById<WebView>(R.id.webview)
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        val settings = webView.settings
        // Every request carries the marker ahead of the stock agent, for example "ANDROID_APK
        // Mozilla/5.0 ...".
        settings.userAgentString = "ANDROID_APK " + settings.userAgentString
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setSupportZoom(false)
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Each load is fetched from the network and never served from the cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.loadsImagesAutomatically = true
        webView.requestFocus()

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                return if (url.contains("/?proxy=")) {
                    val options = ActivityOptions.makeCustomAnimation(this@MainActivity,
                        R.anim.fadein, R.anim.fadeout
                    )
                    startActivity(
                        Intent(this@MainActivity, MenuActivity::class.java)
                            .putExtra("domain_menu", url)
                            .putExtra("proxy_menu", Uri.parse(url).getQueryParameter("proxy").toString())
                            .putExtra("domain", intent.getStringExtra("domain").toString()),
                        options.toBundle()
                    )
                    // Finishing here means back from MenuActivity does not return to this page.
                    // Returning true cancels the WebView's own load.
                    finish()
                    true
                } else if (url.startsWith("whatsapp:") ||
                    url.contains("facebook") ||
                    url.contains("line.me") ||
                    url.startsWith("mailto:") ||
                    url.startsWith("tel:") ||
                    url.startsWith("tg:") ||
                    url.contains("telegram.me") ||
                    url.contains("wa.me")
                ) {
                    // Messaging, mail, phone and social links are handed to an external app
                    // through ACTION_VIEW; with no app to open one, the page stays as it is.
                    // Returning true stops the WebView from loading them itself.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    true
                } else {
                    // False lets the WebView load the link in place.
                    false
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true tells the WebView that this activity will call filePathCallback
                // later, through chooseFileLauncher.
                mUploadMessage = filePathCallback
                chooseFile()
                return true
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the history first. The exit dialog only appears once the first page
                // is reached.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    showExitDialog()
                }
            }
        })
        // A missing "domain" extra becomes the literal string "null" and is loaded as is.
        webView.loadUrl(intent.getStringExtra("domain").toString())
    }

    fun showExitDialog() {
        // URL_LANGUAGE holds a Base64 string, decoded here into the request URL.
        val url = decodeBase64(Config.env["URL_LANGUAGE"])

        // The dialog appears only after this request succeeds. On error, the failure is logged and
        // the activity closes without asking.
        AndroidNetworking.get(url)
            .addHeaders("Authorization", "Bearer ${Config.env["TOKEN"]}")
            .addQueryParameter("web_id", Config.env["WEB_ID"])
            .addQueryParameter("currency", Config.env["CURRENCY"])
            .setPriority(Priority.LOW)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // Dialog for exit the app
                    val dialog = Dialog(this@MainActivity)
                    dialog.setContentView(R.layout.exit_dialog)
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                    // The response must have a "data" object with all four keys, or getJSONObject
                    // or getString throws JSONException.
                    val jsonData: JSONObject = response.getJSONObject("data")
                    dialog.findViewById<TextView>(R.id.textViewKeluarAplikasi).setText(jsonData.getString("title_dialog"))
                    dialog.findViewById<TextView>(R.id.textViewApakah).setText(jsonData.getString("desc_dialog"))
                    dialog.findViewById<AppCompatButton>(R.id.button_yes).setText(jsonData.getString("button_yes"))
                    dialog.findViewById<AppCompatButton>(R.id.button_no).setText(jsonData.getString("button_no"))

                    dialog.findViewById<AppCompatButton>(R.id.button_yes).setOnClickListener {
                        // Yes finishes only this activity.
                        finish()
                    }

                    dialog.findViewById<AppCompatButton>(R.id.button_no).setOnClickListener {
                        dialog.dismiss()
                    }
                    dialog.show()
                }
                override fun onError(anError: ANError) {
                    Slack.log("*File*\nshowExitDialog in MainActivity\n*Error Message*\n${anError}\n*Web Id*\n${Config.env["WEB_ID"]}\n*Currency*\n${Config.env["CURRENCY"]}")
                    // A failed request still closes the activity, so back at the first page always
                    // exits when the server is unreachable.
                    finish()
                }

            })
    }

    private fun chooseFile() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        // CATEGORY_OPENABLE limits the results to content that can be opened as a stream, and the
        // type limits them to images.
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        val chooserIntent = Intent.createChooser(i, "Select Picture")
        chooseFileLauncher.launch(chooserIntent)
    }

    private fun decodeBase64(base64Str: String): String {
        // DEFAULT accepts line breaks in the input. Input that is not valid Base64 throws
        // IllegalArgumentException. The decoded bytes are read as UTF-8.
        val decode = Base64.decode(base64Str, Base64.DEFAULT)
        return String(decode, Charsets.UTF_8)
    }
}
