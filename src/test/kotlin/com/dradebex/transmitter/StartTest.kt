/*
 * Starts the app through AndroidHost and checks that each fixed label of the main screen is shown,
 * listing the screen's texts when one is missing.
 */
package com.dradebex.transmitter

import com.dradebex.transmitter.stubs.AndroidHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var host: AndroidHost

    @After
    fun close() = host.close()

    @Test
    fun mainActivityShowsTheMainScreen() {
        host = AndroidHost()
        for (text in listOf("DRADEBEX BRIDGE", "Language: Auto", "No USB receiver", "Rescan", "LAN", "P2P",
                "Target IP", "Start streaming", "USB RX", "NET TX", "Frame rate", "Throughput", "Latency", "Log")) {
            assertTrue("$text in ${host.texts()}", host.shows(text))
        }
    }
}
