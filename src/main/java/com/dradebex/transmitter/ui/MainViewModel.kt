/*
 * Runs the transmitter screen. A view model holds one MainUiState flow, seeded from saved
 * preferences, and turns callbacks from USB receiver broadcasts, the LAN sender and discovery, and
 * the P2P signaling and hole puncher into updates of that state. In LAN mode, starting a stream
 * opens the UDP sender directly. In P2P mode it launches a beacon coroutine that probes the public
 * endpoint, publishes this sender's signal to a room, and republishes it until streaming stops or
 * the network changes; a receiver's signal then starts hole punching. Once a link is up and USB is
 * open, each USB read is forwarded to the active transport, and reverse commands go back to USB.
 */
package com.dradebex.transmitter.ui

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dradebex.transmitter.App
import com.dradebex.transmitter.R
import com.dradebex.transmitter.core.LocaleHelper
import com.dradebex.transmitter.core.MessageSeverity
import com.dradebex.transmitter.core.UiLogEntry
import com.dradebex.transmitter.core.UiMessage
import com.dradebex.transmitter.core.message
import com.dradebex.transmitter.core.rawMessage
import com.dradebex.transmitter.core.network.LanDiscovery
import com.dradebex.transmitter.core.network.LanSenderEngine
import com.dradebex.transmitter.core.network.P2pHandshake
import com.dradebex.transmitter.core.network.P2pHolePuncher
import com.dradebex.transmitter.core.network.P2pPeerTracker
import com.dradebex.transmitter.core.network.P2pRoomCode
import com.dradebex.transmitter.core.network.P2pSignalMessage
import com.dradebex.transmitter.core.network.P2pSignalingService
import com.dradebex.transmitter.core.service.TransmitterService
import com.dradebex.transmitter.core.usb.DradebexUsbDriver
import com.dradebex.transmitter.core.usb.UsbReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns every transport and the USB driver for the screen's lifetime. All visible state lives in
 * _uiState and changes only through copy-on-update, so callbacks on other threads never mutate a
 * shared object in place.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Preference keys for the four values that survive restarts: the mode, the LAN IP, the LAN
     * port and the P2P room code.
     */
    companion object {
        const val TAG = "MainViewModel"
        private const val PREFS_NAME = "dradebex_transmitter_config"
        private const val KEY_MODE = "saved_mode"
        private const val KEY_LAN_IP = "saved_lan_ip"
        private const val KEY_LAN_PORT = "saved_lan_port"
        private const val KEY_P2P_ROOM = "saved_p2p_room"
    }

    /**
     * Read once when the initial state is built, and written by each setter and by LAN
     * auto-discovery.
     */
    private val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The initial state comes from preferences, with defaults when a key is missing, so the screen
     * reopens with the last mode, target and room.
     */
    private val _uiState = MutableStateFlow<MainUiState>(
        MainUiState(
            selectedMode = try {
                // valueOf throws for a name that is not in TransmissionMode, for example a stored
                // value that no longer matches. The catch then falls back to LAN instead of
                // failing construction.
                TransmissionMode.valueOf(prefs.getString(KEY_MODE, TransmissionMode.LAN.name) ?: TransmissionMode.LAN.name)
            } catch (e: Exception) {
                TransmissionMode.LAN
            },
            lanTargetIp = prefs.getString(KEY_LAN_IP, "192.168.1.100") ?: "192.168.1.100",
            lanTargetPort = prefs.getString(KEY_LAN_PORT, "19800") ?: "19800",
            p2pRoomCode = prefs.getString(KEY_P2P_ROOM, "") ?: "",
            selectedLanguageCode = LocaleHelper.getSavedLanguage(application)
        )
    )
    /**
     * Read-only view for the UI. Writes stay inside this class.
     */
    val uiState = _uiState.asStateFlow()

    private val usbManager = application.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Public so that the UI layer can query the driver directly. Opening, reading and closing are
     * still driven from this class.
     */
    val usbDriver = DradebexUsbDriver(usbManager)
    private val lanEngine = LanSenderEngine()
    private val lanDiscovery = LanDiscovery()
    private val p2pSignaling = P2pSignalingService()
    private val p2pHolePuncher = P2pHolePuncher()

    // Random P2P rooms: per-run session id plus the two-session conflict tracker.
    @Volatile
    private var p2pSessionId: String = ""

    /**
     * Guards p2pPeerTracker and p2pConflict together. Peer callbacks and each new beacon pass both
     * touch them, and the check-then-set on the conflict flag must not interleave with a reset.
     */
    private val p2pPeerLock = Any()

    /**
     * Tracks which receiver session ids have been seen in a random room. Its observe result
     * decides between a conflict and a single peer that may be punched.
     */
    private val p2pPeerTracker = P2pPeerTracker()

    /**
     * Set on the first Conflict result and cleared when a Single arrives or a beacon pass starts,
     * so that a conflict is reported only once.
     */
    @Volatile
    private var p2pConflict = false

    /**
     * Each job is cancelled before it is replaced, so at most one metrics loop, one beacon loop
     * and one LED reset run at a time.
     */
    private var metricsJob: Job? = null
    private var p2pBeaconJob: Job? = null
    private var cmdLedResetJob: Job? = null

    /**
     * Baseline counters and timestamp for rate calculation. startMetricsUpdater resets them, and
     * each metrics tick advances them.
     */
    private var lastPacketsCount = 0L
    private var lastBytesCount = 0L
    private var lastMetricTime = 0L

    // Track the last discovered receiver IP to detect newly found devices
    private var lastDiscoveredReceiverIp: String = ""

    /**
     * Callbacks are installed before the first scan, so a permission or attach event caused by the
     * scan finds its handler. LAN discovery runs only when the restored mode is LAN.
     */
    init {
        setupUsbCallbacks()
        setupLanCallbacks()
        setupP2pCallbacks()

        // Initial scan
        scanUsbDevice()
        if (_uiState.value.selectedMode == TransmissionMode.LAN) {
            startLanDiscovery()
        }
    }

    /**
     * Installs the attach, detach and permission handlers on UsbReceiver. Each handler routes into
     * checkUsbDevice, openUsbDevice or a state reset.
     */
    private fun setupUsbCallbacks() {
        // Vendor and product ids are logged in hex, for example vendorId 4660 prints as 1234.
        UsbReceiver.onDeviceAttached = { device ->
            log(message(R.string.bridge_message_003, device.deviceName, device.vendorId.toString(16), device.productId.toString(16), severity = MessageSeverity.INFO))
            checkUsbDevice(device)
        }
        // Detach closes the driver and clears the USB flags but leaves isStreaming unchanged. The
        // status therefore says whether the stream is still running without USB input or whether
        // the sender is simply idle.
        UsbReceiver.onDeviceDetached = {
            log(message(R.string.bridge_message_004, severity = MessageSeverity.WARNING))
            usbDriver.close()
            _uiState.update {
                it.copy(
                    isUsbConnected = false,
                    usbStatusMessage = message(R.string.bridge_message_005, severity = MessageSeverity.INFO),
                    isLegacyCdc = false,
                    isActivityDetected = false,
                    statusMessage = if (it.isStreaming) message(R.string.bridge_message_006, severity = MessageSeverity.WARNING) else message(R.string.bridge_message_007, severity = MessageSeverity.INFO)
                )
            }
        }
        // A grant records permission and opens the device right away. A denial leaves the device
        // closed and puts the error in the main status.
        UsbReceiver.onPermissionResult = { device, granted ->
            log(if (granted) message(R.string.bridge_permission_granted, severity = MessageSeverity.SUCCESS) else message(R.string.bridge_message_009, severity = MessageSeverity.ERROR))
            if (granted) {
                _uiState.update {
                    it.copy(
                        hasUsbPermission = true
                    )
                }
                openUsbDevice(device)
            } else {
                _uiState.update {
                    it.copy(
                        hasUsbPermission = false,
                        statusMessage = message(R.string.bridge_message_009, severity = MessageSeverity.ERROR)
                    )
                }
            }
        }
    }

    /**
     * Flashes the command LED for each reverse command. The previous reset is cancelled first, so
     * a burst keeps the LED lit until 350 ms after the last command: commands at 0 ms and 200 ms
     * turn it off at 550 ms.
     */
    private fun triggerCmdLed() {
        _uiState.update { it.copy(isCmdLedActive = true) }
        cmdLedResetJob?.cancel()
        cmdLedResetJob = viewModelScope.launch {
            delay(350L)
            _uiState.update { it.copy(isCmdLedActive = false) }
        }
    }

    /**
     * Connects the LAN sender's status and reverse-command callbacks, and LAN discovery's node,
     * latency and receiver events, to the UI state.
     */
    private fun setupLanCallbacks() {
        // Bytes a LAN receiver sends back are written to the USB device unchanged. A false return
        // from writeCommand is only logged, and the stream continues.
        lanEngine.onReverseCommandReceived = { cmdBytes ->
            triggerCmdLed()
            if (!usbDriver.writeCommand(cmdBytes)) {
                log(message(R.string.bridge_message_010, severity = MessageSeverity.ERROR))
            }
        }
        lanEngine.onStatusChanged = { status ->
            log(status)
            _uiState.update {
                it.copy(statusMessage = status)
            }
        }
        // A negative currentLatencyMs is treated as unknown, so the last known round-trip time is
        // kept instead of being overwritten.
        lanDiscovery.onNodesUpdated = { nodes ->
            _uiState.update {
                it.copy(discoveredReceivers = nodes, roundTripLatencyMs = if (lanDiscovery.currentLatencyMs >= 0.0) lanDiscovery.currentLatencyMs else it.roundTripLatencyMs)
            }
        }
        lanDiscovery.onLatencyUpdated = { latency ->
            _uiState.update {
                it.copy(roundTripLatencyMs = latency)
            }
        }
        // Logs new receivers and may adopt one as the LAN target.
        lanDiscovery.onReceiverDiscovered = { rxNode ->
            // Log a receiver once when its IP differs from the last one found
            if (lastDiscoveredReceiverIp != rxNode.ipAddress) {
                lastDiscoveredReceiverIp = rxNode.ipAddress
                log(message(R.string.bridge_message_011, rxNode.hostName, rxNode.ipAddress, rxNode.port, severity = MessageSeverity.INFO))
            }
            // Auto-apply the IP if the user hasn't manually set one, and we are not currently streaming
            val currentState = _uiState.value
            if (!currentState.isStreaming && currentState.selectedMode == TransmissionMode.LAN && currentState.lanTargetIp == "192.168.1.100") {
                val portStr = rxNode.port.toString()
                _uiState.update {
                    it.copy(
                        lanTargetIp = rxNode.ipAddress,
                        lanTargetPort = portStr
                    )
                }
                // The adopted target is persisted so that the next launch starts with it.
                prefs.edit().putString(KEY_LAN_IP, rxNode.ipAddress).putString(KEY_LAN_PORT, portStr).apply()
            }
        }
    }

    /**
     * Connects signaling, peer discovery and hole-puncher events. Punching starts from here, and
     * USB forwarding and the foreground service start once a punch succeeds.
     */
    private fun setupP2pCallbacks() {
        p2pSignaling.onStatusChanged = { status ->
            log(status)
            _uiState.update { it.copy(statusMessage = status) }
        }

        // Only signals from receivers count, and only while streaming. Other roles and idle-time
        // signals are dropped.
        p2pSignaling.onPeerDiscovered = onPeerDiscovered@{ peerSignal ->
            if (peerSignal.role != "receiver" || !_uiState.value.isStreaming) return@onPeerDiscovered
            // Random rooms go through the session tracker, so that two receivers sharing one code
            // are detected rather than both being punched.
            if (P2pRoomCode.isRandom(_uiState.value.p2pRoomCode)) {
                // Random rooms only accept peers with a valid session id.
                if (!P2pHandshake.validSession(peerSignal.sessionId)) return@onPeerDiscovered
                // The tracker update and the conflict flag change together under the lock, so a
                // beacon pass clearing them cannot land between the two.
                synchronized(p2pPeerLock) {
                    val now = SystemClock.elapsedRealtime()
                    when (val result = p2pPeerTracker.observe(peerSignal.sessionId, now)) {
                        is P2pPeerTracker.Result.Conflict -> {
                            // Only the first conflict suspends punching and shows the warning.
                            // Later Conflict results change nothing until a Single clears the
                            // flag.
                            if (!p2pConflict) {
                                p2pConflict = true
                                // Stop punching before reporting the conflict.
                                p2pHolePuncher.suspendForConflict()
                                val msg = message(R.string.bridge_room_conflict, severity = MessageSeverity.WARNING)
                                log(msg)
                                _uiState.update { it.copy(statusMessage = msg, roundTripLatencyMs = -1.0, isUdpActive = false) }
                            }
                        }
                        is P2pPeerTracker.Result.Single -> {
                            // One receiver again after a conflict: the flag clears and the waiting
                            // status returns.
                            if (p2pConflict) {
                                p2pConflict = false
                                _uiState.update {
                                    it.copy(statusMessage = message(R.string.bridge_message_034))
                                }
                            }
                            // A single peer is punched only once the tracker's readyAt time has
                            // passed and no link exists. Earlier signals from it are skipped, and
                            // a later repeat of its signal triggers the punch.
                            if (now >= result.readyAt &&
                                !p2pHolePuncher.isEstablished
                            ) {
                                startP2pPunching(peerSignal)
                            }
                        }
                    }
                }
            } else if (!p2pHolePuncher.isEstablished) {
                // In a fixed room any receiver signal starts punching while no link is
                // established, and the session ids passed on are empty.
                log(
                    message(
                        R.string.bridge_message_012,
                        peerSignal.publicIp, peerSignal.publicPort,
                        peerSignal.localIp, peerSignal.localPort,
                        severity = MessageSeverity.INFO,
                    ),
                )
                startP2pPunching(peerSignal)
            }
        }

        // Puncher progress goes both to the log and to the main status line.
        p2pHolePuncher.onPunchStatusChanged = { status ->
            log(status)
            _uiState.update { it.copy(statusMessage = status) }
        }

        // A success that arrives after streaming stopped, or after switching to LAN, is ignored.
        // This covers a punch that was still in flight.
        p2pHolePuncher.onPunchSucceeded = { remoteEp, latency ->
            if (_uiState.value.isStreaming && _uiState.value.selectedMode == TransmissionMode.P2P) {
                val established = message(R.string.bridge_message_015, severity = MessageSeverity.SUCCESS)
                _uiState.update {
                    it.copy(
                        roundTripLatencyMs = latency,
                        statusMessage = if (it.isUsbConnected) message(R.string.bridge_message_014, severity = MessageSeverity.INFO) else established,
                        isUdpActive = true,
                    )
                }

                // Both the UI flag and the driver are checked, so forwarding starts if either
                // reports a connection.
                if (_uiState.value.isUsbConnected || usbDriver.isConnected) {
                    startMocapUsbStreaming(TransmissionMode.P2P)
                }

                startForegroundService(TransmissionMode.P2P, "${remoteEp.address.hostAddress}:${remoteEp.port}")
            }
        }

        p2pHolePuncher.onLatencyUpdated = { latency ->
            _uiState.update { it.copy(roundTripLatencyMs = latency) }
        }

        // The lost link returns the screen to the waiting state. The beacon loop keeps publishing,
        // so a receiver can punch again.
        p2pHolePuncher.onDisconnected = {
            // Connection lost: reset latency and show the waiting status.
            _uiState.update {
                it.copy(
                    roundTripLatencyMs = -1.0,
                    isUdpActive = false,
                    statusMessage = message(R.string.bridge_message_034, severity = MessageSeverity.INFO),
                )
            }
        }

        // Reverse commands over the punched link take the same path to USB as LAN ones: an LED
        // pulse, then a write whose failure is only logged.
        p2pHolePuncher.onReverseCommandReceived = { cmdBytes ->
            triggerCmdLed()
            if (!usbDriver.writeCommand(cmdBytes)) {
                log(message(R.string.bridge_message_010, severity = MessageSeverity.ERROR))
            }
        }
    }

    /**
     * Looks for the device through the driver. When it is found, the permission check decides
     * whether to open it. When it is absent, all USB flags are reset.
     */
    fun scanUsbDevice() {
        val device = usbDriver.findDradebexDevice()
        if (device != null) {
            log(message(R.string.bridge_message_016, device.deviceName, severity = MessageSeverity.INFO))
            checkUsbDevice(device)
        } else {
            _uiState.update {
                it.copy(
                    isUsbConnected = false,
                    hasUsbPermission = false,
                    usbStatusMessage = message(R.string.bridge_message_017, severity = MessageSeverity.INFO),
                    isActivityDetected = false
                )
            }
        }
    }

    /**
     * With permission the device opens at once. Without it the state invites a permission request.
     * A null productName falls back to a resource string in both branches.
     */
    private fun checkUsbDevice(device: UsbDevice) {
        if (usbDriver.hasPermission(device)) {
            _uiState.update {
                it.copy(
                    hasUsbPermission = true,
                    usbStatusMessage = device.productName?.rawMessage() ?: message(R.string.bridge_message_018, severity = MessageSeverity.INFO)
                )
            }
            openUsbDevice(device)
        } else {
            _uiState.update {
                it.copy(
                    hasUsbPermission = false,
                    usbStatusMessage = device.productName?.rawMessage() ?: message(R.string.bridge_message_019, severity = MessageSeverity.INFO),
                    statusMessage = message(R.string.bridge_message_020, severity = MessageSeverity.INFO)
                )
            }
        }
    }

    /**
     * Asks the system for USB permission, and the answer arrives at UsbReceiver as the
     * ACTION_USB_PERMISSION broadcast. setPackage keeps the broadcast inside this app. Request
     * code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
     */
    fun requestUsbPermission() {
        val device = usbDriver.findDradebexDevice()
        if (device == null) {
            log(message(R.string.bridge_message_021, severity = MessageSeverity.ERROR))
            return
        }
        val context = getApplication<Application>()
        val intent = Intent(UsbReceiver.ACTION_USB_PERMISSION).setPackage(context.packageName)
        // Android 12 (S) and later require an explicit mutability flag. A mutable intent lets the
        // system attach the device and grant result to the broadcast.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
        usbManager.requestPermission(device, pendingIntent)
        log(message(R.string.bridge_message_022, severity = MessageSeverity.INFO))
    }

    /**
     * Opens the device and publishes its state. If a stream is already running, USB forwarding
     * resumes without user action. On failure the device is marked disconnected.
     */
    private fun openUsbDevice(device: UsbDevice) {
        if (usbDriver.openDevice(device)) {
            // The two log arguments depend on whether the driver opened the device as legacy CDC.
            log(
                message(
                    R.string.bridge_message_023,
                    if (usbDriver.isLegacyCdc) "CDC" else "0x84",
                    if (usbDriver.isLegacyCdc) "CDC" else "0x05",
                    severity = MessageSeverity.SUCCESS,
                )
            )
            // hasUsbPermission is set here as well, since opening can only have succeeded with
            // permission.
            _uiState.update {
                it.copy(
                    isUsbConnected = true,
                    hasUsbPermission = true,
                    isLegacyCdc = usbDriver.isLegacyCdc,
                    statusMessage = if (it.isStreaming) message(R.string.bridge_message_024, severity = MessageSeverity.SUCCESS) else message(R.string.bridge_message_025, severity = MessageSeverity.SUCCESS),
                    usbStatusMessage = (if (usbDriver.isLegacyCdc) "dradebex_rx_v1_CDC" else usbDriver.connectedDeviceName).rawMessage()
                )
            }
            // Auto-start forwarding if already streaming
            if (_uiState.value.isStreaming) {
                // Covers a device plugged in, or granted permission, in the middle of a stream.
                // Forwarding uses the current mode.
                log(message(R.string.bridge_message_026, severity = MessageSeverity.INFO))
                startMocapUsbStreaming(_uiState.value.selectedMode)
            }
        } else {
            log(message(R.string.bridge_message_027, severity = MessageSeverity.ERROR))
            _uiState.update {
                it.copy(
                    isUsbConnected = false,
                    statusMessage = message(R.string.bridge_message_028, severity = MessageSeverity.ERROR),
                    isActivityDetected = false
                )
            }
        }
    }

    /**
     * Mode changes are ignored while streaming and when the mode is unchanged. Switching to P2P
     * stops LAN discovery, and switching to LAN restarts it.
     */
    fun setTransmissionMode(mode: TransmissionMode) {
        if (!_uiState.value.isStreaming && _uiState.value.selectedMode != mode) {
            if (mode == TransmissionMode.P2P) {
                lanDiscovery.stop()
            } else {
                startLanDiscovery()
            }
            _uiState.update {
                it.copy(
                    selectedMode = mode
                )
            }
            prefs.edit().putString(KEY_MODE, mode.name).apply()
        }
    }

    /**
     * The IP is stored unvalidated. An empty or blank value is rejected only when streaming
     * starts.
     */
    fun setLanTargetIp(ip: String) {
        _uiState.update { it.copy(lanTargetIp = ip) }
        prefs.edit().putString(KEY_LAN_IP, ip).apply()
    }

    /**
     * Every non-digit is dropped, so "19 80a0" becomes "19800". An all-letter input leaves an
     * empty port, and startStreaming replaces that with the default port.
     */
    fun setLanTargetPort(port: String) {
        val clean = port.filter { it.isDigit() }
        _uiState.update { it.copy(lanTargetPort = clean) }
        prefs.edit().putString(KEY_LAN_PORT, clean).apply()
    }

    /**
     * The code is normalized first, then rejected without any state change if it is longer than 16
     * characters, so the field keeps its previous value.
     */
    fun setP2pRoomCode(code: String) {
        val clean = P2pRoomCode.normalize(code)
        // Hard cap on length; the code is validated again at start.
        if (clean.length > 16) return
        _uiState.update { it.copy(p2pRoomCode = clean) }
        prefs.edit().putString(KEY_P2P_ROOM, clean).apply()
    }

    /**
     * Saves the language and refreshes the notification channel when the application is an App, so
     * that the service's notification follows the new locale.
     */
    fun setLanguage(code: String) {
        LocaleHelper.saveLanguage(getApplication(), code)
        (getApplication<Application>() as? App)?.refreshNotificationChannel()
        _uiState.update { it.copy(selectedLanguageCode = code) }
    }

    private fun startLanDiscovery() {
        // Discovery is always pointed at the default data port, whatever port the user typed.
        lanDiscovery.startDiscovery(dataPort = LanSenderEngine.DEFAULT_DATA_PORT)
    }

    /**
     * LAN mode starts synchronously and only marks streaming when the engine starts. P2P mode
     * marks streaming first and leaves connection to the beacon loop and the peer callbacks.
     */
    fun startStreaming() {
        if (_uiState.value.selectedMode == TransmissionMode.LAN) {
            val ip = _uiState.value.lanTargetIp.trim()
            // A port that does not parse falls back to the default. That covers an empty string,
            // and also a value too large for Int, such as "99999999999", which toIntOrNull turns
            // into null.
            val port = _uiState.value.lanTargetPort.toIntOrNull() ?: LanSenderEngine.DEFAULT_DATA_PORT
            if (ip.isEmpty()) {
                log(message(R.string.bridge_message_029, severity = MessageSeverity.ERROR))
                return
            }

            // When start returns false, none of the streaming state below changes.
            if (lanEngine.start(ip, port)) {
                _uiState.update {
                    it.copy(
                        isStreaming = true,
                        isUdpActive = true,
                        statusMessage = if (it.isUsbConnected || usbDriver.isConnected) {
                            message(R.string.bridge_message_030, severity = MessageSeverity.INFO)
                        } else {
                            message(R.string.bridge_message_031, severity = MessageSeverity.INFO)
                        }
                    )
                }
                // Without USB only the transport runs. openUsbDevice starts forwarding later if
                // the device appears.
                if (_uiState.value.isUsbConnected || usbDriver.isConnected) {
                    startMocapUsbStreaming(TransmissionMode.LAN)
                }
                // Latency pings go to the chosen target, and the metrics loop starts even before
                // USB data flows.
                lanDiscovery.startPingLoop(ip)
                startMetricsUpdater()

                startForegroundService(TransmissionMode.LAN, "$ip:$port")
                log(message(R.string.bridge_message_032, ip, port, severity = MessageSeverity.INFO))
            }
        } else {
            // P2P mode: publish this sender's endpoints to the room and
            // refresh them until streaming stops.
            val roomCode = P2pRoomCode.normalize(_uiState.value.p2pRoomCode)
            // An invalid room code stops the start before any state changes.
            if (!P2pRoomCode.isValid(roomCode)) {
                log(message(R.string.bridge_message_033, severity = MessageSeverity.ERROR))
                return
            }

            // isStreaming must be true before the beacon launches, because both of its loops run
            // only while it stays true.
            _uiState.update {
                it.copy(
                    isStreaming = true,
                    statusMessage = message(R.string.bridge_message_034, severity = MessageSeverity.INFO)
                )
            }

            // Cancels a previous beacon so that two loops never publish at once.
            p2pBeaconJob?.cancel()
            p2pBeaconJob = viewModelScope.launch(Dispatchers.IO) {
                // Builds a fingerprint of the network from its link addresses and routes as sorted
                // strings, so the comparison ignores ordering. It returns null when there is no
                // network or no link properties.
                fun networkSignature(
                    network: Network?,
                    connectivity: ConnectivityManager,
                ): Pair<List<String>, List<String>>? {
                    if (network == null) return null
                    val properties = connectivity.getLinkProperties(network) ?: return null
                    return properties.linkAddresses.map(Any::toString).sorted() to
                        properties.routes.map(Any::toString).sorted()
                }

                try {
                    val connectivity = getApplication<Application>()
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Each pass makes a new session id, probes, publishes, then refreshes until
                    // the network changes or streaming ends.
                    while (isActive && _uiState.value.isStreaming) {
                        // Remember the active network; the refresh loop below
                        // restarts the pass when it changes.
                        val wifiNetwork = connectivity.activeNetwork
                        // Fresh session id and peer tracker for this pass.
                        p2pSessionId = UUID.randomUUID().toString().replace("-", "")
                        // Old observations belong to the previous session, so the tracker and the
                        // conflict flag reset under the lock.
                        synchronized(p2pPeerLock) {
                            p2pPeerTracker.clear()
                            p2pConflict = false
                        }
                        val startSignature = networkSignature(wifiNetwork, connectivity)
                        log(message(R.string.bridge_message_035, severity = MessageSeverity.INFO))
                        // The probe result supplies the public endpoint and NAT type, and its
                        // local port is published as localPort.
                        val probe = p2pHolePuncher.probePublicEndPoint()
                        if (probe.success) {
                            log(
                                message(
                                    R.string.bridge_stun_mapped,
                                    probe.publicAddress,
                                    probe.publicPort,
                                ),
                            )
                        } else {
                            log(message(R.string.bridge_stun_unavailable, severity = MessageSeverity.WARNING))
                        }
                        p2pSignaling.startListening(roomCode)

                        // IPv6 punch endpoint, if any.
                        val v6 = p2pHolePuncher.ensurePunchSocketV6()

                        // The public endpoint is published only when the probe succeeded and its
                        // serverUsed does not start with "HTTP-IP". Otherwise the public fields go
                        // out empty and zero.
                        val publishable = probe.success && !probe.serverUsed.startsWith("HTTP-IP")
                        // The session id is included only for random rooms, which is what the
                        // receiver-side tracker validates.
                        val signal = P2pSignalMessage(
                            role = "sender",
                            roomCode = roomCode,
                            publicIp = if (publishable) probe.publicAddress else "",
                            publicPort = if (publishable) probe.publicPort else 0,
                            localIp = LanDiscovery.getAllLocalIpAddresses(),
                            localPort = probe.localPort,
                            publicIpv6 = v6?.first ?: "",
                            ipv6Port = v6?.second ?: 0,
                            sessionId = if (P2pRoomCode.isRandom(roomCode)) p2pSessionId else "",
                            natType = probe.natType.name,
                        )
                        if (signal.publicIpv6.isNotEmpty()) {
                            log(
                                message(
                                    R.string.bridge_message_037,
                                    signal.publicIpv6,
                                    signal.ipv6Port,
                                    severity = MessageSeverity.SUCCESS,
                                ),
                            )
                        }
                        p2pSignaling.publishSignal(signal)
                        log(
                            message(R.string.bridge_message_038, roomCode, severity = MessageSeverity.INFO),
                        )

                        // Refresh the signal every 2.5 s; restart the pass
                        // when the network changes.
                        while (isActive && _uiState.value.isStreaming) {
                            // Republishes every 2.5 s. The loop exits early if the active network
                            // handle or its fingerprint changes, so an address change on the same
                            // network also starts a new pass.
                            delay(2_500L)
                            val now = connectivity.activeNetwork
                            if (now != wifiNetwork ||
                                networkSignature(now, connectivity) != startSignature
                            ) break
                            if (isActive && _uiState.value.isStreaming) {
                                p2pSignaling.publishSignal(signal)
                            }
                        }

                        // Still streaming after the inner loop means the network changed. In that
                        // case punching and signaling are dropped before the next pass. When
                        // streaming stopped instead, the outer loop ends.
                        if (isActive && _uiState.value.isStreaming) {
                            // Network changed: drop the current punch and
                            // signaling, then start a new pass.
                            p2pHolePuncher.stop()
                            p2pSignaling.stop()
                            _uiState.update {
                                it.copy(
                                    roundTripLatencyMs = -1.0,
                                    isUdpActive = false,
                                    statusMessage = message(R.string.bridge_message_034, severity = MessageSeverity.INFO),
                                )
                            }
                            // Waits one second before the next pass re-probes on the new network.
                            delay(1_000L)
                        }
                    }
                } catch (_: CancellationException) {
                    // Normal shutdown
                } catch (e: Exception) {
                    // Any failure other than cancellation ends the job and tears streaming down as
                    // a stop does (punching, signaling, USB reading, the service), then shows the error.
                    log(message(R.string.bridge_message_039, e.message, severity = MessageSeverity.ERROR))
                    // stopStreaming also cancels this job, which is the job running this code. The
                    // state update below then replaces stopStreaming's idle status with the error.
                    stopStreaming()
                    _uiState.update {
                        it.copy(
                            isStreaming = false,
                            statusMessage = message(R.string.bridge_message_040, e.message, severity = MessageSeverity.ERROR)
                        )
                    }
                }
            }
        }
    }

    /**
     * Logs and starts a punch toward every endpoint the peer published: public, local and IPv6.
     */
    private fun startP2pPunching(peerSignal: P2pSignalMessage) {
        log(
            message(
                R.string.bridge_message_041,
                peerSignal.publicIp, peerSignal.publicPort,
                peerSignal.localIp, peerSignal.localPort,
                severity = MessageSeverity.INFO,
            ),
        )
        p2pHolePuncher.startPunching(
            remotePublicIp = peerSignal.publicIp,
            remotePublicPort = peerSignal.publicPort,
            remoteLocalIp = peerSignal.localIp,
            remoteLocalPort = peerSignal.localPort,
            remoteIpv6 = peerSignal.publicIpv6,
            remoteIpv6Port = peerSignal.ipv6Port,
            localSession = if (P2pRoomCode.isRandom(_uiState.value.p2pRoomCode)) {
                // Session ids are exchanged only in random rooms. Fixed rooms pass empty strings
                // on both sides.
                p2pSessionId
            } else {
                ""
            },
            remoteSession = if (P2pRoomCode.isRandom(_uiState.value.p2pRoomCode)) {
                peerSignal.sessionId
            } else {
                ""
            },
        )
    }

    /**
     * The mode is captured when forwarding starts, so each buffer goes to the LAN engine or the
     * puncher chosen then. The metrics loop restarts with a fresh baseline.
     */
    private fun startMocapUsbStreaming(mode: TransmissionMode) {
        usbDriver.startReading { buffer, length ->
            if (mode == TransmissionMode.LAN) {
                lanEngine.sendPacket(buffer, length)
            } else {
                p2pHolePuncher.sendPacket(buffer, length)
            }
        }
        startMetricsUpdater()
    }

    /**
     * Once per second, turns the active transport's cumulative counters into packet and KiB rates.
     * The loop runs while streaming and stops on cancel.
     */
    private fun startMetricsUpdater() {
        metricsJob?.cancel()
        lastPacketsCount = 0
        lastBytesCount = 0
        lastMetricTime = System.currentTimeMillis()

        metricsJob = viewModelScope.launch(Dispatchers.Default) {
            while (isActive && _uiState.value.isStreaming) {
                delay(1000)
                val now = System.currentTimeMillis()
                // Elapsed wall-clock seconds since the last tick. The guard skips a tick whose
                // elapsed time is zero or negative.
                val deltaTimeSecs = (now - lastMetricTime) / 1000.0
                if (deltaTimeSecs > 0.0) {
                    val currentPackets = if (_uiState.value.selectedMode == TransmissionMode.LAN) {
                        lanEngine.totalPacketsSent.get()
                    } else {
                        p2pHolePuncher.totalPacketsSent.get()
                    }
                    val currentBytes = if (_uiState.value.selectedMode == TransmissionMode.LAN) {
                        lanEngine.totalBytesSent.get()
                    } else {
                        p2pHolePuncher.totalBytesSent.get()
                    }

                    // Rates come from counter deltas. For example, 1,200 new packets and 61,440
                    // new bytes over 1.0 s give 1,200 pps and 60 KiB/s.
                    val pps = (currentPackets - lastPacketsCount).toDouble() / deltaTimeSecs
                    val bps = (currentBytes - lastBytesCount).toDouble() / 1024.0 / deltaTimeSecs

                    lastPacketsCount = currentPackets
                    lastBytesCount = currentBytes
                    lastMetricTime = now

                    // Above 50 packets per second counts as activity and as a running stream. The
                    // UDP light stays on in LAN mode, and in P2P only while the punch is
                    // established.
                    _uiState.update { state ->
                        state.copy(
                            packetsPerSecond = pps,
                            bytesPerSecond = bps,
                            totalPackets = currentPackets,
                            isActivityDetected = pps > 50.0,
                            isStreamRunning = pps > 50.0 && state.isStreaming,
                            isUdpActive = state.isStreaming && (
                                state.selectedMode == TransmissionMode.LAN ||
                                p2pHolePuncher.isEstablished
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Cancels the jobs, then stops USB reading before the transports, so no buffer is handed to an
     * engine that is closing. After that it resets the rates and flags and stops the service.
     */
    fun stopStreaming() {
        metricsJob?.cancel()
        p2pBeaconJob?.cancel()
        cmdLedResetJob?.cancel()
        metricsJob = null
        p2pBeaconJob = null
        cmdLedResetJob = null

        usbDriver.stopReading()
        lanDiscovery.stopPingLoop()
        lanEngine.stop()
        p2pHolePuncher.stop()
        p2pSignaling.stop()

        _uiState.update {
            it.copy(
                isStreaming = false,
                packetsPerSecond = 0.0,
                bytesPerSecond = 0.0,
                roundTripLatencyMs = -1.0,
                statusMessage = if (it.isUsbConnected) message(R.string.bridge_message_042, severity = MessageSeverity.SUCCESS) else message(R.string.bridge_message_043, severity = MessageSeverity.INFO),
                isActivityDetected = false,
                isStreamRunning = false,
                isUdpActive = false,
                isCmdLedActive = false
            )
        }

        // Stop Foreground Service
        stopForegroundService()
        log(message(R.string.bridge_message_044, severity = MessageSeverity.INFO))
    }

    /**
     * Service start failures are only written to logcat. The stream itself keeps running.
     */
    private fun startForegroundService(mode: TransmissionMode, target: String) {
        try {
            val context = getApplication<Application>()
            val intent = Intent(context, TransmitterService::class.java)
                .putExtra(TransmitterService.EXTRA_MODE, mode.name).putExtra(TransmitterService.EXTRA_TARGET, target)
            context.startForegroundService(intent)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to start foreground service: ${e.message}")
        }
    }

    /**
     * Errors from stopping the service are ignored, so stopStreaming always finishes.
     */
    private fun stopForegroundService() {
        try {
            val context = getApplication<Application>()
            context.stopService(Intent(context, TransmitterService::class.java))
        } catch (e: Exception) {
        }
    }

    /**
     * Appends a timestamped entry to the UI log and writes the text to logcat.
     */
    private fun log(message: UiMessage) {
        val timeStr = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val enriched = UiLogEntry(timeStr, message)
        _uiState.update { currentState ->
            val logs = currentState.logs.toMutableList()
            // One old entry is dropped when the list is above 200 before the new one is added, so
            // the list holds at most 201 entries.
            if (logs.size > 200) {
                logs.removeAt(0)
            }
            logs.add(enriched)
            currentState.copy(logs = logs)
        }
        // Logcat text is the raw string when one is present. Otherwise the resource is resolved
        // through the context that LocaleHelper.apply returns, with null arguments replaced by
        // empty strings.
        val englishContext = LocaleHelper.apply(getApplication())
        val text = message.raw ?: englishContext.getString(
            message.resourceId,
            *message.arguments.map { it ?: "" }.toTypedArray(),
        )
        android.util.Log.i(TAG, text)
    }

    /**
     * The streams stop first, then discovery stops and the USB device closes, so nothing outlives
     * the view model.
     */
    override fun onCleared() {
        stopStreaming()
        lanDiscovery.stop()
        usbDriver.close()
        super.onCleared()
    }
}
