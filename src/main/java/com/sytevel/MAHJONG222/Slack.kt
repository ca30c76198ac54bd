package com.sytevel.MAHJONG222

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object Slack {
    /**
     * Posts {"text": message} to the webhook address in SLACK_WEBHOOK_URL, off the main thread. A
     * failed post is dropped, so reporting never fails its caller.
     */
    fun log(message: String) {
        // A daemon thread, so a pending post never keeps the process from exiting.
        thread(isDaemon = true) {
            try {
                val connection = URL(Config.env["SLACK_WEBHOOK_URL"]).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(JSONObject().put("text", message).toString().toByteArray()) }
                // Reading the response code completes the exchange; the write alone may not send
                // the request.
                connection.responseCode
                connection.disconnect()
            } catch (e: Exception) {
            }
        }
    }
}
