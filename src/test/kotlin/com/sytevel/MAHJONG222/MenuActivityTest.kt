/*
 * Robolectric tests of MenuActivity, launched with the link to show, the proxy flag and the main
 * site's domain as extras. The proxy setting is read from the backend and applied before the page
 * loads, and the tests observe this through ShadowProxyController.FAKE's recorded calls and last
 * config. FAKE outlives each test, so resetProxy empties it first. The same backend data answers
 * the page's HTTP sign-in challenges.
 */
package com.sytevel.MAHJONG222

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.widget.FrameLayout
import com.sytevel.MAHJONG222.testing.ShadowProxyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {
    private val menuUrl = "https://one.sample.example/?proxy=true"
    private val proxy = ShadowProxyController.FAKE

    @Before
    fun resetProxy() = ShadowProxyController.reset()

    /**
     * Returns the controller unstarted, so a test can stop after create() and look before the
     * proxy is in place; launch() runs the full setup.
     */
    private fun menu(proxyMenu: String = "true"): ActivityController<MenuActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MenuActivity::class.java)
            .putExtra("domain_menu", menuUrl).putExtra("proxy_menu", proxyMenu).putExtra("domain", "https://one.sample.example/")
        return Robolectric.buildActivity(MenuActivity::class.java, intent)
    }

    private fun launch(proxyMenu: String = "true") = menu(proxyMenu).setup().get()

    private val MenuActivity.webView get() = findViewById<WebView>(R.id.webview)

    /** Challenges the menu site for [host] and returns how the handler was answered. */
    private fun authenticate(menu: MenuActivity, host: String): String {
        var answer: String? = null
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answer = "$username:$password" }
            override fun cancel() { answer = "cancel" }
        }
        shadowOf(menu.webView).webViewClient.onReceivedHttpAuthRequest(menu.webView, handler, host, "menu")
        return await { answer }
    }

    @Test
    fun loadsTheMenuSiteOnceTheBackendsProxyIsApplied() {
        Backend.site()
        val menu = menu().create().get()
        // Right after create nothing is loaded, because the page waits for the proxy config. Once
        // await sees that config, the menu link has been loaded.
        assertNull(shadowOf(menu.webView).lastLoadedUrl)
        assertTrue(menu.webView.settings.userAgentString.startsWith("ANDROID_APK "))
        val config = await { proxy.lastConfig }
        // The expected rules are the backend's proxy address first, then a direct connection.
        assertEquals(listOf("127.0.0.1:3128", "direct://"), config.proxyRules.map { it.url })
        assertEquals(menuUrl, shadowOf(menu.webView).lastLoadedUrl)
    }

    @Test
    fun anyOtherProxyValueClearsTheProxyAndLoadsDirectly() {
        Backend.site()
        // Any proxy_menu other than "true", here the string "null", leaves exactly one clear call
        // and a direct load.
        val menu = launch(proxyMenu = "null")
        assertEquals(listOf("clear"), proxy.calls)
        assertEquals(menuUrl, shadowOf(menu.webView).lastLoadedUrl)
    }

    @Test
    fun failedProxyReadIsReportedLoadsDirectlyAndFailsTheSignInWithoutLeavingItPending() {
        // With no site the proxy read fails and is reported under "webview in MenuActivity". The
        // proxy is neither set nor cleared, the page still loads, and a sign-in challenge is
        // cancelled rather than left unanswered.
        Backend.noSite()
        val menu = launch()
        Backend.awaitSlack("webview in MenuActivity")
        assertEquals(emptyList<String>(), proxy.calls)
        assertEquals(menuUrl, shadowOf(menu.webView).lastLoadedUrl)
        assertEquals("cancel", authenticate(menu, "127.0.0.1"))
    }

    @Test
    fun backWalksTheHistoryThenReturnsToTheMainSite() {
        Backend.site()
        val menu = launch()
        backThroughHistory(menu, menu.webView)
        menu.onBackPressedDispatcher.onBackPressed()
        val started = shadowOf(menu).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("https://one.sample.example/", started.getStringExtra("domain"))
        assertTrue(menu.isFinishing)
    }

    @Test
    fun signInAnswersOnlyTheBackendsProxyHostIgnoringCase() {
        // The host is served in mixed case. A challenge from its lowercase form gets the site's
        // credentials, and any other host gets a cancel.
        Backend.site { getJSONObject("proxy").put("host", "Proxy.Sample.Example") }
        val menu = launch()
        assertEquals("menu-user:menu-pass", authenticate(menu, "proxy.sample.example"))
        assertEquals("cancel", authenticate(menu, "other.sample.example"))
    }

    @Test
    fun fullScreenVideoIsShownInTheContainerAndRemovedWhenItLeaves() {
        Backend.site()
        val menu = launch()
        val chrome = shadowOf(menu.webView).webChromeClient
        val container = menu.findViewById<FrameLayout>(R.id.customView)
        // Showing twice checks that hiding empties the container: a leftover view would make the
        // second count 2, and after the last hide it must hold none.
        repeat(2) {
            chrome.onShowCustomView(View(menu), null)
            assertEquals(View.VISIBLE, container.visibility)
            assertEquals(1, container.childCount)
            chrome.onHideCustomView()
            assertEquals(View.GONE, container.visibility)
        }
        assertEquals(0, container.childCount)
    }

    @Test
    fun linksAndImageUploadWorkInTheMenuToo() {
        Backend.site()
        val menu = launch()
        val client = shadowOf(menu.webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(menu.webView, request("https://line.me/R/ti/p/sample")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(menu).nextStartedActivity.action)
        assertFalse(client.shouldOverrideUrlLoading(menu.webView, request("https://one.sample.example/games")))
        val picked = Uri.parse("content://media/external/images/2")
        assertEquals(listOf(listOf(picked)), chooseImage(menu, menu.webView, Activity.RESULT_OK, picked))
        assertEquals(listOf(null), chooseImage(menu, menu.webView, Activity.RESULT_CANCELED, null))
        // As in the main activity, an unresolvable tg: link must still be reported as handled
        // without throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(menu.webView, request("tg://resolve?domain=sample")))
    }
}
