/*
 * Robolectric tests of MainActivity. Each test calls launch(), which passes the "domain" extra
 * after Backend.site() has reset the served site and cleared its records, so Slack posts from
 * earlier tests can't match. Page events, link clicks and file choosers are driven by calling the
 * WebView's client and chrome callbacks directly. The activities they start are read back through
 * shadowOf(...).nextStartedActivity. Anything that waits on a backend answer, such as the exit
 * dialog or a Slack report, is polled with await, which runs the main looper between checks.
 */
package com.sytevel.MAHJONG222

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val domain = "https://one.sample.example/"

    private fun launch(): MainActivity {
        Backend.site()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("domain", domain)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private val MainActivity.webView get() = findViewById<WebView>(R.id.webview)

    @Test
    fun loadsTheDomainAndShowsProgressWhileAPageLoads() {
        val main = launch()
        assertEquals(domain, shadowOf(main.webView).lastLoadedUrl)
        assertTrue(main.webView.settings.userAgentString.startsWith("ANDROID_APK "))
        val client = shadowOf(main.webView).webViewClient
        // Robolectric's WebView loads nothing, so the page events are raised by hand: the progress
        // bar shows between start and finish and is gone after.
        client.onPageStarted(main.webView, domain, null)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.progress_bar).visibility)
        client.onPageFinished(main.webView, domain)
        assertEquals(View.GONE, main.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun proxyLinkOpensTheMenuAndClosesTheMainSite() {
        val main = launch()
        val link = "https://one.sample.example/?proxy=true"
        // True means the WebView won't load the link itself. MenuActivity gets the link as
        // domain_menu, the proxy query value as the string "true", and the main site's domain so
        // it can return, while MainActivity finishes.
        assertTrue(shadowOf(main.webView).webViewClient.shouldOverrideUrlLoading(main.webView, request(link)))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(MenuActivity::class.java.name, started.component?.className)
        assertEquals(link, started.getStringExtra("domain_menu"))
        assertEquals("true", started.getStringExtra("proxy_menu"))
        assertEquals(domain, started.getStringExtra("domain"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun messagingLinksOpenOutsideAndOthersLoadInPlace() {
        val main = launch()
        val client = shadowOf(main.webView).webViewClient
        for (link in listOf("whatsapp://send?text=hi", "tel:+62123", "mailto:help@sample.example", "https://wa.me/62123")) {
            assertTrue(client.shouldOverrideUrlLoading(main.webView, request(link)))
            val started = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(link, started.dataString)
        }
        // A link on the site's own https pages returns false, so the WebView loads it in place and
        // nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(main.webView, request("https://one.sample.example/games")))
        assertNull(shadowOf(main).nextStartedActivity)
        // With activity checking on, Robolectric throws for an intent nothing resolves; the tg:
        // link must still count as handled and leave the activity running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("tg://resolve?domain=sample")))
        assertFalse(main.isFinishing)
    }

    @Test
    fun backWalksTheHistoryThenShowsTheBackendWordedExitDialog() {
        val main = launch()
        backThroughHistory(main, main.webView)
        main.onBackPressedDispatcher.onBackPressed()
        // The dialog waits on a backend read, so it may show only after the looper has run. Its
        // expected texts come from the served site.
        val dialog = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals("Exit the app", dialog.findViewById<TextView>(R.id.textViewKeluarAplikasi).text)
        assertEquals("Do you want to leave?", dialog.findViewById<TextView>(R.id.textViewApakah).text)
        assertEquals("Yes", dialog.findViewById<TextView>(R.id.button_yes).text)
        dialog.findViewById<View>(R.id.button_no).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(main.isFinishing)
        dialog.findViewById<View>(R.id.button_yes).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun failedLanguageReadIsReportedAndShowsNoDialog() {
        val main = launch()
        // The site is dropped after launch, so setup succeeds but the read made on Back fails.
        // That failure is reported under showExitDialog and no dialog appears.
        Backend.noSite()
        main.onBackPressedDispatcher.onBackPressed()
        Backend.awaitSlack("showExitDialog in MainActivity")
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun pickedImageGoesBackToThePageAndACancelAnswersNull() {
        val main = launch()
        val picked = Uri.parse("content://media/external/images/1")
        assertEquals(listOf(listOf(picked)), chooseImage(main, main.webView, Activity.RESULT_OK, picked))
        // Each list is one call of the page's callback: one Uri for a pick, and a single null for
        // a cancel, which WebView needs before that file input works again.
        assertEquals(listOf(null), chooseImage(main, main.webView, Activity.RESULT_CANCELED, null))
    }

    @Test
    fun notificationSetUpCreatesTheChannelAndOpensSettingsWhenNotificationsAreOff() {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Notifications are turned off before launch, so setup finds them off: it must still
        // create the MAHJONG222 channel and open this app's notification settings.
        shadowOf(notifications).setNotificationsEnabled(false)
        val main = launch()
        assertNotNull(notifications.getNotificationChannel("MAHJONG222"))
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(main.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
