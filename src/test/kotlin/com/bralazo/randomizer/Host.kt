package com.bralazo.randomizer

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.bralazo.randomizer.API.API
import com.bralazo.randomizer.ui.NextEventFragment
import com.bralazo.randomizer.ui.WelcomeActivity
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Path
import java.time.Duration

/**
 * The Android host's part, shared by the start and the tests: what Robolectric needs before the
 * app runs, and the launch through the manifest's launcher.
 */
object Host {

    /** The app's media players, as it creates them. */
    val players = ArrayList<MediaPlayer>()

    /**
     * MediaPlayer.create gives null under Robolectric unless media info is registered. Frames
     * come only as the clock runs: by default each frame request moves the clock on by a frame,
     * and the countdown's 1 ms ticks, each asking for a frame, would run it all at once.
     */
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        players.clear()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        ShadowChoreographer.setPaused(true)
    }

    /** No active network: the app takes its offline path. */
    fun offline() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setDefaultNetworkActive(false)
    }

    /** Starts the manifest's MAIN / LAUNCHER activity, as a device's launcher does. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): ActivityController<Activity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    /** Runs the main looper's clock forward. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper's clock on in 100 ms steps until the condition holds, at most millis. */
    fun advanceUntil(millis: Long, condition: () -> Boolean): Boolean {
        var left = millis
        while (!condition() && left > 0) {
            advance(100)
            left -= 100
        }
        return condition()
    }

    /** Runs the main looper in step with the clock until the condition holds, at most millis. */
    fun waitFor(millis: Long, condition: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(20)
            advance(20)
        }
        return condition()
    }

    /** Starts the Sheets stand-in on a free loopback port and points the app at it. */
    fun sheets(folder: Path = Path.of("stubs/sheets")): HttpServer {
        val server = stubs.SheetsServer.start(0, folder)
        API.APIClient.baseUrl = "http://127.0.0.1:${server.address.port}/v4/spreadsheets/"
        return server
    }

    /** Sends one datagram to the app's UDP port, as the physical button does. */
    fun send(text: String) {
        DatagramSocket().use {
            val bytes = text.toByteArray()
            it.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), UDP_Server.PORT))
        }
    }

    fun prefs(name: String): SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The welcome screen's press, then the 3 s draw: the title that the event screen shows. */
    fun draw(activity: WelcomeActivity): String {
        activity.findViewById<View>(R.id.fragment_container_view).performClick()
        advanceUntil(5000) { eventShown(activity) }
        return activity.findViewById<TextView>(R.id.next_event_text_view1)?.text.toString()
    }

    fun eventShown(activity: WelcomeActivity) =
        activity.supportFragmentManager.findFragmentByTag(NextEventFragment.TAG)?.view != null

    fun welcomeShown(activity: WelcomeActivity) =
        activity.supportFragmentManager.findFragmentByTag("WelcomeFragment") != null
}
