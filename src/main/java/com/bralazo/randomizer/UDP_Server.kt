package com.bralazo.randomizer

import android.content.Intent
import android.util.Log
import com.bralazo.randomizer.ui.WelcomeActivity
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import kotlin.concurrent.thread

/**
 * Listens for the physical button's UDP datagrams on PORT, on a background thread, and broadcasts
 * each datagram's text as WelcomeActivity.MESSAGE_RECEIVED. One server listens at a time: a new
 * one closes the socket of the one before it.
 */
class UDP_Server {

    companion object {
        const val TAG = "UDP_Server"
        const val PORT = 8888

        private var listening: UDP_Server? = null
    }

    private var socket: DatagramSocket? = null
    private var receiver: Thread? = null

    fun runUdpServer() {
        val currentSocket = synchronized(UDP_Server) {
            listening?.stop_UDP_Server()
            listening = this
            try {
                DatagramSocket(PORT)
            } catch (e: SocketException) {
                Log.e(TAG, "port $PORT: $e")
                return
            }
        }
        socket = currentSocket
        receiver = thread(isDaemon = true, name = TAG) {
            val buffer = ByteArray(1024)
            try {
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    currentSocket.receive(packet)
                    val message = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                    application.sApplicationContext.sendBroadcast(
                        Intent(WelcomeActivity.MESSAGE_RECEIVED)
                            .putExtra(WelcomeActivity.MESSAGE_STRING, message)
                    )
                }
            } catch (e: IOException) {
                // Closing the socket ends receive(), and with it this thread.
                Log.d(TAG, "stopped: $e")
            }
        }
    }

    fun stop_UDP_Server() {
        synchronized(UDP_Server) {
            socket?.close()
            // The port is released only once the receiving thread has left receive().
            receiver?.join()
            if (listening == this) listening = null
        }
    }
}
