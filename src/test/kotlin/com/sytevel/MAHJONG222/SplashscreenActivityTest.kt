package com.sytevel.MAHJONG222

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashscreenActivityTest {
    @Test
    fun upToDateSplashOpensMainActivityWithOneOfTheDomains() {
        Backend.site()
        val splash = Robolectric.buildActivity(SplashscreenActivity::class.java).setup().get()
        assertEquals("Version 1.0.41", splash.findViewById<TextView>(R.id.version).text)

        val started = await { shadowOf(splash).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.getStringExtra("domain") in listOf("https://one.sample.example/", "https://two.sample.example/"))
        assertTrue(splash.isFinishing)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.splash_logo).visibility)
    }
}
