/*
 * Compose bodies for the main screen's cards; each is a stateless function of MainUiState and
 * reports user actions through the lambdas it receives. The USB card derives its headline, detail
 * line and buttons from the connection, legacy and permission flags. The connection fields switch
 * on the selected mode: LAN shows target IP and port inputs plus a tap-to-fill list of receivers,
 * and any other mode shows one room-code field. The start label and status card only read state,
 * so every visible change must arrive as a new uiState.
 */
package com.dradebex.transmitter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dradebex.transmitter.R
import com.dradebex.transmitter.core.displayText
import com.dradebex.transmitter.ui.theme.AccentCyan
import com.dradebex.transmitter.ui.theme.AccentGreen
import com.dradebex.transmitter.ui.theme.AccentYellow
import com.dradebex.transmitter.ui.theme.CardBorder
import com.dradebex.transmitter.ui.theme.InputBg
import com.dradebex.transmitter.ui.theme.TextMuted
import com.dradebex.transmitter.ui.theme.TextPrimary
import com.dradebex.transmitter.ui.theme.TextSecondary

/** USB 卡片：连接状态、设备名，以及授权与重新扫描按钮 */
@Composable
fun UsbCardContent(
    uiState: MainUiState,
    onRequestUsbPermission: () -> Unit,
    onScanUsb: () -> Unit
) {
    // The legacy check must come first, because a legacy device also has isUsbConnected set and
    // would otherwise get the plain connected text.
    val stateText = when {
        uiState.isUsbConnected && uiState.isLegacyCdc -> stringResource(R.string.hw_connected_legacy)
        uiState.isUsbConnected -> stringResource(R.string.hw_connected)
        else -> stringResource(R.string.hw_disconnected)
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            stateText,
            color = if (uiState.isUsbConnected) AccentGreen else AccentYellow,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            uiState.usbStatusMessage.displayText(),
            color = TextPrimary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
        // A connected device always describes itself (legacy model or handshake ready). The
        // permission hint appears only when disconnected, and the disconnected-with-permission
        // case yields an empty string that the next check hides.
        val detail = when {
            uiState.isUsbConnected && uiState.isLegacyCdc -> stringResource(R.string.hw_legacy_model)
            uiState.isUsbConnected -> stringResource(R.string.hw_handshake_ready)
            !uiState.hasUsbPermission -> stringResource(R.string.hw_no_permission)
            else -> ""
        }
        if (detail.isNotEmpty()) {
            Text(detail, color = TextSecondary, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The grant button appears only while permission is missing; rescan is offered in
            // every state.
            if (!uiState.hasUsbPermission) {
                OutlinedButton(onClick = onRequestUsbPermission) {
                    Text(stringResource(R.string.btn_grant), color = AccentGreen, fontSize = 12.sp)
                }
            }
            OutlinedButton(onClick = onScanUsb) {
                Text(stringResource(R.string.btn_rescan), color = AccentCyan, fontSize = 12.sp)
            }
        }
    }
}

/** 模式参数：LAN 目标 IP / 端口与已发现的接收端，或 P2P 房间号 */
@Composable
fun ConnectionFieldsContent(
    uiState: MainUiState,
    onRoomCodeChanged: (String) -> Unit,
    onLanIpChanged: (String) -> Unit,
    onLanPortChanged: (String) -> Unit
) {
    // One colour set is shared by every field below, so the IP, port and room-code inputs look the
    // same in both modes.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextPrimary,
        unfocusedTextColor = TextPrimary,
        focusedContainerColor = InputBg,
        unfocusedContainerColor = InputBg,
        focusedBorderColor = AccentCyan,
        unfocusedBorderColor = CardBorder,
        focusedLabelColor = AccentCyan,
        unfocusedLabelColor = TextSecondary,
        focusedPlaceholderColor = TextMuted,
        unfocusedPlaceholderColor = TextMuted
    )
    Column(modifier = Modifier.fillMaxWidth()) {
        // Every mode other than LAN falls through to the room-code field in the else branch.
        if (uiState.selectedMode == TransmissionMode.LAN) {
            // Weights of 2 and 1 give the IP field two thirds of the row and the port field one
            // third.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = uiState.lanTargetIp,
                    onValueChange = onLanIpChanged,
                    label = { Text(stringResource(R.string.lan_target_ip_label)) },
                    placeholder = { Text(stringResource(R.string.lan_target_ip_hint)) },
                    singleLine = true,
                    colors = fieldColors,
                    modifier = Modifier.weight(2f)
                )
                // The port is held as a String. The number keyboard is only a hint, so any
                // filtering of typed characters is left to onLanPortChanged.
                OutlinedTextField(
                    value = uiState.lanTargetPort,
                    onValueChange = onLanPortChanged,
                    label = { Text(stringResource(R.string.lan_target_port_label)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = fieldColors,
                    modifier = Modifier.weight(1f)
                )
            }
            // Receivers answer discovery with a hello; the sender beacons heard on the same port
            // are not targets.
            val receivers = uiState.discoveredReceivers.filter { !it.isSender }
            // When no receiver has been heard, both the title and the list are left out.
            if (receivers.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.lan_discovered_title), color = AccentCyan, fontSize = 12.sp)
                // Tapping a row calls the same callbacks as typing, so the node's IP and its port
                // as a decimal string go through the usual input handling; for example, a node on
                // port 19950 sends "19950".
                receivers.forEach { node ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onLanIpChanged(node.ipAddress)
                                onLanPortChanged(node.port.toString())
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the node text take the free width, leaving the tap hint
                        // at its natural size at the end of the row.
                        Text(
                            stringResource(R.string.discovered_node, node.hostName, node.ipAddress, node.port),
                            color = TextPrimary,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.tap_to_fill), color = TextMuted, fontSize = 11.sp)
                    }
                }
            }
        } else {
            // Each keystroke goes to onRoomCodeChanged unchanged; the field shows whatever
            // uiState.p2pRoomCode comes back as.
            OutlinedTextField(
                value = uiState.p2pRoomCode,
                onValueChange = onRoomCodeChanged,
                label = { Text(stringResource(R.string.p2p_room_code_label)) },
                placeholder = { Text(stringResource(R.string.p2p_room_code_hint)) },
                singleLine = true,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/** 开始 / 停止按钮的文字 */
@Composable
fun StartButtonContent(uiState: MainUiState) {
    // The label follows isStreaming, so the same button reads stop while streaming and start
    // otherwise.
    Text(
        stringResource(if (uiState.isStreaming) R.string.btn_stop else R.string.btn_start),
        color = Color.Black,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}

/** 状态卡片：当前状态与累计发送包数 */
@Composable
fun CardBodyContent(uiState: MainUiState) {
    // The status goes through displayText, so a raw message shows verbatim and a resource message
    // is looked up with its arguments.
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        Text(
            uiState.statusMessage.displayText(),
            color = TextPrimary,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(4.dp))
        // The packet count appears as a plain number after a fixed PKT label, with no localisation
        // or digit grouping.
        Text(
            "PKT ${uiState.totalPackets}",
            color = TextSecondary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
