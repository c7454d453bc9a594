/*
 * Drives a USB receiver matched by fixed vendor and product IDs: it finds the device, claims
 * either a vendor-class interface with fixed endpoint addresses or a CDC-style interface found by
 * scanning, and streams IN data on a background thread. openDevice holds the connection and
 * endpoint fields, which startReading, writeCommand and close share under the object lock.
 * startReading reopens the device itself, then pumps raw USB chunks from eight queued asynchronous
 * requests, or from blocking bulk reads if queuing fails, into a FrameAssembler. The assembler
 * re-cuts the byte stream into 36-byte frames that begin with two sync bytes and hands each frame
 * to the caller's callback. stopReading signals the poller, waits briefly for it and closes the
 * connection.
 */
package com.dradebex.transmitter.core.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class DradebexUsbDriver(private val usbManager: UsbManager) {

    companion object {
        const val TAG = "DradebexUsbDriver"
        const val VENDOR_ID = 0x248A
        const val PRODUCT_ID = 0x8002
        /**
         * Size of each read buffer; every asynchronous request and the blocking fallback read at
         * most this many bytes per transfer.
         */
        const val PACKET_SIZE = 64
        /**
         * Number of requests kept queued at once, so the host can complete several transfers while
         * the poller is still handling an earlier one.
         */
        private const val NUM_ASYNC_REQUESTS = 8
        
        // 优先级 1：新版 WinUSB (class=0xFF)
        const val EP_IN_ADDRESS = 0x84  // IN:  EP 4
        const val EP_OUT_ADDRESS = 0x05 // OUT: EP 5

        // 优先级 2：老版本 CDC 串口 (RebornRX 数据接口 class=0x0A)
        // endpoint 地址随设备而异，通过扫描 interface 动态发现
    }

    /**
     * Set only by a successful openDevice and cleared by close; while it is null, reading and
     * writing refuse to start.
     */
    private var connection: UsbDeviceConnection? = null
    private var currentDevice: UsbDevice? = null
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null
    /**
     * Shared stop flag between the calling thread and the poller thread; both read loops check it
     * on every pass.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * The current poller, kept so stopReading can interrupt and join it before the connection is
     * closed.
     */
    private var readThread: Thread? = null

    // 老版本 CDC 模式标志: true = CDC串口接收器, false = 新版WinUSB接口
    @Volatile
    var isLegacyCdc: Boolean = false
        private set

    // 监控读取统计
    val totalPacketsReceived = AtomicLong(0)
    /**
     * Both counters are reset on each successful open and advance once per assembled frame, so the
     * byte count grows by 36 per frame rather than by the raw USB bytes received.
     */
    val totalBytesReceived = AtomicLong(0)

    /**
     * close() does not clear currentDevice, so it is taken only while the device list still holds it;
     * otherwise the list is scanned.
     */
    private val attachedDevice: UsbDevice?
        get() = currentDevice?.let { usbManager.deviceList[it.deviceName] } ?: findDradebexDevice()

    /**
     * Reports only that a matching device is attached; it can be true while no connection is open.
     */
    val isConnected: Boolean
        get() = attachedDevice != null

    /**
     * True only while a connection exists and the poller has not been stopped or ended by a read
     * failure.
     */
    val isReadingActive: Boolean
        get() = connection != null && isRunning.get()

    /**
     * Prefers the last opened device, then any attached match, and falls back to a fixed label
     * when neither is found.
     */
    val connectedDeviceName: String
        get() = currentDevice?.productName ?: findDradebexDevice()?.productName ?: "Dradebex RX"

    /**
     * 寻找已连接的 Dradebex 接收器
     */
    fun findDradebexDevice(): UsbDevice? {
        // Returns the first matching entry in the manager's device map; with several identical
        // receivers attached, which one is returned depends on the map's iteration order.
        val deviceMap = usbManager.deviceList
        for (device in deviceMap.values) {
            if (device.vendorId == VENDOR_ID && device.productId == PRODUCT_ID) {
                return device
            }
        }
        return null
    }

    /**
     * 当前设备是否已被请求过权限
     */
    fun hasPermission(device: UsbDevice): Boolean {
        return usbManager.hasPermission(device)
    }

    /**
     * 连接设备中枢接口与端点
     */
    @Synchronized
    fun openDevice(device: UsbDevice): Boolean {
        // The ID check and the permission check run before close(), so a rejected device leaves
        // any existing connection untouched.
        if (device.vendorId != VENDOR_ID || device.productId != PRODUCT_ID) {
            Log.e(TAG, "Device mismatch: VID=${device.vendorId}, PID=${device.productId}")
            return false
        }

        if (!usbManager.hasPermission(device)) {
            Log.w(TAG, "No permission to access USB device")
            return false
        }

        // Any earlier connection is released before the new one is opened, so only one interface
        // claim is held at a time.
        close() // 先关闭旧连接

        try {
            // From here on, each failure path closes uConn itself, because the connection field is
            // assigned only after every step succeeds.
            val uConn = usbManager.openDevice(device)
            if (uConn == null) {
                Log.e(TAG, "Failed to open UsbDeviceConnection")
                return false
            }

            // 1. 智能扫描设备中枢接口和端点 (优先级 1：新版 WinUSB vs 优先级 2：老版本 CDC 串口)
            val candidate = findReadInterface(device)
            // Neither the vendor interface with an IN endpoint nor a CDC-class interface with a
            // bulk IN endpoint was found.
            if (candidate == null) {
                Log.e(TAG, "未找到兼容接口: 新版 WinUSB (0x84/0x05) 与老版本 CDC 数据接口均不存在")
                uConn.close()
                return false
            }

            // 2. 独占设备中枢接口
            if (!uConn.claimInterface(candidate.intf, true)) {
                Log.e(TAG, "Failed to claim interface ${candidate.intf.id}")
                uConn.close()
                return false
            }

            // 3. 赋值端点
            inEndpoint = candidate.inEndpoint
            outEndpoint = candidate.outEndpoint
            isLegacyCdc = candidate.isCdc

            // 4. 老版本 CDC 接收器：发送初始化控制请求以激活数据接口
            if (isLegacyCdc) {
                // Runs only for CDC interfaces, after the claim, and its failures never abort the
                // open.
                bootstrapCdcInterface(uConn, candidate.controlInterfaceId)
                Log.i(TAG, "🕹 老版本 CDC 串口接收器 (RebornRX) 数据接口已认领: IN=${inEndpoint?.address}, OUT=${outEndpoint?.address}")
            }

            // The connection is published last, so isReadingActive and writeCommand never see a
            // half-configured driver.
            connection = uConn
            currentDevice = device
            totalPacketsReceived.set(0)
            totalBytesReceived.set(0)

            val modeTag = if (isLegacyCdc) " (LEGACY CDC MODE)" else ""
            Log.i(TAG, "Dradebex USB device opened successfully! IN: ${inEndpoint?.address}, OUT: ${outEndpoint?.address}$modeTag")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error opening device: ${e.message}", e)
            close()
            return false
        }
    }

    /**
     * 设备候选接口：包含是否为老版本 CDC 串口模式
     */
    private class InterfaceCandidate(
        val intf: UsbInterface,
        val isCdc: Boolean,
        val inEndpoint: UsbEndpoint,
        val outEndpoint: UsbEndpoint?,
        val controlInterfaceId: Int   // CDC 控制接口 ID（用于初始化请求）
    )

    /**
     * 智能扫描接口。
     * 返回最合适的候选设备接口：
     *   - 优先: 新版 WinUSB (class=0xFF, IN=0x84, OUT=0x05)
     *   - 次优: 老版本 CDC 串口 (class=0x0A，回退 class=0x02, 发现任意 Bulk IN 端点)
     */
    private fun findReadInterface(device: UsbDevice): InterfaceCandidate? {
        // 第一轮：寻找新版 WinUSB 接口
        for (i in 0 until device.interfaceCount) {
            // The first pass accepts only class 0xFF interfaces; the first such interface that has
            // a matching IN endpoint wins, even if a CDC interface also exists.
            val intf = device.getInterface(i)
            if (intf.interfaceClass == 0xFF) {
                var epIn: UsbEndpoint? = null
                var epOut: UsbEndpoint? = null
                for (j in 0 until intf.endpointCount) {
                    val ep = intf.getEndpoint(j)
                    // An endpoint matches either by its exact address or by direction plus
                    // endpoint number; for example address 0x84 is IN with number 4, so either
                    // test accepts it.
                    val isIn84 = ep.address == EP_IN_ADDRESS || (ep.direction == UsbConstants.USB_DIR_IN && ep.endpointNumber == 4)
                    val isOut05 = ep.address == EP_OUT_ADDRESS || (ep.direction == UsbConstants.USB_DIR_OUT && ep.endpointNumber == 5)
                    when {
                        // Only the first matching IN and the first matching OUT are kept; later
                        // duplicates are ignored.
                        isIn84 && epIn == null -> epIn = ep
                        isOut05 && epOut == null -> epOut = ep
                    }
                }
                // The OUT endpoint is optional here; without it the interface still opens, and
                // writeCommand then returns false.
                if (epIn != null) {
                    Log.i(TAG, "识别为新版 WinUSB 接收器接口 #${intf.id} (class=0xFF, IN: ${epIn.address}, OUT: ${epOut?.address})")
                    return InterfaceCandidate(intf, false, epIn, epOut, -1)
                }
            }
        }

        // 第二轮：寻找老版本 CDC 串口接口（RebornRX 等 class=0x0A 透传接口）
        val cdcCandidates = mutableListOf<Pair<UsbInterface, Triple<UsbEndpoint, UsbEndpoint?, Int>>>()
        /**
         * The second pass looks for CDC data-class interfaces, each needing at least one bulk IN
         * endpoint.
         */
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) { // 0x0A
                val (bulkIn, bulkOut) = findBulkPair(intf)
                if (bulkIn != null) {
                    // The control interface ID is looked up from the whole device, so every
                    // candidate carries the same ID.
                    cdcCandidates.add(Pair(intf, Triple(bulkIn, bulkOut, findCdcControlId(device))))
                }
            }
        }

        // 回退扫描: 某些 CDC 串口设备接口类可能为 0x02 (USB_CLASS_COMM)
        if (cdcCandidates.isEmpty()) {
            // The COMM-class interfaces are scanned only when no data-class interface qualified,
            // so data class always has priority.
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                if (intf.interfaceClass == UsbConstants.USB_CLASS_COMM) { // 0x02
                    val (bulkIn, bulkOut) = findBulkPair(intf)
                    if (bulkIn != null) {
                        cdcCandidates.add(Pair(intf, Triple(bulkIn, bulkOut, findCdcControlId(device))))
                    }
                }
            }
        }

        if (cdcCandidates.isNotEmpty()) {
            // When several interfaces qualify, the one with the lowest index is used.
            val (intf, epTriple) = cdcCandidates.first()
            val (epIn, epOut, ctrlId) = epTriple
            Log.i(TAG, "识别为老版本 CDC 串口接收器接口 #${intf.id} (class=0x${intf.interfaceClass.toString(16)}, IN: ${epIn.address}, OUT: ${epOut?.address})")
            return InterfaceCandidate(intf, true, epIn, epOut, ctrlId)
        }

        return null
    }

    /**
     * 在接口中寻找第一个 Bulk IN 与第一个 Bulk OUT 端点
     */
    private fun findBulkPair(intf: UsbInterface): Pair<UsbEndpoint?, UsbEndpoint?> {
        var bulkIn: UsbEndpoint? = null
        var bulkOut: UsbEndpoint? = null
        for (j in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(j)
            // Interrupt and isochronous endpoints are skipped, so a COMM interface that has only
            // an interrupt endpoint yields no IN endpoint.
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                when (ep.direction) {
                    UsbConstants.USB_DIR_IN  -> if (bulkIn == null) bulkIn = ep
                    UsbConstants.USB_DIR_OUT -> if (bulkOut == null) bulkOut = ep
                }
            }
        }
        return Pair(bulkIn, bulkOut)
    }

    /**
     * 找到 CDC 控制接口 ID（class==2），用于发起 SET_CONTROL_LINE_STATE 初始化请求
     */
    private fun findCdcControlId(device: UsbDevice): Int {
        // Returns the ID of the first COMM-class interface, or 0 when there is none, so the
        // control requests then address interface 0.
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == UsbConstants.USB_CLASS_COMM) {
                return intf.id
            }
        }
        return 0
    }

    /**
     * 对 CDC 接收器发送 SET_LINE_CODING + SET_CONTROL_LINE_STATE 初始化请求
     * 这是标准 CDC ACM 协议，目的是激活数据通道让 USB 透传流能够开始传输。
     */
    private fun bootstrapCdcInterface(conn: UsbDeviceConnection, controlInterfaceId: Int) {
        // Transfer results are not checked; a negative return from controlTransfer is ignored in
        // the same way as a thrown exception.
        try {
            // SET_LINE_CODING: 115200 bps, 1 stop bit, no parity, 8 data bits
            val lineCoding = byteArrayOf(
                0x00, 0xC2.toByte(), 0x01, 0x00, // dwDTERate = 115200
                0x00,                             // bCharFormat = 1 stop bit
                0x00,                             // bParityType = none
                0x08                              // bDataBits = 8
            )
            // The control interface ID goes in wIndex, which for class requests addressed to an
            // interface selects the recipient interface.
            conn.controlTransfer(
                0x21,       // bmRequestType: Host-to-Device, Class, Interface
                0x20,       // bRequest: SET_LINE_CODING
                0x0000,     // wValue
                controlInterfaceId,
                lineCoding, lineCoding.size, 1000
            )
            // SET_CONTROL_LINE_STATE: DTR=1 (激活接收器通道)
            conn.controlTransfer(
                0x21,       // bmRequestType: Host-to-Device, Class, Interface
                0x22,       // bRequest: SET_CONTROL_LINE_STATE
                0x0001,     // wValue: DTR=1
                controlInterfaceId,
                ByteArray(0), 0, 1000
            )
        } catch (e: Exception) {
            Log.w(TAG, "CDC bootstrap control request failed (ignored): ${e.message}")
        }
    }

    /**
     * 以多 URB 异步并行机制启动 USB 接收，并同步执行 36 字节链路黄金帧成帧组装。
     * 读取循环运行在独立的 Daemon 线程。
     */
    @Synchronized
    fun startReading(onPacketReceived: (ByteArray, Int) -> Unit) {
        // stopReading also closes the connection, so the device is reopened below.
        stopReading()

        // 1. Auto-attach device if permission is already granted
        val targetDevice = attachedDevice
        // The device is reopened only if permission is already granted; no permission request is
        // made here.
        if (targetDevice != null && hasPermission(targetDevice)) {
            openDevice(targetDevice)
        }

        // Without a connection, for example when no permission was granted, no thread is started
        // and isRunning stays false.
        val activeConn = connection ?: run {
            Log.w(TAG, "Cannot start reading: USB connection is null")
            return
        }
        val inEp = inEndpoint ?: run {
            Log.w(TAG, "Cannot start reading: IN endpoint is null")
            return
        }

        // [黄金帧成帧流式组装器] 封装协议状态机 (36 字节链路单帧大小)
        val assembler = FrameAssembler { fullFrame, fullLen ->
            totalPacketsReceived.incrementAndGet()
            totalBytesReceived.addAndGet(fullLen.toLong())
            // The callback runs on the poller thread and receives the assembler's reused frame
            // array, so it must copy any bytes it keeps.
            onPacketReceived(fullFrame, fullLen)
        }

        // Set before the thread starts, so the loop condition already holds on its first check.
        isRunning.set(true)

        // One assembler is created per start, so partial frame bytes from an earlier session are
        // dropped on restart.
        val thread = Thread({
            try {
                // 提升至 Android 系统优先级 URGENT_AUDIO (-19)
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            } catch (e: Exception) {
                // Permission or environment check failure is fine, fallback to Java Daemon priority
            }

            // Each request is paired with the buffer of the same index; the completion handler
            // relies on this pairing to find the filled buffer.
            val requests = Array(NUM_ASYNC_REQUESTS) { UsbRequest() }
            val buffers = Array(NUM_ASYNC_REQUESTS) { ByteBuffer.allocateDirect(PACKET_SIZE) }

            // 初始化并预置 8 个 asynchronous URBs
            var asyncReady = true
            // Any failed initialize or queue call, or an exception, abandons asynchronous mode as
            // a whole rather than running with fewer requests.
            for (i in 0 until NUM_ASYNC_REQUESTS) {
                try {
                    if (requests[i].initialize(activeConn, inEp)) {
                        buffers[i].clear()
                        if (!requests[i].queue(buffers[i])) {
                            asyncReady = false
                            break
                        }
                    } else {
                        asyncReady = false
                        break
                    }
                } catch (e: Exception) {
                    asyncReady = false
                    break
                }
            }

            if (asyncReady) {
                Log.i(TAG, "🚀 已启动 $NUM_ASYNC_REQUESTS-URB 异步多缓冲并行 USB 硬件轮询流水线 (1700+ FPS)...")
                var usbRawCount = 0
                try {
                    // The 200 ms wait timeout bounds how long a stop or interrupt can go
                    // unnoticed.
                    while (isRunning.get() && !Thread.currentThread().isInterrupted) {
                        // requestWait 阻塞等待任何一个 URB 完成 (最长 200 毫秒)
                        // A timeout only means no transfer completed yet; the loop keeps waiting.
                        val completed = try { activeConn.requestWait(200) } catch (_: TimeoutException) { null }
                        // A null result from the wait means nothing completed in time, and the
                        // loop simply waits again.
                        if (completed != null) {
                            // 找到当前完成的 URB 索引
                            var reqIndex = -1
                            // The completed request is matched back to its slot; one that matches
                            // no slot is neither fed nor queued again.
                            for (i in 0 until NUM_ASYNC_REQUESTS) {
                                if (requests[i] == completed) {
                                    reqIndex = i
                                    break
                                }
                            }
                            if (reqIndex >= 0) {
                                val buf = buffers[reqIndex]
                                // On completion the buffer position marks the end of the received
                                // data, so flip exposes exactly those bytes; for a 64-byte
                                // transfer remaining() returns 64.
                                buf.flip()
                                val length = buf.remaining()
                                if (length > 0) {
                                    // The data is copied out because the buffer is queued again
                                    // right after feeding.
                                    val pktData = ByteArray(length)
                                    buf.get(pktData, 0, length)

                                    // 前3包原始字节
                                    if (usbRawCount < 3) {
                                        usbRawCount++
                                        Log.i(TAG, "[USB原始块] #$usbRawCount (${length}B): ${toHex(pktData)}")
                                    }

                                    // 抓取数据后，立即送入 36 字节链路黄金帧成帧组装器
                                    assembler.feed(pktData, length)
                                }

                                // URB 回收，再次下发队列
                                buf.clear()
                                // Once stopping begins, completed requests are not queued again,
                                // so fewer and fewer stay pending before the cleanup cancels the
                                // rest.
                                if (isRunning.get() && !Thread.currentThread().isInterrupted) {
                                    completed.queue(buf)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure other than a stop ends reading, so isReadingActive stops reporting it.
                    if (isRunning.getAndSet(false)) Log.e(TAG, "USB read loop failed: ${e.message}")
                }
                finally {
                    // 清理并回收所有异步队列
                    for (i in 0 until NUM_ASYNC_REQUESTS) {
                        // Each request is cancelled and closed on its own, so one failure does not
                        // skip the others.
                        try {
                            requests[i].cancel()
                            requests[i].close()
                        } catch (e: Exception) {}
                    }
                }
            } else {
                // The blocking fallback reads the same endpoint with a one-second timeout, so
                // stopping can take up to that long to be noticed.
                Log.w(TAG, "⚠️ 降级为同步 bulkTransfer...")
                // Requests queued before the failure are withdrawn so they do not take the reads below.
                for (request in requests) try { request.cancel(); request.close() } catch (e: Exception) {}
                // 降级方案：同步阻塞超时查询 (1000ms timeout)
                val readBuffer = ByteArray(PACKET_SIZE)
                var usbRawCount = 0
                while (isRunning.get() && !Thread.currentThread().isInterrupted) {
                    try {
                        // bulkTransfer returns a negative value on timeout or error, and only
                        // positive lengths are fed, so a timeout just repeats the loop.
                        val length = activeConn.bulkTransfer(inEp, readBuffer, PACKET_SIZE, 1000)
                        if (length > 0) {
                            // 前3包原始字节
                            if (usbRawCount < 3) {
                                usbRawCount++
                                val rawSnap = readBuffer.copyOf(length)
                                Log.i(TAG, "[USB原始块] #$usbRawCount (${length}B): ${toHex(rawSnap)}")
                            }
                            // The shared read buffer is passed directly; the assembler copies its
                            // bytes before the next read overwrites them.
                            assembler.feed(readBuffer, length)
                        }
                    } catch (e: Exception) {
                        // getAndSet makes the log appear only for failures that happen while still
                        // running, not for errors caused by a stop.
                        if (isRunning.getAndSet(false)) Log.e(TAG, "USB read loop failed: ${e.message}")
                        break
                    }
                }
            }
            Log.i(TAG, "USB reading thread stopped.")
        }, "DradebexUsbPoller")

        // The Java priority and daemon flag are set before start, and the daemon flag means the
        // poller never keeps the process alive.
        thread.priority = Thread.MAX_PRIORITY
        thread.isDaemon = true
        thread.start()
        // The thread is recorded only after it starts, so a stopReading that runs later can
        // interrupt and join it.
        readThread = thread
    }

    /**
     * 停止读取线程并释放接收器 USB 接口
     */
    @Synchronized
    fun stopReading() {
        // 1. Signal abort
        isRunning.set(false)
        // The reference is cleared first, so a second stopReading finds no thread to join.
        val thread = readThread
        readThread = null

        // 2. 在 close() 之前打断并等待读取线程退出
        if (thread != null && thread.isAlive) {
            // The join is limited to 250 ms, and close() runs afterwards even if the thread is
            // still alive.
            thread.interrupt()
            try {
                // 最多等待 250 毫秒
                thread.join(250)
            } catch (e: Exception) {}
        }

        // 3. 关闭底层设备连接
        close()
        Log.i(TAG, "DradebexUsbDriver stopped and interface released cleanly.")
    }

    /**
     * 直接透传控制命令到设备 OUT 端点
     */
    @Synchronized
    fun writeCommand(commandData: ByteArray): Boolean {
        // Both checks read fields that only openDevice sets, so commands can be sent only after a
        // successful open.
        val activeConn = connection ?: run {
            Log.w(TAG, "Cannot write command: connection is null")
            return false
        }
        val outEp = outEndpoint ?: run {
            Log.w(TAG, "Cannot write command: OUT endpoint 0x05 is null")
            return false
        }

        return try {
            // With a 100 ms timeout, success requires every byte to go out; a short write or a
            // negative return both give false.
            val transferred = activeConn.bulkTransfer(outEp, commandData, commandData.size, 100)
            transferred == commandData.size
        } catch (e: Exception) {
            Log.e(TAG, "Error writing command: ${e.message}")
            false
        }
    }

    @Synchronized
    fun close() {
        // Release and close failures are swallowed, so close() always reaches the field reset and
        // can safely be called twice.
        connection?.let { conn ->
            currentDevice?.let { dev ->
                try {
                    val intf = dev.getInterface(0)
                    conn.releaseInterface(intf)
                } catch (e: Exception) {}
            }
            try {
                conn.close()
            } catch (e: Exception) {}
        }
        // currentDevice is left set on purpose, which lets attachedDevice find the same device
        // again if it is still attached.
        connection = null
        inEndpoint = null
        outEndpoint = null
        isLegacyCdc = false
        Log.i(TAG, "DradebexUsbDriver connection closed.")
    }

    /**
     * [黄金帧成帧引擎]
     * 专门将 USB 数据流中拆分、断裂的 USB 包重新粘合为独立的 36 字节完整帧
     */
    private class FrameAssembler(private val onFrame: (ByteArray, Int) -> Unit) {
        /**
         * Every frame is exactly 36 bytes and must start with two consecutive SYNC bytes.
         */
        companion object {
            const val FRAME_SIZE = 36
            val SYNC = 0xAE.toByte()
        }
        /**
         * Holds bytes not yet consumed between feeds; a chunk that would push it past 16384 bytes
         * is dropped whole.
         */
        private val buf = ByteArray(16384)
        /**
         * One frame array is reused for every callback, so its contents change with each new
         * frame.
         */
        private val frame = ByteArray(FRAME_SIZE)
        private var len = 0 // 当前积压缓冲的字节计数
        /**
         * Set once a sync pair is found, and kept across feeds, so a partial frame left at the
         * buffer start is read as a frame start on the next feed.
         */
        private var locked = false // 是否已锁定黄金帧同步头
        private var frameCount = 0L

        fun feed(data: ByteArray, count: Int) {
            // Zero or negative counts are ignored, which matches the negative lengths that failed
            // transfers can return.
            if (count <= 0) return
            if (len + count > buf.size) return // 缓冲区溢出时丢弃本次数据
            System.arraycopy(data, 0, buf, len, count)
            len += count

            var p = 0
            // The variable p is the read position; all bytes before p are consumed and are shifted
            // out after the loop.
            while (p < len) {
                if (!locked) {
                    // 在未锁定头时，扫描混杂字节流，寻找 [0xAE, 0xAE] 成帧黄金头
                    var i = -1
                    // The search stops at len - 2 so that j + 1 stays in range.
                    for (j in p until len - 1) {
                        if (buf[j] == SYNC && buf[j + 1] == SYNC) {
                            i = j
                            break
                        }
                    }
                    // With no sync pair found, only the last byte is kept, since it could be the
                    // first half of a pair; for 64 bytes with no pair, p becomes 63 and one byte
                    // stays.
                    if (i < 0) {
                        // 未寻得，仅保留末尾 1 字节作为潜在跨包接续黄金头
                        p = len - 1
                        break
                    }
                    // Bytes before the first sync pair are skipped. For example, with a pair at
                    // index 10 in a 64-byte chunk, one frame covers 10 to 45, and the remaining 18
                    // bytes wait for more data.
                    if (i > p) p = i // 丢弃堆叠的包间垃圾字节
                    locked = true
                }

                // 匹配到黄金头后，需要攒足完整 36 字节帧才能调用 onFrame 把帧报告发送出去
                if (len - p < FRAME_SIZE) break

                // The sync pair is checked again for frames that follow on without a new search,
                // so losing alignment is detected at each frame boundary.
                if (buf[p] == SYNC && buf[p + 1] == SYNC) {
                    // 拷贝完整 36 字节帧
                    System.arraycopy(buf, p, frame, 0, FRAME_SIZE)
                    p += FRAME_SIZE
                    frameCount++
                    
                    // 前 3 帧及每 1000 帧打印一次日志，避免日志刷爆
                    if (frameCount <= 3L || frameCount % 1000 == 0L) {
                        Log.i(TAG, "[组帧] #$frameCount (${FRAME_SIZE}B): ${toHex(frame)}")
                    }
                    // The callback is called synchronously, so feed does not return until every
                    // frame in this chunk has been delivered.
                    onFrame(frame, FRAME_SIZE)
                } else {
                    // 头断裂异常，退出并逐字节重新向前搜索
                    locked = false
                    // Moving one byte forward and unlocking starts a new search just after the bad
                    // position, so the next real sync pair is found again.
                    p++
                }
            }

            // 缓存向左滑动，保留未处理接续的碎片
            if (p > 0) {
                // Unconsumed bytes move to the buffer start; in the earlier example the 18
                // leftover bytes move to index 0 and len becomes 18.
                val rem = len - p
                if (rem > 0) System.arraycopy(buf, p, buf, 0, rem)
                len = rem
            }
        }
    }
}

/**
 * Formats each byte as two uppercase hex digits separated by spaces; negative bytes print as their
 * unsigned value, so 0xAE prints as AE.
 */
private fun toHex(bytes: ByteArray): String = bytes.joinToString(" ") { "%02X".format(it) }
