/*
 * Robolectric tests of SplashscreenActivity. It shows the version, reads the site from the
 * backend, then either opens MainActivity with a domain or shows the error, offline, maintenance
 * or update screen. Each test shapes the served site with Backend.site, or drops it with noSite,
 * before launch. Backend answers arrive from other threads, so results are polled with await, and
 * assertStays checks that a screen holds through three seconds of looper time.
 */
package com.sytevel.MAHJONG222

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashscreenActivityTest {
    private fun launch() = Robolectric.buildActivity(SplashscreenActivity::class.java).setup().get()

    private fun SplashscreenActivity.view(id: Int) = findViewById<View>(id)

    /** Runs 3 s of the splash's clock and checks that it stayed: no MainActivity, not finishing. */
    private fun assertStays(splash: SplashscreenActivity) {
        // Background answers run on real threads, so this sleep lets a late one reach the looper
        // before its clock is advanced.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)
    }

    /** Waits for the error screen of a failed or empty backend answer and checks that its button closes the splash. */
    private fun assertErrorScreenCloses(splash: SplashscreenActivity) {
        val title = splash.view(R.id.title_no_internet) as TextView
        await { title.text.takeIf { it.isNotEmpty() } }
        assertEquals("Unable to reach the server", title.text)
        assertEquals(View.VISIBLE, splash.view(R.id.button_no_internet).visibility)
        assertNull(shadowOf(splash).nextStartedActivity)
        splash.view(R.id.button_no_internet).performClick()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun upToDateSplashShowsTheLogoAndOpensMainActivityWithOneOfTheDomains() {
        Backend.site()
        val splash = launch()
        assertEquals("Version 1.0.41", (splash.view(R.id.version) as TextView).text)

        val started = await { shadowOf(splash).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // Either served domain is accepted, since which one is picked isn't fixed.
        assertTrue(started.getStringExtra("domain") in listOf("https://one.sample.example/", "https://two.sample.example/"))
        assertTrue(splash.isFinishing)
        assertEquals(View.VISIBLE, splash.view(R.id.splash_logo).visibility)
        // The logo becomes a bitmap only once it has loaded, so it is awaited.
        await { (splash.view(R.id.splash_logo) as ImageView).drawable as? BitmapDrawable }
    }

    @Test
    fun nullLogoIsHiddenAndAnEmptyOrFailedDomainListIsReportedOnTheErrorScreen() {
        // There are two runs. An empty array is reported as "Empty Domain List". A null makes
        // org.json's put remove the key, so reading the domains fails and onCreate reports it. The
        // same put removes the logo key, which hides the logo.
        for ((domains, report) in listOf(org.json.JSONArray() to "Empty Domain List", null to "onCreate in SplashscreenActivity")) {
            Backend.site {
                getJSONObject("assets").put("logo", null as Any?)
                put("domain", domains)
            }
            val splash = launch()
            Backend.awaitSlack(report)
            assertEquals(View.GONE, splash.view(R.id.splash_logo).visibility)
            assertErrorScreenCloses(splash)
        }
    }

    @Test
    fun deviceReportReachesTheBackend() {
        Backend.site()
        // With ANDROID_ID set to "device-1", the report's android_id joins branch, currency and
        // device with hyphens: "101-IDR-device-1".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        launch()
        // optJSONObject(0) stays null until the report is recorded, which keeps await polling.
        val report = await { Backend.records("download").optJSONObject(0) }
        assertEquals("101", report.getString("branchId"))
        assertEquals("IDR", report.getString("currency"))
        assertEquals("101-IDR-device-1", report.getString("android_id"))
    }

    @Test
    fun offlineScreenShowsAndItsButtonCloses() {
        Backend.noSite()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network and no site, the offline screen shows its logo and hides the
        // version, and the status failure is still reported.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = launch()
        Backend.awaitSlack("status in SplashscreenActivity")
        assertEquals("No internet connection", (splash.view(R.id.title_no_internet) as TextView).text)
        assertEquals(View.VISIBLE, splash.view(R.id.no_internet_logo).visibility)
        assertEquals(View.GONE, splash.view(R.id.version).visibility)
        splash.view(R.id.button_no_internet).performClick()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun maintenanceScreenShowsForTrueAndItsButtonCloses() {
        // Both a JSON true and the string "true" must turn maintenance on.
        for (maintenance in listOf(true, "true")) {
            Backend.site { getJSONObject("status").put("maintenance", maintenance) }
            val splash = launch()
            val title = splash.view(R.id.maintenance_title) as TextView
            await { title.text.takeIf { it.isNotEmpty() } }
            assertEquals("This app is under maintenance", title.text)
            assertEquals(View.VISIBLE, splash.view(R.id.maintenance_button).visibility)
            assertStays(splash)
            splash.view(R.id.maintenance_button).performClick()
            assertTrue(splash.isFinishing)
        }
    }

    @Test
    fun newerVersionShowsTheUpdateScreenWhoseButtonOpensTheDownload() {
        // A served version of "42", newer than the app's, brings the update screen. Its button
        // opens the served download link and the splash stays.
        Backend.site { getJSONObject("status").put("version", "42") }
        val splash = launch()
        val button = splash.view(R.id.update_button)
        await { button.takeIf { it.visibility == View.VISIBLE } }
        assertEquals(View.VISIBLE, splash.view(R.id.update_title).visibility)
        button.performClick()
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://apps.sample.example/MAHJONG222-IDR.apk", started.dataString)
        assertStays(splash)
    }

    @Test
    fun failedStatusReadIsReportedOnTheErrorScreen() {
        Backend.noSite()
        val splash = launch()
        // ANError words a failed status as "HTTP <code>: <body>", so the 404 for the missing site
        // shows up in the report.
        assertTrue("HTTP 404" in Backend.awaitSlack("status in SplashscreenActivity"))
        assertErrorScreenCloses(splash)
    }
}
