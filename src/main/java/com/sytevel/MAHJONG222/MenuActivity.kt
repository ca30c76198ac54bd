/*
 * Hosts a full-screen AdblockWebView that shows the menu page named by the launching intent,
 * either through a proxy or directly. onCreate applies the theme and window flags, then webview()
 * sets up the view and its clients, registers the back handler and finally loads the page. The
 * proxy host and port and the HTTP auth credentials both come from the endpoint queried with the
 * Config.env values, and the auth path and the proxy path each query it separately. File uploads
 * pass from onShowFileChooser through mUploadMessage and chooseFile to chooseFileLauncher, which
 * hands the result back to the page.
 */
package com.sytevel.MAHJONG222

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import java.nio.charset.StandardCharsets

import org.adblockplus.libadblockplus.android.webview.AdblockWebView
import org.json.JSONObject

import android.app.ActivityOptions

class MenuActivity : AppCompatActivity() {
    /**
     * Upload callback waiting for an answer; onShowFileChooser sets it, and it is nulled after one
     * reply so a later picker result cannot reach a request that was already answered.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Registered in a field initializer so registration happens before the activity starts, which
     * the Activity Result API requires; the lambda runs when the picker returns.
     */
    private val chooseFileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val resultCode = result.resultCode
        val data = result.data
        if (resultCode == RESULT_OK) {
            if (mUploadMessage == null) return@registerForActivityResult
            // Only the single Uri in data.data is forwarded; when the result carries none, null is
            // sent, which the WebView treats as no file chosen.
            val uris = if (data != null && data.data != null) arrayOf(data.data!!) else null
            mUploadMessage?.onReceiveValue(uris)
            mUploadMessage = null
        } else {
            // A cancelled or failed picker still has to answer the pending callback, or the page
            // keeps waiting for it.
            if (mUploadMessage != null) {
                // Cancel the request
                mUploadMessage!!.onReceiveValue(null)
                mUploadMessage = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so it applies to the window
        // and the inflated layout.
        setTheme(R.style.AppTheme_Translucent)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_menu)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.navigationBarColor = Color.parseColor("#000000")
        // webview() looks up views by id, so it must run after setContentView.
        webview()
    }

    private fun webview() {
        val webView = findViewById<AdblockWebView>(R.id.webview)
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)

        // Prepends a marker to the default user agent, so every request from this WebView carries
        // it.
        webView.settings.userAgentString = "ANDROID_APK ${webView.settings.userAgentString}"
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportZoom(false)
        webView.setBackgroundColor(Color.TRANSPARENT)
        // LOAD_NO_CACHE sends each load to the network instead of using cached copies.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        webView.requestFocus()

        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpAuthRequest(
                view: WebView, handler: HttpAuthHandler, host: String,
                realm: String
            ) {
                // Credentials are fetched on every auth challenge. The endpoint is stored
                // Base64-encoded in Config.env and decoded by decodeBase64 first.
                AndroidNetworking.get(decodeBase64(Config.env["URL_PROXY"]))
                    .addHeaders("Authorization", "Bearer ${Config.env["TOKEN"]}")
                    .addQueryParameter("web_id", Config.env["WEB_ID"])
                    .addQueryParameter("currency", Config.env["CURRENCY"])
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            val data = response.getJSONObject("data")
                            // The host comparison ignores case, so a challenge from "Menu.Test"
                            // matches a configured host of "menu.test"; any other host is
                            // cancelled rather than given the credentials.
                            if (host.equals(data.optString("host"), ignoreCase = true)) {
                                handler.proceed(
                                    data.getString("username"),
                                    data.getString("password")
                                )
                            } else {
                                handler.cancel()
                            }
                        }

                        // On a network error the auth request is cancelled, so it does not stay
                        // pending.
                        override fun onError(error: ANError) {
                            Slack.log(
                                "*File*\nwebview in MenuActivity\n" +
                                        "*Error Message*\n$error\n" +
                                        "*Web Id*\n${Config.env["WEB_ID"]}\n" +
                                        "*Currency*\n${Config.env["CURRENCY"]}"
                            )
                            handler.cancel()
                        }
                    })
            }

            // Shows the progress bar whenever a page load starts; onPageFinished hides it again.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A URL such as "tel:123" or any URL containing "wa.me" or "facebook", even only
                // in its query, is handed to another app; any other URL returns false and loads in
                // the WebView.
                val url = request!!.url.toString()
                if (url.startsWith("whatsapp:") ||
                    url.contains("facebook") ||
                    url.contains("line.me") ||
                    url.startsWith("mailto:") ||
                    url.startsWith("tel:") ||
                    url.startsWith("tg:") ||
                    url.contains("telegram.me") ||
                    url.contains("wa.me")
                ) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    // If no activity can handle the intent, startActivity throws
                    // ActivityNotFoundException and the page stays as it is.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    // Returning true stops the WebView from loading the URL itself, whether or not
                    // an app took the intent.
                    return true
                }
                return false

            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Puts the view the page asks to show full screen, such as a video, into the
            // customView container over the page.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                findViewById<FrameLayout>(R.id.customView).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.customView).addView(view)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                // The container is hidden and the views added in onShowCustomView are removed, so
                // each show starts from an empty container.
                findViewById<FrameLayout>(R.id.customView).visibility = View.GONE
                findViewById<FrameLayout>(R.id.customView).removeAllViews()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // The callback is kept until chooseFileLauncher delivers a result; returning true
                // tells the WebView that this activity will answer it.
                mUploadMessage = filePathCallback
                chooseFile()
                return true
            }

        }

        // Enabled from the start, so it takes every back press: it walks the WebView history first
        // and switches to MainActivity only when no history is left.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    val options: ActivityOptions = ActivityOptions.makeCustomAnimation(
                        this@MenuActivity,  // Custom enter and exit animation resources
                        R.anim.fadein,
                        R.anim.fadeout
                    )
                    val newIntent = Intent(this@MenuActivity, MainActivity::class.java)
                        .putExtra("domain", intent.getStringExtra("domain").toString())
                    startActivity(newIntent, options.toBundle())
                    // finish() removes this activity, so pressing back in MainActivity does not
                    // return here.
                    finish()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)

        // Check proxy, then load menu: behind the proxy once its override is applied, directly
        // when there is none or its settings can't be read.
        val menuUrl = intent.getStringExtra("domain_menu").toString()
        // toString() turns a missing extra into "null", so a missing proxy_menu flag takes the
        // direct branch.
        if (intent.getStringExtra("proxy_menu").toString() == "true") {
            AndroidNetworking.get(decodeBase64(Config.env["URL_PROXY"]))
                .addHeaders("Authorization", "Bearer ${Config.env["TOKEN"]}")
                .addQueryParameter("web_id", Config.env["WEB_ID"])
                .addQueryParameter("currency", Config.env["CURRENCY"])
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        val data = response.getJSONObject("data")
                        // With host "menu.test" and port "8080" in the response, the rule becomes
                        // "menu.test:8080".
                        val proxyConfig = ProxyConfig.Builder()
                            .addProxyRule("${data.getString("host")}:${data.getString("port")}")
                            .addDirect() // Fall back to a direct connection
                            .build()
                        // The executor runs the completion listener on the UI thread, and the page
                        // is loaded only there, so the first request already goes through the
                        // override, which applies to all WebViews in the process.
                        ProxyController.getInstance().setProxyOverride(proxyConfig, { runOnUiThread(it) }) {
                            webView.loadUrl(menuUrl)
                        }
                    }

                    override fun onError(error: ANError) {
                        Slack.log(
                            "*File*\nwebview in MenuActivity\n" +
                                    "*Error Message*\n$error\n" +
                                    "*Web Id*\n${Config.env["WEB_ID"]}\n" +
                                    "*Currency*\n${Config.env["CURRENCY"]}"
                        )
                        // When the proxy details can't be fetched, the page still loads, without a
                        // new override.
                        webView.loadUrl(menuUrl)
                    }
                })
        } else {
            // The override is process-wide, so one left from an earlier proxied load would
            // otherwise still apply here.
            ProxyController.getInstance().clearProxyOverride({}) {}
            webView.loadUrl(menuUrl)
        }
    }

    /**
     * Opens a system chooser for openable image content; the choice arrives in chooseFileLauncher.
     */
    private fun chooseFile() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        chooseFileLauncher.launch(
            Intent.createChooser(i, "Select Picture")
        )
    }

    /**
     * Malformed input makes Base64.decode throw IllegalArgumentException, which is not caught
     * here; valid input is read back as UTF-8 text.
     */
    private fun decodeBase64(base64Str: String): String {
        val bytes = Base64.decode(base64Str, Base64.DEFAULT)
        return String(bytes, StandardCharsets.UTF_8)
    }
}
