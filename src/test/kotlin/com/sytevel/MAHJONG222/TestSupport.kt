package com.sytevel.MAHJONG222

import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Talks to the backend stand-in (stubs/backend) that .ci/run and the README's commands start. */
object Backend {
    private val site = "sites?web_id=${Config.env["WEB_ID"]}&currency=${Config.env["CURRENCY"]}"

    private fun call(method: String, path: String, body: String? = null): JSONObject {
        val connection = URL("http://127.0.0.1:8731/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer ${Config.env["TOKEN"]}")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** Serves the data file's site for WEB_ID and CURRENCY as [change] leaves it, and clears the records. */
    fun site(change: JSONObject.() -> Unit = {}) {
        val data = JSONObject(File("stubs/backend/data.json").readText()).getJSONObject("sites")
        call("PUT", site, data.getJSONObject("${Config.env["WEB_ID"]}-${Config.env["CURRENCY"]}").apply(change).toString())
        call("DELETE", "records")
    }

    /** Serves nothing for WEB_ID and CURRENCY, so every read fails. */
    fun noSite() {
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
    val end = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        block()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
