/*
 * Covers the USB side against Dongle: discovery and loss, the permission flow, reattach while
 * streaming, the legacy CDC setup, OUT writes and how the frame assembler cuts the IN stream. Each
 * test builds a fresh AndroidHost in start(). Every new Dongle clears the connection and
 * permission request held in Dongle's companion, so a test sees only its own device. Dongle.feed
 * waits up to 5 s per read for a queued request, so feeding works only once the app is reading.
 */
package com.dradebex.transmitter

import com.dradebex.transmitter.stubs.AndroidHost
import com.dradebex.transmitter.stubs.Dongle
import com.dradebex.transmitter.stubs.ReceiverStandIn
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 36-byte frames that start AE AE, numbered by their third byte. */
fun frame(n: Int) = byteArrayOf(0xAE.toByte(), 0xAE.toByte()) + ByteArray(34) { (n + it).toByte() }

@RunWith(RobolectricTestRunner::class)
class UsbTest {
    private lateinit var host: AndroidHost

    @Before
    fun start() {
        host = AndroidHost()
    }

    @After
    fun close() = host.close()

    @Test
    fun rescanWithoutDeviceShowsNoDevice() {
        val dongle = Dongle()
        dongle.attach(permission = true)
        host.waitFor("connected") { host.shows("USB receiver connected") }
        dongle.detach()
        host.waitFor("unplugged") { host.shows("USB receiver unplugged") }
        // After unplugging, Rescan finds nothing and the screen returns to its no-device texts.
        host.click("Rescan")
        host.waitFor("no device") { host.shows("No USB receiver") && host.shows("USB receiver not connected") }
    }

    @Test
    fun grantOpensTheWinUsbDeviceAndReattachResumes() {
        val dongle = Dongle()
        dongle.attach(permission = false)
        host.waitFor("device without permission") { host.shows("Dradebex RX") && host.shows("USB permission not granted") }
        // Grant makes the app call requestPermission, which DongleUsbManager records;
        // answerPermission then grants and sends the app's PendingIntent with the result.
        host.click("Grant")
        dongle.answerPermission(granted = true)
        host.waitFor("connected") { host.shows("USB receiver connected") && host.shows("Endpoints ready") }
        // 0x84 and 0x05 are the IN and OUT endpoints of Dongle's WinUSB interface.
        assertTrue(host.logLines().any { "USB receiver opened (IN 0x84, OUT 0x05)" in it })

        ReceiverStandIn().use { rx ->
            host.type("Target IP", "10.98.0.2")
            host.type("Port", "19900")
            host.click("Start streaming")
            dongle.detach()
            // Unplugged while streaming, the stream is kept waiting rather than stopped.
            host.waitFor("disconnected") { host.shows("USB receiver not connected") && host.status().startsWith("USB receiver unplugged; forwarding resumes") }
            dongle.attach(permission = true)
            host.waitFor("reconnected") { host.shows("USB receiver connected") && host.status() == "USB receiver connected, forwarding resumed" }
            dongle.feed(frame(9))
            // Frame 9 fed after the reattach reaches the receiver unchanged, so reading restarted
            // on the new connection.
            host.waitFor("forwarded after re-attach") { rx.lastData.contentEquals(frame(9)) }
            host.click("Stop streaming")
        }
    }

    @Test
    fun dongleRepluggedAtANewAddressIsReadWhenStreamingStarts() {
        val first = Dongle()
        first.attach(permission = true)
        host.waitFor("connected") { host.shows("USB receiver connected") }
        first.detach()
        // Back in at a new bus address; the system's dialog grants it after the attach broadcast.
        val second = Dongle(address = "/dev/bus/usb/001/003")
        second.attach(permission = false)
        host.waitFor("new address without permission") { host.shows("USB permission not granted") }
        // grantBySystem adds the permission with no broadcast, so the app has to find it when
        // streaming starts.
        second.grantBySystem()
        ReceiverStandIn().use { rx ->
            host.type("Target IP", "10.98.0.2")
            host.type("Port", "19900")
            host.click("Start streaming")
            second.feed(frame(4))
            host.waitFor("forwarded from the new address") { rx.lastData.contentEquals(frame(4)) }
            host.click("Stop streaming")
        }
    }

    @Test
    fun deniedPermissionShowsItsError() {
        val dongle = Dongle()
        dongle.attach(permission = false)
        host.click("Grant")
        // A refusal leaves the permission ungranted; the app reports the denial and still shows
        // the device without permission.
        dongle.answerPermission(granted = false)
        host.waitFor("denied") { host.status() == "USB permission denied" && host.shows("USB permission not granted") }
    }

    @Test
    fun legacyCdcDeviceOpensWithLineSetup() {
        val dongle = Dongle(legacyCdc = true)
        dongle.attach(permission = true)
        host.waitFor("legacy") { host.shows("USB receiver connected (legacy)") && host.shows("dradebex_rx_v1_CDC") }
        // SET_LINE_CODING then SET_CONTROL_LINE_STATE (DTR) to the COMM interface 0.
        assertEquals(listOf(listOf(0x21, 0x20, 0, 0), listOf(0x21, 0x22, 1, 0)), dongle.controlRequests())
    }

    @Test
    fun commandReachesTheOutEndpointWhole() {
        val dongle = Dongle()
        dongle.attach(permission = true)
        host.waitFor("connected") { host.shows("USB receiver connected") }
        val command = ByteArray(48) { it.toByte() }
        // 48 bytes fit one 64-byte packet; takeWritten drains everything written so far, so
        // equality shows the command went out once, whole and alone.
        assertTrue(host.viewModel.usbDriver.writeCommand(command))
        assertArrayEquals(command, dongle.takeWritten())
    }

    @Test
    fun frameAssemblerKeepsFramesWholeInOrderAndResyncs() {
        val dongle = Dongle()
        dongle.attach(permission = true)
        host.waitFor("connected") { host.shows("USB receiver connected") }
        val frames = CopyOnWriteArrayList<ByteArray>()
        // Only the first length bytes are copied, so each list entry holds one frame of its own.
        host.viewModel.usbDriver.startReading { buffer, length -> frames += buffer.copyOf(length) }

        val noise = byteArrayOf(1, 2, 3, 0x55, 0)
        val brokenHeader = byteArrayOf(0xAE.toByte(), 0x00) + ByteArray(34) { 7 }
        // 193 bytes in all: noise (5), frames 1 and 2, noise, frame 3, a 36-byte block whose
        // second byte breaks the AE AE header, frame 4, three zero bytes. In 64-byte reads (64,
        // 64, 64, 1), frame 2 at bytes 41 to 76 straddles the first boundary.
        val stream = noise + frame(1) + frame(2) + noise + frame(3) + brokenHeader + frame(4) + ByteArray(3)
        dongle.feed(stream)
        // Reads of any size, and a pause longer than the driver's 200 ms wait, keep the stream going.
        Thread.sleep(400)
        // Frame 5 is split: its first 20 bytes alone, then its last 16 and frame 6, 52 bytes, in
        // six reads of up to 10.
        dongle.feed(frame(5).copyOfRange(0, 20), readSize = 20)
        dongle.feed(frame(5).copyOfRange(20, 36) + frame(6), readSize = 10)
        host.waitFor("six frames") { frames.size >= 6 }
        host.viewModel.usbDriver.stopReading()
        // Exactly frames 1 to 6 in order: the noise, the broken header block and the trailing
        // zeros yield nothing.
        assertEquals((1..6).map { frame(it).toList() }, frames.map { it.toList() })
    }
}
