/*
 * Checks that an offline launch through the manifest's launcher shows the welcome fragment, with
 * its text visible and the language button reading "en".
 */
package com.bralazo.randomizer

import android.view.View
import android.widget.TextView
import com.bralazo.randomizer.ui.WelcomeActivity
import com.bralazo.randomizer.ui.WelcomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherShowsTheWelcomeScreen() {
        Host.setUp()
        Host.offline()
        val activity = Host.launch().get() as WelcomeActivity
        assertTrue(activity.supportFragmentManager.findFragmentByTag("WelcomeFragment") is WelcomeFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.welcome_text_view).visibility)
        // The button names the language it switches to, as WelcomeControlsTest shows for both
        // directions.
        assertEquals("en", activity.findViewById<TextView>(R.id.lang_button).text.toString())
    }
}
