/*
 * Tests the UDP path from the button to a draw. Host.send posts datagrams to UDP_Server.PORT on
 * loopback, and the receiver registered in setUp records the text of each MESSAGE_RECEIVED
 * broadcast. Host.waitFor lets real time pass while it steps the looper, because the server's
 * thread receives outside the looper's clock.
 */
package com.bralazo.randomizer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.bralazo.randomizer.ui.WelcomeActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.DatagramSocket

@RunWith(RobolectricTestRunner::class)
class PhysicalButtonTest {

    private val broadcasts = ArrayList<String?>()

    @Before
    fun setUp() {
        Host.setUp()
        Host.offline()
        RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts.add(intent.getStringExtra(WelcomeActivity.MESSAGE_STRING))
            }
        }, IntentFilter(WelcomeActivity.MESSAGE_RECEIVED))
    }

    @Test
    fun aNewPressOfTheButtonDraws() {
        val activity = Host.launch().get() as WelcomeActivity
        // The first message after a launch is broadcast but only noted: the welcome screen stays.
        // The next number starts a draw.
        Host.send("DANA123===1")
        assertTrue(Host.waitFor(5000) { broadcasts.size == 1 })
        assertTrue(Host.welcomeShown(activity))
        Host.send("DANA123===2")
        assertTrue(Host.waitFor(5000) { !Host.welcomeShown(activity) })
        assertTrue(Host.advanceUntil(3000) { Host.eventShown(activity) })
    }

    @Test
    fun repeatedZeroAndForeignMessagesDoNothing() {
        val activity = Host.launch().get() as WelcomeActivity
        // Every message is broadcast, but a repeated number, a 0, foreign text and a non-number
        // all leave the welcome screen in place. Then 6 after 5 draws.
        val messages = listOf("DANA123===5", "DANA123===5", "DANA123===0", "hello", "DANA123===x")
        messages.forEach { Host.send(it) }
        assertTrue(Host.waitFor(5000) { broadcasts == messages })
        Host.advance(100)
        assertTrue(Host.welcomeShown(activity))
        Host.send("DANA123===6")
        assertTrue(Host.waitFor(5000) { !Host.welcomeShown(activity) })
    }

    @Test
    fun aNewServerTakesThePortOverFromTheLastOne() {
        val first = UDP_Server()
        first.runUdpServer()
        val second = UDP_Server()
        // Starting the second server closes the first one's socket, so "hello" arrives just once.
        second.runUdpServer()
        Host.send("hello")
        assertTrue(Host.waitFor(5000) { broadcasts == listOf("hello") })
        second.stop_UDP_Server()
        // Binding PORT succeeds only if stop released the port.
        DatagramSocket(UDP_Server.PORT).close()
    }
}
