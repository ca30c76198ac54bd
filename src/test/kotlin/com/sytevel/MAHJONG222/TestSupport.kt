package com.sytevel.MAHJONG222

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Talks to the backend stand-in (stubs/backend) that .ci/run and the README's commands start. */
object Backend {
    /**
     * Path of this build's site, keyed by WEB_ID and CURRENCY as the app reads it.
     */
    private val site = "sites?web_id=${Config.env["WEB_ID"]}&currency=${Config.env["CURRENCY"]}"

    private fun call(method: String, path: String, body: String? = null): JSONObject {
        val connection = URL("http://127.0.0.1:8731/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer ${Config.env["TOKEN"]}")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Every answer must be a JSON object; an error status makes inputStream throw.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** Serves the data file's site for WEB_ID and CURRENCY as [change] leaves it, and clears the records. */
    fun site(change: JSONObject.() -> Unit = {}) {
        val data = JSONObject(File("stubs/backend/data.json").readText()).getJSONObject("sites")
        call("PUT", site, data.getJSONObject("${Config.env["WEB_ID"]}-${Config.env["CURRENCY"]}").apply(change).toString())
        // Records are cleared after the site is set, so a test sees only its own reports.
        call("DELETE", "records")
    }

    /** Serves nothing for WEB_ID and CURRENCY, so every read fails. */
    fun noSite() {
        // A null body leaves no site, so the app's reads fail with an HTTP error.
        call("PUT", site, "null")
        call("DELETE", "records")
    }

    fun records(kind: String) = call("GET", "records").getJSONArray(kind)

    /** Waits for a Slack post that contains [text]. */
    fun awaitSlack(text: String): String = await {
        val posts = records("slack")
        (0 until posts.length()).map { posts.getString(it) }.firstOrNull { text in it }
    }
}

/** Runs the main looper, 100 ms of its clock at a time, until [block] gives a value. */
fun <T : Any> await(block: () -> T?): T {
    // A wall-clock limit, so a never-met condition fails after 15 s instead of hanging the build.
    val end = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < end) {
        // Each turn runs 100 ms of looper time, so callbacks posted to the main thread and delayed
        // work get run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        block()?.let { return it }
        // A short real sleep lets background threads make progress between turns.
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Presses Back while [webView] has history, checks that the page goes back, then leaves it with none. */
fun backThroughHistory(activity: ComponentActivity, webView: WebView) {
    // One history entry, so Back must go back exactly once before it leaves the page.
    shadowOf(webView).setCanGoBack(true)
    activity.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, shadowOf(webView).goBackInvocations)
    shadowOf(webView).setCanGoBack(false)
}

/** A main-frame GET of [url], as a WebView hands it to shouldOverrideUrlLoading. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Opens the image chooser from [webView]'s page as a file input would, answers it as the chooser
 * would with [resultCode] and [picked], and returns what the page's callback received (one list a call).
 */
fun chooseImage(activity: Activity, webView: WebView, resultCode: Int, picked: Uri?): List<List<Uri>?> {
    val answers = mutableListOf<List<Uri>?>()
    // True means the app took the chooser; each answer is recorded, so a test also sees how often
    // the callback ran.
    assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answers.add(it?.toList()) }, null))
    val chooser = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_GET_CONTENT, content.action)
    assertEquals("image/*", content.type)
    // Answers the recorded chooser request, so the result reaches the app under the request code
    // it used.
    shadowOf(activity).receiveResult(chooser, resultCode, Intent().setData(picked))
    return answers
}
