/*
 * Stand-in for the Dradebex USB receiver dongle (a device, not rebuilt) and for the system's part around
 * it, over Robolectric's USB shadows. ShadowUsbManager keeps the device list and the permissions; the
 * shadows below add what it lacks: requestPermission hands the app's PendingIntent to the stand-in, which
 * answers it as the system's dialog would. Robolectric's own connection and request shadows block in
 * queue() until a whole buffer arrives and always complete the last request, so DongleConnection and
 * DongleRequest model the device instead: requests complete in the order they were queued, each with one
 * read of up to 64 bytes, requestWait times out as the platform's does, OUT transfers and control
 * requests are recorded.
 */
package com.dradebex.transmitter.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager

/** The system's side of UsbManager: permission requests, and the connection the app opens. */
@Implements(UsbManager::class)
class DongleUsbManager : ShadowUsbManager() {
    @Implementation
    public override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        super.openDevice(device)?.also { Dongle.connection = Shadow.extract(it) }

    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        Dongle.permissionRequest = pendingIntent
    }
}

/** The dongle's end of a connection. */
@Implements(UsbDeviceConnection::class)
class DongleConnection {
    internal val queued = LinkedBlockingDeque<UsbRequest>()
    private val completed = LinkedBlockingQueue<UsbRequest>()
    internal val written = ByteArrayOutputStream()
    /** Control requests as (requestType, request, value, index). */
    val controlRequests = mutableListOf<List<Int>>()

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = true

    @Implementation
    fun releaseInterface(intf: UsbInterface): Boolean = true

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        synchronized(controlRequests) { controlRequests += listOf(requestType, request, value, index) }
        return length
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction != UsbConstants.USB_DIR_OUT) return -1
        synchronized(written) { written.write(buffer, 0, length) }
        return length
    }

    @Implementation
    fun requestWait(timeout: Long): UsbRequest =
        completed.poll(timeout, TimeUnit.MILLISECONDS) ?: throw TimeoutException()

    /** One read of the device: completes the oldest queued request with these bytes. */
    internal fun read(bytes: ByteArray) {
        val request = queued.pollFirst(5, TimeUnit.SECONDS) ?: error("the app queued no USB request")
        Shadow.extract<DongleRequest>(request).buffer!!.put(bytes)
        completed.put(request)
    }
}

@Implements(UsbRequest::class)
class DongleRequest {
    @RealObject
    private lateinit var request: UsbRequest
    private var connection: DongleConnection? = null
    internal var buffer: ByteBuffer? = null

    @Implementation
    fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean {
        this.connection = Shadow.extract(connection)
        return true
    }

    @Implementation
    fun queue(buffer: ByteBuffer): Boolean {
        this.buffer = buffer
        connection!!.queued.putLast(request)
        return true
    }

    @Implementation
    fun cancel(): Boolean = connection?.queued?.remove(request) ?: false

    @Implementation
    fun close() {
        connection = null
    }
}

/** The dongle: VID 0x248A / PID 0x8002 with a WinUSB interface, or the legacy CDC pair, at a bus address. */
class Dongle(val legacyCdc: Boolean = false, address: String = "/dev/bus/usb/001/002") {
    companion object {
        @Volatile
        var connection: DongleConnection? = null
        @Volatile
        var permissionRequest: PendingIntent? = null
    }

    init {
        connection = null
        permissionRequest = null
    }

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val usbManager = context.getSystemService(UsbManager::class.java)

    val device: UsbDevice = run {
        val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
        val interfaces = if (legacyCdc) {
            arrayOf(
                UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1)
                    .apply { setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16))) },
                UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
                    .apply { setEndpoints(arrayOf(UsbEndpoint(0x81, bulk, 64, 0), UsbEndpoint(0x02, bulk, 64, 0))) },
            )
        } else {
            arrayOf(
                UsbInterface(0, 0, "WinUSB", 0xFF, 0, 0)
                    .apply { setEndpoints(arrayOf(UsbEndpoint(0x84, bulk, 64, 0), UsbEndpoint(0x05, bulk, 64, 0))) },
            )
        }
        val configuration = UsbConfiguration(1, "default", 0x80, 50).apply { setInterfaces(interfaces) }
        UsbDevice.Builder(
            address, 0x248A, 0x8002, 0, 0, 0, "Dradebex",
            if (legacyCdc) null else "Dradebex RX", "1.0", arrayOf(configuration), "0001",
            false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
    }

    /** Plugs the dongle in, with or without a permission already held, and sends the attach broadcast. */
    fun attach(permission: Boolean) {
        Shadow.extract<DongleUsbManager>(usbManager).addOrUpdateUsbDevice(device, permission)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun detach() {
        Shadow.extract<DongleUsbManager>(usbManager).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Answers the app's permission request as the user's choice in the system dialog. */
    fun answerPermission(granted: Boolean) {
        val request = permissionRequest ?: error("the app asked for no USB permission")
        permissionRequest = null
        if (granted) Shadow.extract<DongleUsbManager>(usbManager).addOrUpdateUsbDevice(device, true)
        request.send(
            context, 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
        )
    }

    /** The system's own grant, as its attach dialog gives when the user picks the app for the dongle. */
    fun grantBySystem() = Shadow.extract<DongleUsbManager>(usbManager).addOrUpdateUsbDevice(device, true)

    /** Sends the bytes to the app as the dongle's IN endpoint does, in reads of up to readSize bytes. */
    fun feed(bytes: ByteArray, readSize: Int = 64) {
        val conn = connection ?: error("the app opened no USB connection")
        for (start in bytes.indices step readSize) conn.read(bytes.copyOfRange(start, minOf(bytes.size, start + readSize)))
    }

    /** Takes what the app has written to the OUT endpoint so far. */
    fun takeWritten(): ByteArray {
        val conn = connection ?: return ByteArray(0)
        return synchronized(conn.written) { conn.written.toByteArray().also { conn.written.reset() } }
    }

    fun controlRequests(): List<List<Int>> = connection?.controlRequests?.let { synchronized(it) { it.toList() } } ?: emptyList()
}
