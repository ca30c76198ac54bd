/*
 * Runs the launch screen. It checks connectivity, asks a backend for the app status and registers
 * the device, then shows one of three outcomes: a maintenance screen, an update screen, or the
 * splash art followed by a timed hand-off to MainActivity. Each request URL is held in Config.env
 * as Base64 text and decoded by decodeBase64, and each request sends a bearer token, the web id
 * (as branchId for download) and the currency. When neither maintenance nor an update applies,
 * control goes from status to assets and intent, and errors in status and intent go to failed. The
 * only shared state is the view hierarchy, where visibility flags decide which screen shows.
 */
package com.sytevel.MAHJONG222

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.widget.ANImageView
import java.nio.charset.StandardCharsets
import kotlin.random.Random
import org.json.JSONObject

/**
 * Holds the splash, offline, maintenance and update screens in one layout set once by
 * setContentView, and switches between them only by changing view visibility.
 */
class SplashscreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splashscreen)
        // Hides the status bar, so together with edge-to-edge the layout fills the whole display.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.navigationBarColor = Color.parseColor("#000000")
        // Reads versionName from the installed package. The offline and failure screens hide this
        // label again, and status shows it again only when the app may proceed.
        findViewById<TextView>(R.id.version).text = "Version ${packageManager.getPackageInfo(packageName, 0).versionName}"
        // When no usable transport is found, the offline screen appears and its button only closes
        // the activity.
        if (!isInternetAvailable(this)) {
            findViewById<TextView>(R.id.title_no_internet).text = "No internet connection"
            findViewById<AppCompatButton>(R.id.button_no_internet).text = "Turn on your mobile data first"
            findViewById<ImageView>(R.id.no_internet_background).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.no_internet_logo).visibility = View.VISIBLE
            findViewById<TextView>(R.id.title_no_internet).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.button_no_internet).visibility = View.VISIBLE
            findViewById<TextView>(R.id.version).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.button_no_internet).setOnClickListener { finish() }
        }
        // status and download run even when the offline screen is shown, so a failed request lands
        // in onError and is logged; the offline screen stays.
        status()
        // Registers the device at low priority. Its answer is ignored and only errors are logged.
        download()
    }

    private fun assets() {
        // The URL is kept encoded and is decoded just before the request. Android's Base64.decode
        // throws IllegalArgumentException on malformed input.
        val url = Config.env["URL_ASSETS"].decodeBase64()
        AndroidNetworking.get(url)
            .addHeaders("Authorization", "Bearer ${Config.env["TOKEN"]}")
            .addQueryParameter("web_id", Config.env["WEB_ID"])
            .addQueryParameter("currency", Config.env["CURRENCY"])
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    val data = response.getJSONObject("data")
                    // A null logo hides the splash logo instead of leaving an empty image view.
                    if (data.isNull("logo")) {
                        findViewById<ANImageView>(R.id.splash_logo).visibility = View.GONE
                    } else {
                        findViewById<ANImageView>(R.id.splash_logo).setImageUrl(data.getString("logo"))
                    }
                    if (data.isNull("background")) {
                        // A null background falls back to a fixed image URL, so the splash still
                        // requests some background image.
                        findViewById<ANImageView>(R.id.splash_background).setImageUrl("https://apps.sample.example/background.jpg")
                    } else {
                        findViewById<ANImageView>(R.id.splash_background).setImageUrl(data.getString("background"))
                    }
                }
                override fun onError(anError: ANError?) {
                    Slack.log("*File*\nassets in SplashscreenActivity\n*Error Message*\n$anError\n*Web Id*\n${Config.env["WEB_ID"]}\n*Currency*\n${Config.env["CURRENCY"]}")
                }
            })
    }

    /**
     * Treats the device as online when the active network offers Wi-Fi, cellular or Ethernet
     * transport; a missing active network or missing capabilities gives false. Only the transport
     * type is checked, not whether the network actually reaches a server.
     */
    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun status() {
        val url = Config.env["URL_STATUS"].decodeBase64()
        AndroidNetworking.post(url)
            .addHeaders("Authorization", "Bearer ${Config.env["TOKEN"]}")
            .addQueryParameter("web_id", Config.env["WEB_ID"])
            .addQueryParameter("currency", Config.env["CURRENCY"])
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    val data = response.getJSONObject("data")
                    // The value is compared as text, so only "true" opens the maintenance screen.
                    // Any other value, such as "false" or "1", falls through to the version check.
                    if (data.getString("maintenance") == "true") {
                        findViewById<TextView>(R.id.maintenance_title).text = "This app is under maintenance"
                        findViewById<AppCompatButton>(R.id.maintenance_button).text = "Try Again Later"
                        findViewById<ImageView>(R.id.no_internet_background).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.maintenance_logo).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.maintenance_title).visibility = View.VISIBLE
                        findViewById<AppCompatButton>(R.id.maintenance_button).visibility = View.VISIBLE
                        findViewById<ANImageView>(R.id.maintenance_logo).setImageUrl("https://apps.sample.example/maintenance.png")
                        findViewById<AppCompatButton>(R.id.maintenance_button).setOnClickListener { finish() }
                    } else {
                        // Compares the server's build number with the installed versionCode. For
                        // example, a server value of "12" against an installed 11 shows the update
                        // screen, while "11" or lower continues to the splash.
                        if (Integer.parseInt(data.getString("version")) > packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()) {
                            findViewById<TextView>(R.id.update_title).text = "Let's update to have the best experience app!"
                            findViewById<AppCompatButton>(R.id.update_button).text = "Update"
                            findViewById<ImageView>(R.id.no_internet_background).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.update_logo).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.update_title).visibility = View.VISIBLE
                            findViewById<AppCompatButton>(R.id.update_button).visibility = View.VISIBLE
                            findViewById<ANImageView>(R.id.update_logo).setImageUrl("https://apps.sample.example/update.png")
                            // The update button opens an APK URL, built from the app name and
                            // currency, through an ACTION_VIEW intent. Whatever app handles the
                            // link does the download, and the splash stays open behind it.
                            findViewById<AppCompatButton>(R.id.update_button).setOnClickListener {
                                startActivity(Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://apps.sample.example/${getString(R.string.app_name)}-${Config.env["CURRENCY"]}.apk")
                                ))
                            }
                        } else {
                            // Shows the splash views first; assets then fills their images while
                            // intent fetches the target domain. Both requests run at the same
                            // time.
                            findViewById<TextView>(R.id.version).visibility = View.VISIBLE
                            findViewById<ANImageView>(R.id.splash_background).visibility = View.VISIBLE
                            findViewById<ANImageView>(R.id.splash_logo).visibility = View.VISIBLE
                            assets()
                            intent()
                        }
                    }
                }
                override fun onError(anError: ANError?) {
                    Slack.log("*File*\nstatus in SplashscreenActivity\n*Error Message*\n$anError\n*Web Id*\n${Config.env["WEB_ID"]}\n*Currency*\n${Config.env["CURRENCY"]}")
                    // Without this call the splash would never advance, because no other path
                    // leads out of it after a status error.
                    failed()
                }
            })
    }

    /**
     * The android_id parameter joins three values with hyphens: the web id, the currency and the
     * device's Settings.Secure.ANDROID_ID, giving a value shaped like WEBID-CURRENCY-DEVICEID.
     */
    private fun download() {
        val url = Config.env["URL_DOWNLOAD"].decodeBase64()
        AndroidNetworking.post(url)
            .addHeaders("Authorization", "Bearer ${Config.env["TOKEN"]}")
            .addQueryParameter("branchId", Config.env["WEB_ID"])
            .addQueryParameter("currency", Config.env["CURRENCY"])
            .addQueryParameter("android_id", "${Config.env["WEB_ID"]}-${Config.env["CURRENCY"]}-${Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)}")
            .setPriority(Priority.LOW)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // A successful answer needs no handling here.
                override fun onResponse(response: JSONObject) {}
                override fun onError(anError: ANError?) {
                    Slack.log("*File*\ndownload in SplashscreenActivity\n*Error Message*\n$anError\n*Web Id*\n${Config.env["WEB_ID"]}\n*Currency*\n${Config.env["CURRENCY"]}")
                }
            })
    }

    private fun intent() {
        val url = Config.env["URL_DOMAIN"].decodeBase64()
        AndroidNetworking.get(url)
            .addHeaders("Authorization", "Bearer ${Config.env["TOKEN"]}")
            .addQueryParameter("web_id", Config.env["WEB_ID"])
            .addQueryParameter("currency", Config.env["CURRENCY"])
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // An empty domain list is logged and, with nothing to open, shows the error
                    // screen.
                    if (response.getJSONArray("data").length() == 0) {
                        Slack.log("*File*\nintent in SplashscreenActivity\n*Error Message*\nEmpty Domain List\n*Web Id*\n${Config.env["WEB_ID"]}\n*Currency*\n${Config.env["CURRENCY"]}")
                        failed()
                    } else {
                        // Random.nextInt(n) returns a value from 0 to n-1, so with three domains
                        // each of index 0, 1 or 2 is equally likely. A fresh domain is picked on
                        // every launch.
                        val i = Random.nextInt(response.getJSONArray("data").length())
                        // Calling toString on the element gives the plain text for a string entry
                        // or JSON text for an object entry. That text becomes the "domain" extra.
                        val d = response.getJSONArray("data").get(i)
                        // The 2200 ms delay keeps the splash visible for a moment before the
                        // switch. Calling finish after startActivity removes the splash from the
                        // back stack, so Back does not return to it.
                        Handler(Looper.getMainLooper()).postDelayed({
                            // Applies the custom fadein and fadeout animations to the transition
                            // into MainActivity.
                            val option = ActivityOptions.makeCustomAnimation(this@SplashscreenActivity, R.anim.fadein, R.anim.fadeout)
                            startActivity(Intent(this@SplashscreenActivity, MainActivity::class.java).putExtra("domain", d.toString()), option.toBundle())
                            finish()
                        }, 2200)
                    }
                }
                override fun onError(anError: ANError?) {
                    // The log names onCreate even though the failure is in the domain request, so
                    // searching the logs for "intent" will not find these entries.
                    Slack.log("*File*\nonCreate in SplashscreenActivity\n*Error Message*\n$anError\n*Web Id*\n${Config.env["WEB_ID"]}\n*Currency*\n${Config.env["CURRENCY"]}")
                    failed()
                }
            })
    }

    /**
     * Shows the offline screen's views, worded for a failed or empty backend answer, so the splash
     * does not wait forever. An offline screen already shown keeps its wording.
     */
    private fun failed() {
        if (findViewById<TextView>(R.id.title_no_internet).visibility == View.VISIBLE) return
        findViewById<TextView>(R.id.title_no_internet).text = "Unable to reach the server"
        findViewById<AppCompatButton>(R.id.button_no_internet).text = "Try Again Later"
        // Shows the same four views as the offline branch in onCreate and hides the version label,
        // so the two screens differ only in wording.
        for (id in listOf(R.id.no_internet_background, R.id.no_internet_logo, R.id.title_no_internet, R.id.button_no_internet)) {
            findViewById<View>(id).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.version).visibility = View.GONE
        findViewById<AppCompatButton>(R.id.button_no_internet).setOnClickListener { finish() }
    }

    // Decodes a Base64 string as UTF-8 text.
    private fun String.decodeBase64(): String {
        val b = Base64.decode(this, Base64.DEFAULT)
        return String(b, StandardCharsets.UTF_8)
    }

}
