/*
 * Builds the app's single Compose screen and wires it to the view model. MainActivity collects the
 * view model's state, hands each snapshot to MainScreen and passes every user action back up as a
 * callback, so the screen only reads state and never changes it itself. MainScreen stacks, in
 * scrolling order: the header with a status badge, the language picker, the USB card, the LAN/P2P
 * tabs, the connection fields, the start/stop button, the LED bar, three live metrics, a detail
 * card and the log. The only local UI state is the dropdown's open flag in LanguageSelector. A
 * language pick saves the code first and then recreates the activity, so the new instance's
 * context is built with the new locale.
 */
package com.dradebex.transmitter.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModelProvider
import com.dradebex.transmitter.core.LocaleHelper
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dradebex.transmitter.R
import com.dradebex.transmitter.ui.components.HardwareLedBar
import com.dradebex.transmitter.ui.components.LogViewCard
import com.dradebex.transmitter.ui.components.MetricCard
import com.dradebex.transmitter.ui.components.NeonCard
import com.dradebex.transmitter.ui.components.StatusBadge
import com.dradebex.transmitter.ui.theme.AccentCyan
import com.dradebex.transmitter.ui.theme.AccentGreen
import com.dradebex.transmitter.ui.theme.AccentRed
import com.dradebex.transmitter.ui.theme.AccentYellow
import com.dradebex.transmitter.ui.theme.BgDark
import com.dradebex.transmitter.ui.theme.CardBorder
import com.dradebex.transmitter.ui.theme.CardDark
import com.dradebex.transmitter.ui.theme.TextMuted
import com.dradebex.transmitter.ui.theme.TextSecondary

import java.util.Locale

/**
 * The only screen. Its context carries the saved language; a pick saves it and recreates the activity,
 * while the view model and a running stream stay.
 */
class MainActivity : ComponentActivity() {
    /**
     * attachBaseContext runs before onCreate and before any resource lookup, so wrapping the
     * context here makes every stringResource call below resolve in the saved language; wrapping
     * it later would leave the first frame in the system locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.apply(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched once, outside setContent, so all the method references below are bound to this
        // one instance; ViewModelProvider keyed to this activity gives the same instance back
        // after recreate().
        val viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        setContent {
            // collectAsState subscribes for as long as the composition lives; every new state
            // value recomposes MainScreen with the fresh snapshot.
            val uiState by viewModel.uiState.collectAsState()
            // The language callback saves the code before calling recreate(), and that order
            // matters: the recreated activity's attachBaseContext reads the saved choice, so
            // swapping the two calls would rebuild the screen in the old language.
            MainScreen(
                uiState = uiState,
                onModeSelected = viewModel::setTransmissionMode,
                onLanIpChanged = viewModel::setLanTargetIp,
                onLanPortChanged = viewModel::setLanTargetPort,
                onRoomCodeChanged = viewModel::setP2pRoomCode,
                onRequestUsbPermission = viewModel::requestUsbPermission,
                onScanUsb = viewModel::scanUsbDevice,
                onStartStreaming = viewModel::startStreaming,
                onStopStreaming = viewModel::stopStreaming,
                onLanguageSelected = { code ->
                    viewModel.setLanguage(code)
                    recreate()
                }
            )
        }
    }
}

/**
 * 主界面。
 *
 * 包含：
 *  - 顶部品牌 Header + 副标题
 *  - 语言切换
 *  - 发送模式切换（LAN / USB）及各模式参数
 *  - 开始/停止发送按钮
 *  - 实时数据：帧率 / 带宽 / 延迟
 *  - 终端风日志
 */
@Composable
fun MainScreen(
    uiState: MainUiState,
    onModeSelected: (TransmissionMode) -> Unit,
    onLanIpChanged: (String) -> Unit,
    onLanPortChanged: (String) -> Unit,
    onRoomCodeChanged: (String) -> Unit,
    onRequestUsbPermission: () -> Unit,
    onScanUsb: () -> Unit,
    onStartStreaming: () -> Unit,
    onStopStreaming: () -> Unit,
    onLanguageSelected: (String) -> Unit
) {
    // The Scaffold's insets are applied first and the 16dp side margin second, both outside
    // verticalScroll, so the margins stay fixed while the content scrolls inside them.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = BgDark
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Header ──
            Spacer(Modifier.height(16.dp))
            // SpaceBetween pushes the logo and title group to the left edge and the status badge
            // to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // App 图标（res/drawable/ic_launcher）
                    Image(
                        painter = painterResource(id = R.drawable.ic_launcher),
                        contentDescription = stringResource(R.string.app_name),
                        modifier = Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(8.dp))
                    )
                    // Gap between the logo and the text column.
                    Spacer(Modifier.width(10.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The brand name is a literal rather than a string resource, so it
                            // reads the same in every language.
                            Text(
                                text = "DRADEBEX BRIDGE",
                                color = AccentCyan,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 0.5.sp
                            )
                            Spacer(Modifier.width(6.dp))
                            // Version tag shown beside the brand name in the same monospace style.
                            Text(
                                text = "v1.0.21",
                                color = AccentGreen,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                        // The subtitle comes from resources, so it follows the locale applied in
                        // attachBaseContext.
                        Text(
                            text = stringResource(id = R.string.app_subtitle),
                            color = TextSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
                // The same isStreaming flag picks both the badge text and, passed alongside the
                // green and yellow accents, the badge's look, so the text and its state cannot
                // disagree.
                val badgeTxt = if (uiState.isStreaming)
                    stringResource(id = R.string.status_streaming)
                else
                    stringResource(id = R.string.status_standby)
                // Both accent colours are handed over unconditionally; the flag decides how
                // StatusBadge uses them.
                StatusBadge(badgeTxt, uiState.isStreaming, AccentGreen, AccentYellow)
            }
            // 语言切换（Header 下方右对齐）
            LanguageSelector(uiState.selectedLanguageCode, onLanguageSelected)
            Spacer(Modifier.height(16.dp))

            // ── USB 区 ──
            NeonCard(
                borderColor = if (uiState.isUsbConnected) AccentGreen else CardBorder,
                content = {
                    UsbCardContent(
                        uiState = uiState,
                        onRequestUsbPermission = onRequestUsbPermission,
                        onScanUsb = onScanUsb
                    )
                }
            )

            Spacer(Modifier.height(14.dp))

            // ── Tab 切换 ──
            val tabIndex = if (uiState.selectedMode == TransmissionMode.LAN) 0 else 1
            // Any mode other than LAN maps to tab 1, so P2P selects the second tab. The indicator
            // indexes tabPositions with the same value, which stays within the two tabs declared
            // below. The indicator colour tracks the USB connection rather than the selected mode,
            // and clicking a tab only reports the mode upward, so the highlight moves only after
            // the new state arrives.
            TabRow(
                selectedTabIndex = tabIndex,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)),
                containerColor = CardDark,
                contentColor = AccentGreen,
                indicator = { tabPositions ->
                    TabRowDefaults.SecondaryIndicator(
                        modifier = Modifier.tabIndicatorOffset(tabPositions[tabIndex]),
                        color = if (uiState.isUsbConnected) AccentGreen else AccentCyan,
                        height = 2.dp
                    )
                },
                tabs = {
                    Tab(
                        selected = tabIndex == 0,
                        onClick = { onModeSelected(TransmissionMode.LAN) },
                        text = {
                            Text(
                                stringResource(id = R.string.mode_lan),
                                fontSize = 13.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.SemiBold,
                                color = if (tabIndex == 0) Color.White else TextSecondary
                            )
                        }
                    )
                    Tab(
                        selected = tabIndex == 1,
                        onClick = { onModeSelected(TransmissionMode.P2P) },
                        text = {
                            Text(
                                stringResource(id = R.string.mode_p2p),
                                fontSize = 13.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.SemiBold,
                                color = if (tabIndex == 1) Color.White else TextSecondary
                            )
                        }
                    )
                }
            )

            // The connection card below takes three (String) -> Unit callbacks by position, in the
            // order room code, LAN IP, LAN port; swapping two of them would still compile but
            // would route input to the wrong setter.
            Spacer(Modifier.height(14.dp))

            // ── 模式参数 ──
            NeonCard(
                content = {
                    ConnectionFieldsContent(
                        uiState,
                        onRoomCodeChanged,
                        onLanIpChanged,
                        onLanPortChanged
                    )
                }
            )

            // One button both starts and stops the stream. Its onClick checks isStreaming from the
            // snapshot it was composed with, and the container turns red while streaming and green
            // otherwise.
            Spacer(Modifier.height(14.dp))

            // ── 开始 / 停止发送 ──
            Button(
                onClick = { if (uiState.isStreaming) onStopStreaming() else onStartStreaming() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (uiState.isStreaming) AccentRed else AccentGreen
                )
            ) {
                // The button label is derived from the same state snapshot.
                StartButtonContent(uiState)
            }

            // The four LED flags are passed by position, so their order must match
            // HardwareLedBar's parameter order.
            Spacer(Modifier.height(14.dp))

            // ── 硬件指示灯 ──
            HardwareLedBar(
                uiState.isActivityDetected,
                uiState.isUdpActive,
                uiState.isCmdLedActive,
                uiState.isStreamRunning
            )

            Spacer(Modifier.height(14.dp))

            // ── 实时数据 ──
            val latDisp = uiState.roundTripLatencyMs
            // A negative latency means nothing has been measured yet and is shown muted. Otherwise
            // the bands are: 12.0 gives green, 45.0 gives yellow, and 80.0 gives red because 80 <
            // 80 is false.
            val latColor = when {
                latDisp < 0 -> TextMuted
                latDisp < 30 -> AccentGreen
                latDisp < 80 -> AccentYellow
                else -> AccentRed
            }
            // Traced: -1.0 gives "--", 0.4 gives "< 1.0", and 45.27 gives "45.3". This format call
            // passes no Locale, so the decimal separator follows the default locale; under a comma
            // locale the result would read "45,3".
            val latValStr = when {
                latDisp < 0 -> "--"
                latDisp < 1 -> "< 1.0"
                else -> String.format("%.1f", latDisp)
            }

            // Each card has weight(1f), so the three split the row width equally after the two 8dp
            // gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // %.0f rounds to a whole number, so 29.6 shows as "30"; like the latency, it uses
                // the default locale.
                MetricCard(
                    title = stringResource(id = R.string.stat_fps),
                    value = String.format("%.0f", uiState.packetsPerSecond),
                    subtitle = "FPS",
                    valueColor = AccentGreen,
                    modifier = Modifier.weight(1f)
                )
                // formatThroughputKbps pins Locale.US and floors small values: 0.04 or any
                // negative value gives "0.0", and 123.456 gives "123.5".
                MetricCard(
                    title = stringResource(id = R.string.stat_throughput),
                    value = formatThroughputKbps(uiState.bytesPerSecond),
                    subtitle = "KB/s",
                    valueColor = AccentCyan,
                    modifier = Modifier.weight(1f)
                )
                // Both the value and its colour come from the latency bands computed above.
                MetricCard(
                    title = stringResource(id = R.string.stat_latency),
                    value = latValStr,
                    subtitle = "ms",
                    valueColor = latColor,
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(Modifier.height(14.dp))

            // A full-width card whose body is built from the same state snapshot.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(
                    containerColor = CardDark
                )
            ) {
                CardBodyContent(uiState)
            }

            // The log panel's title and empty-state text are resolved here, so they follow the
            // current locale.
            Spacer(Modifier.height(14.dp))

            // ── 日志面板 ──
            LogViewCard(
                uiState.logs,
                title = stringResource(id = R.string.log_title),
                emptyText = stringResource(id = R.string.log_empty)
            )

            // The bottom spacer keeps the log card clear of the screen edge when scrolled to the
            // end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 吞吐量（KB/s）格式化：小于 0.05 时显示 0.0，否则保留一位小数 */
private fun formatThroughputKbps(kbps: Double): String =
    if (kbps < 0.05) "0.0" else String.format(Locale.US, "%.1f", kbps)

// ═══════════════════════════════════════════════════════════
//  通用组件
// ═══════════════════════════════════════════════════════════

/** 根据语言代码返回语言选项的固定本地名称（各语言始终显示自己的原生语言名，不随当前界面语言变化） */
private fun languageOptionName(code: String): String = when (code) {
    "en" -> "English"
    "zh-CN" -> "简体中文"
    "zh-TW" -> "繁體中文"
    "ja" -> "日本語"
    "es" -> "Español"
    "fr" -> "Français"
    "de" -> "Deutsch"
    "ko" -> "한국어"
    "ru" -> "Русский"
    "pt" -> "Português"
    "it" -> "Italiano"
    "ar" -> "العربية"
    else -> ""
}

/** 语言下拉菜单 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageSelector(current: String, onSelected: (String) -> Unit) {
    // A plain remember is enough here: the flag is lost on recreate(), but a pick recreates the
    // activity anyway and the menu should then start closed.
    var expanded by remember { mutableStateOf(false) }
    // The "auto" option uses a translated label, while every other option uses its fixed native
    // name from languageOptionName, which covers each code listed below.
    val autoLabel = stringResource(R.string.lang_auto)
    val langLabel = stringResource(R.string.lang_label)
    // The list is rebuilt on each recomposition. Its order is the menu order, with "auto" always
    // first.
    val options = listOf(
        "auto" to autoLabel,
        "en" to languageOptionName("en"),
        "zh-CN" to languageOptionName("zh-CN"),
        "zh-TW" to languageOptionName("zh-TW"),
        "ja" to languageOptionName("ja"),
        "es" to languageOptionName("es"),
        "fr" to languageOptionName("fr"),
        "de" to languageOptionName("de"),
        "ko" to languageOptionName("ko"),
        "ru" to languageOptionName("ru"),
        "pt" to languageOptionName("pt"),
        "it" to languageOptionName("it"),
        "ar" to languageOptionName("ar")
    )
    // A current code that is not in the list falls back to the "auto" label, so an unrecognised
    // saved value still shows a sensible button text.
    val currentLabel = options.firstOrNull { it.first == current }?.second ?: autoLabel
    // CenterEnd right-aligns the compact button under the header.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // onExpandedChange lets the box itself toggle the menu open and closed, while the button's
        // onClick only ever opens it.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = it }
        ) {
            // menuAnchor ties the dropdown's position and width to this button.
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier
                    .menuAnchor()
                    .height(34.dp)
            ) {
                // Reads as the translated prefix, a colon, then the current option's label.
                Text("$langLabel: $currentLabel", fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(4.dp))
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White
                )
            }
            // Tapping outside the menu or pressing back closes it without selecting anything.
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // The active code is tinted green. A click reports the code first and then closes
                // the menu; nothing compares the code against current, so picking the
                // already-active language still fires onSelected, which in MainActivity saves it
                // again and recreates the activity.
                options.forEach { (code, label) ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                label,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                color = if (code == current) AccentGreen else Color.White
                            )
                        },
                        onClick = {
                            onSelected(code)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}
