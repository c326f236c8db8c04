/*
 * Robolectric tests of a draw from the welcome screen, run offline so that the bundled task list
 * is the one drawn. Each test goes through Host: setUp pauses the Choreographer and records the
 * media players the app creates, and launch opens the launcher activity. Time moves only when a
 * test steps the main looper's clock, so the spin, the event screen and its countdown happen at
 * the moments the test chooses. The tests cover a full draw and the return to the welcome screen,
 * leaving the screen mid-draw, the hidden statistics tap, and the presses that start nothing.
 */
package com.bralazo.randomizer

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.bralazo.randomizer.ui.StatisticsActivity
import com.bralazo.randomizer.ui.WelcomeActivity
import com.bralazo.randomizer.ui.YpUi
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class DrawTest {

    /**
     * The offline titles and their bodies. A drawn title has to map to the body that is shown
     * under it.
     */
    private val bundled = mapOf(
        "מסע אל המטבח" to "הביאו לכל אחד כוס מים",
        "ריקוד" to "רקדו חצי דקה בלי מוזיקה",
        "שיר" to "שירו את הפזמון של השיר האהוב עליכם",
        "מחמאה" to "אמרו מחמאה לאדם שמימינכם"
    )

    @Before
    fun setUp() {
        Host.setUp()
        Host.offline()
    }

    /**
     * Counts the stored timestamps, one per started draw. An absent or empty value parses to null
     * and counts as 0.
     */
    private fun timestamps() =
        Gson().fromJson(Host.prefs("analytics").getString("timestamps_list", ""), Array<Long>::class.java)?.size ?: 0

    @Test
    fun aPressDrawsATaskWithACountdownThenTheWelcomeScreenReturns() {
        val activity = Host.launch().get() as WelcomeActivity
        activity.findViewById<View>(R.id.star_big).performClick()
        // The count rises on the click itself, before any of the draw's time has passed.
        assertEquals(1, timestamps())
        // The welcome fragment leaves within a second, and the event screen arrives within the
        // next three.
        assertTrue(Host.advanceUntil(1000) { !Host.welcomeShown(activity) })
        assertTrue(Host.advanceUntil(3000) { Host.eventShown(activity) })
        assertTrue(Host.players.any { it.isPlaying })
        val title = activity.findViewById<TextView>(R.id.next_event_text_view1).text.toString()
        assertEquals(bundled[title], activity.findViewById<TextView>(R.id.next_event_text_view2).text.toString())
        // Same sign rule as in pressRules: a journey title gets the trip text, and any other title
        // gets the other text.
        val sign = if (title.contains("מסע")) "Enjoy Your Trip" else "Word of Sister"
        assertEquals(sign, activity.findViewById<TextView>(R.id.yp_sign).text.toString())
        val doodles = listOf(R.id.yp_doodle_l, R.id.yp_doodle_r).map { activity.findViewById<View>(it).visibility }
        // Exactly one of the two doodles is visible and the other is invisible. Which one is
        // visible is not fixed.
        assertEquals(setOf(View.VISIBLE, View.INVISIBLE), doodles.toSet())
        Host.advance(6000)
        // Six seconds into the event screen, the close text's count reads 6. The welcome screen
        // then returns within seven more seconds, and the sound stops with it.
        assertEquals("נסגר בעוד\n\n6", activity.findViewById<TextView>(R.id.close_text_view).text.toString())
        assertTrue(Host.advanceUntil(7000) { Host.welcomeShown(activity) })
        assertFalse(Host.players.any { it.isPlaying })
        // A space key-up counts as a press too and starts a second draw.
        activity.onKeyUp(KeyEvent.KEYCODE_SPACE, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE))
        assertEquals(2, timestamps())
    }

    @Test
    fun leavingTheScreenDuringADraw() {
        // Rotation during the countdown: the new screen is the welcome screen, with no countdown
        // left from the old one.
        val controller = Host.launch()
        val activity = controller.get() as WelcomeActivity
        Host.draw(activity)
        // Frames are unpaused so that recreate can finish, and paused again afterwards so that the
        // next 12 s move only the clock.
        ShadowChoreographer.setPaused(false)
        activity.recreate()
        Host.advance(100)
        ShadowChoreographer.setPaused(true)
        // The controller now holds the recreated activity, and no countdown from the old one may
        // bring the event screen into it.
        val rotated = controller.get() as WelcomeActivity
        Host.advance(12_000)
        assertFalse(Host.eventShown(rotated))
        assertTrue(Host.welcomeShown(rotated))

        // Home while the stars spin: the draw runs on in the background, and the welcome screen
        // is back on return.
        rotated.findViewById<View>(R.id.star_big).performClick()
        // The app stays stopped for 16 s, longer than a spin plus its countdown, and is then
        // resumed.
        controller.pause().stop()
        Host.advance(16_000)
        controller.start().resume()
        assertTrue(Host.welcomeShown(rotated))
    }

    @Test
    fun elevenQuickTapsShowTheStatisticsNewestFirst() {
        val activity = Host.launch().get() as WelcomeActivity
        val logo = activity.findViewById<View>(R.id.logo_text_view)
        repeat(10) { logo.performClick() }
        // Ten taps start nothing, and the eleventh opens the statistics screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        logo.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(StatisticsActivity::class.java.name, intent.component!!.className)

        // GregorianCalendar months count from 0, so 11 is December: 1 Dec at 09:05 and 17 Dec at
        // 21:30.
        val older = GregorianCalendar(2026, 11, 1, 9, 5).timeInMillis
        val newer = GregorianCalendar(2026, 11, 17, 21, 30).timeInMillis
        // Overwrites the stored list, so the statistics screen shows exactly these two stamps.
        Host.prefs("analytics").edit().putString("timestamps_list", "[$older,$newer]").commit()
        val statistics = Robolectric.buildActivity(StatisticsActivity::class.java, intent).setup().get()
        Host.advance(100)
        assertEquals("2", statistics.findViewById<TextView>(R.id.clicks_counter_text_view).text.toString())
        val list = statistics.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        val rows = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        // Rows are newest first, formatted as day.month.year at hour:minute with zero padding, for
        // example 01.12.2026 at 09:05.
        assertEquals(listOf("17.12.2026 at 21:30", "01.12.2026 at 09:05"), rows)
        // A volume-up key closes the statistics screen.
        statistics.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(statistics.isFinishing)
    }

    @Test
    fun pressRules() {
        // A press during a draw starts nothing.
        val activity = Host.launch().get() as WelcomeActivity
        Host.draw(activity)
        // Enter during the draw changes neither the count nor the screen shown.
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(1, timestamps())
        assertTrue(Host.eventShown(activity))

        // An empty list: the toast, and a reload that finds the list.
        Host.prefs("drive_data").edit().putString("langiw", """{"range":"IW","values":[["headline","x"]]}""").commit()
        val empty = Host.launch().get() as WelcomeActivity
        Host.prefs("drive_data").edit().putString("langiw", """{"range":"IW","values":[["headline","x"],["body","y"]]}""").commit()
        empty.findViewById<View>(R.id.fragment_container_view).performClick()
        assertEquals("רשימת המשימות נטענת, נסו שוב עוד רגע", ShadowToast.getTextOfLatestToast())
        assertTrue(Host.welcomeShown(empty))
        assertEquals("x", Host.draw(empty))

        // The sign: a journey, in either language, or anything else.
        val view = LayoutInflater.from(activity).inflate(R.layout.fragment_selected_random_event, null)
        val sign = view.findViewById<TextView>(R.id.yp_sign)
        // A journey gets the trip text in either language, here with the Hebrew word or "JOURNEY"
        // in capitals. Any other title, and null, get the other text.
        for ((gate, text) in listOf("מסע לים" to "Enjoy Your Trip", "A JOURNEY" to "Enjoy Your Trip",
                "Dance" to "Word of Sister", null to "Word of Sister")) {
            YpUi.setSign(view, gate)
            assertEquals(text, sign.text.toString())
        }
    }
}
