package com.bralazo.randomizer

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.OutputStream
import java.io.PrintStream
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The app's start on its Android host, Robolectric (not part of the test run): serves the Sheets
 * stand-in from stubs/sheets and points the app at it, launches the manifest's launcher, keeps the
 * main looper running for -Dstart.seconds seconds and prints the screen's texts each time they
 * change. Run: mvn -q test -Dtest=Start -Dstart.seconds=60
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    /** OkHttp's body log goes to java.util.logging off a device; the start shows only the screen. */
    private val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient").apply { level = Level.OFF }

    @Test
    fun start() {
        // The screen's texts go to standard output, and nothing else: Robolectric talks there too.
        val screen = System.out
        System.setOut(PrintStream(OutputStream.nullOutputStream()))
        val sheets = Host.sheets()
        Host.setUp()
        val controller = Host.launch()
        var last = ""
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "30").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            Host.advance(100)
            val shownTexts = ArrayList<String>()
            texts(controller.get().window.decorView, shownTexts)
            ShadowToast.getTextOfLatestToast()?.let { shownTexts.add("toast: $it") }
            val texts = shownTexts.joinToString(" | ")
            if (texts != last) screen.println(texts)
            last = texts
        }
        sheets.stop(0)
    }

    private fun texts(view: View, into: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) into.add(view.text.toString().replace('\n', ' '))
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), into)
    }
}
