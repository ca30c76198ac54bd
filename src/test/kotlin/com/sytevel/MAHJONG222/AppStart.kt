package com.sytevel.MAHJONG222

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): launches SplashscreenActivity against the backend stand-in's own data,
 * follows it into MainActivity and prints what each screen shows. Not one of the tests: its name
 * is outside Surefire's patterns, so only -Dtest=AppStart runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashscreenActivity::class.java).setup().get()
        // Waits until the splash starts its next activity; MainActivity is then built from that
        // intent, domain extra included.
        val next = await { shadowOf(splash).nextStartedActivity }
        show("SplashscreenActivity", splash)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        show("MainActivity", main)
        val webView = main.findViewById<WebView>(R.id.webview)
        println("MainActivity loaded ${shadowOf(webView).lastLoadedUrl}, user agent \"${webView.settings.userAgentString}\"")
    }

    private fun show(title: String, activity: Activity) {
        println("== $title shows:")
        describe(activity.window.decorView.findViewById(android.R.id.content))
    }

    private fun describe(view: View) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.visibility != View.VISIBLE) return
        // Only ids in the app's own resource package (0x7f) are printed; framework views are
        // walked but not shown.
        if (view.id != View.NO_ID && view.id ushr 24 == 0x7f) {
            val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
            println("  ${view.resources.getResourceEntryName(view.id)} (${view.javaClass.simpleName})$text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { describe(view.getChildAt(it)) }
    }
}
