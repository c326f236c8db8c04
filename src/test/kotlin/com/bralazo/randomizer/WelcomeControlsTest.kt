/*
 * Tests the welcome screen's controls: the language button, the sound toggle, the long press that
 * swaps the button layout for the plain one, and day and night colours that follow the local
 * clock. Tests whose controls recreate the activity unpause the Choreographer first. The clock
 * test shifts the default time zone so that now falls in a chosen hour, and restores the zone in
 * finally. languageAndLayoutRules checks the rules behind the language and layout choices without
 * a launch.
 */
package com.bralazo.randomizer

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bralazo.randomizer.ui.WelcomeActivity
import com.bralazo.randomizer.ui.YpUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WelcomeControlsTest {

    @Before
    fun setUp() = Host.setUp()

    /** Robolectric's recreate waits for a frame that a paused Choreographer never gives. */
    private fun framesWithoutTheClock() = ShadowChoreographer.setPaused(false)

    private fun text(activity: WelcomeActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun theLanguageButtonSwitchesToTheOtherLanguage() {
        // The language click recreates the activity, so frames are unpaused first.
        framesWithoutTheClock()
        val sheets = Host.sheets()
        try {
            val controller = Host.launch()
            val hebrew = controller.get() as WelcomeActivity
            // The Hebrew tab is cached before the switch.
            assertTrue(Host.waitFor(10_000) { Host.prefs("drive_data").getString("langiw", "") != "" })
            assertEquals(View.LAYOUT_DIRECTION_RTL, hebrew.window.decorView.layoutDirection)
            assertEquals("משימה אקראית מהרשימה", text(hebrew, R.id.footer_text_view))
            // Hidden from the press until the welcome screen is back.
            hebrew.findViewById<View>(R.id.star_big).performClick()
            // Once the star is pressed, the language button is hidden until the welcome screen
            // returns. The 20 s limit covers the spin and the countdown.
            assertEquals(View.INVISIBLE, hebrew.findViewById<View>(R.id.lang_button).visibility)
            assertTrue(Host.advanceUntil(20_000) { hebrew.findViewById<View>(R.id.lang_button).isShown })
            // The click stores "en" and recreates the activity, so the controller then holds a
            // different instance.
            hebrew.findViewById<View>(R.id.lang_button).performClick()
            Host.advance(100)
            val english = controller.get() as WelcomeActivity
            assertNotSame(hebrew, english)
            assertEquals("en", Host.prefs("locale_settings").getString("locale_lang", ""))
            assertEquals("he", text(english, R.id.lang_button))
            // The layout direction turns from right-to-left to left-to-right along with the
            // language.
            assertEquals(View.LAYOUT_DIRECTION_LTR, english.window.decorView.layoutDirection)
            assertEquals("A random task from the list", text(english, R.id.footer_text_view))
            // After the switch the English tab is fetched and cached under langen, and draws come
            // from it.
            assertTrue(Host.waitFor(10_000) { Host.prefs("drive_data").getString("langen", "") != "" })
            assertTrue(Host.draw(english) in listOf("A journey upstairs", "Jumps", "Joke"))
        } finally {
            sheets.stop(0)
        }
    }

    @Test
    fun theSoundButtonMutesAndTheChoiceStays() {
        Host.offline()
        val activity = Host.launch().get() as WelcomeActivity
        assertEquals("🔊", text(activity, R.id.sound_button))
        activity.findViewById<View>(R.id.sound_button).performClick()
        assertEquals("🔇", text(activity, R.id.sound_button))
        // Muting sets the left volume to 0 on every player the app created, four in this run.
        assertEquals(listOf(0f, 0f, 0f, 0f), Host.players.map { shadowOf(it).leftVolume })
        // A fresh launch reads the stored choice and starts muted. The second click turns the
        // sound back on.
        val restarted = Host.launch().get() as WelcomeActivity
        assertEquals("🔇", text(restarted, R.id.sound_button))
        restarted.findViewById<View>(R.id.sound_button).performClick()
        assertEquals("🔊", text(restarted, R.id.sound_button))
    }

    @Test
    fun aLongPressOnTheLockupTogglesButtonMode() {
        Host.offline()
        framesWithoutTheClock()
        val controller = Host.launch()
        val btnMode = controller.get() as WelcomeActivity
        // Button mode is the default, and both rings are animating.
        assertEquals(View.VISIBLE, btnMode.findViewById<View>(R.id.yp_btn_wrap).visibility)
        assertNotNull(btnMode.findViewById<View>(R.id.yp_ring1).animation)
        assertNotNull(btnMode.findViewById<View>(R.id.yp_ring2).animation)
        // The long press stores the other mode and recreates the activity. The plain layout has no
        // yp_btn_wrap.
        btnMode.findViewById<View>(R.id.yp_lockup).performLongClick()
        Host.advance(100)
        val plain = controller.get() as WelcomeActivity
        assertNull(plain.findViewById<View>(R.id.yp_btn_wrap))
        plain.findViewById<View>(R.id.yp_lockup).performLongClick()
        Host.advance(100)
        val back = controller.get() as WelcomeActivity
        // Back in button mode, a click on yp_btn starts a draw.
        back.findViewById<View>(R.id.yp_btn).performClick()
        assertTrue(Host.advanceUntil(4000) { Host.eventShown(back) })
    }

    @Test
    fun dayAndNightColoursFollowTheClock() {
        val zone = TimeZone.getDefault()
        try {
            // Noon gives day colours. After the zone moves to midnight, one minute of clock time
            // turns the same screen to night colours.
            hour(12)
            Host.offline()
            val activity = Host.launch().get() as WelcomeActivity
            colours(activity, R.color.text_default_color, R.color.background_default_color)
            hour(0)
            Host.advance(60_000)
            colours(activity, R.color.dark_text_default_color, R.color.dark_background_default_color)
            // At night both logo images get a light SRC_IN tint.
            val word = PorterDuffColorFilter(0xFFEEEEEE.toInt(), PorterDuff.Mode.SRC_IN)
            assertEquals(word, activity.findViewById<ImageView>(R.id.yp_word).colorFilter)
            assertEquals(word, activity.findViewById<ImageView>(R.id.yp_cry).colorFilter)
            // A draw at night keeps the dark colours on the event screen, while the sign's text is
            // white.
            Host.draw(activity)
            assertEquals(activity.getColor(R.color.dark_background_default_color),
                (activity.findViewById<View>(R.id.main_wrapper).background as ColorDrawable).color)
            assertEquals(activity.getColor(R.color.dark_text_default_color),
                activity.findViewById<TextView>(R.id.next_event_text_view1).currentTextColor)
            assertEquals(0xFFFFFFFF.toInt(), activity.findViewById<TextView>(R.id.yp_sign).currentTextColor)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Makes the local time now fall in the given hour. */
    private fun hour(hour: Int) {
        // Offset from UTC that puts now in the wanted hour. For example, at 15:00 UTC and a wanted
        // hour of 0: (0 − 15 + 24) % 24 = 9, and GMT+9 reads 00:00.
        val offset = (hour - ZonedDateTime.now(ZoneOffset.UTC).hour + 24) % 24
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+$offset"))
    }

    private fun colours(activity: WelcomeActivity, text: Int, background: Int) {
        // Text colour is checked on four views, and background colour on the root and the welcome
        // wrapper.
        for (id in listOf(R.id.logo_text_view, R.id.footer_text_view, R.id.lang_button, R.id.welcome_text_view)) {
            assertEquals(activity.getColor(text), activity.findViewById<TextView>(id).currentTextColor)
        }
        for (id in listOf(R.id.root, R.id.welcome_wrapper)) {
            assertEquals(activity.getColor(background), (activity.findViewById<View>(id).background as ColorDrawable).color)
        }
    }

    @Test
    fun languageAndLayoutRules() {
        val app = RuntimeEnvironment.getApplication()
        // iw and he both lead to en, en leads to he, and any other stored value, such as fr, leads
        // to he.
        for ((stored, next) in listOf("iw" to "en", "he" to "en", "en" to "he", "fr" to "he")) {
            Host.prefs("locale_settings").edit().putString("locale_lang", stored).commit()
            assertEquals(next, WelcomeActivity.GetNextLocaleLanguage(app))
        }
        // Layout follows show_btn in yp_settings. With nothing stored it is the button layout, and
        // false gives the plain one.
        assertEquals(R.layout.activity_welcome_btn, YpUi.layoutFor(app))
        Host.prefs("yp_settings").edit().putBoolean("show_btn", false).commit()
        assertEquals(R.layout.activity_welcome, YpUi.layoutFor(app))
    }
}
