/*
 * Reusable Compose pieces for a dark dashboard: bordered cards, status dots, metric tiles, LED
 * indicators and a scrolling log panel. Each one takes its values and booleans from the caller and
 * picks its colours from the theme palette. It writes nothing back. The only state it holds is the
 * LED's infinite alpha transition and the log list's scroll position. HardwareLedBar lays out four
 * HardwareLedIndicator instances in equal-width slots. LogViewCard colours each log entry by its
 * message severity.
 */
package com.dradebex.transmitter.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.transmitter.core.MessageSeverity
import com.dradebex.transmitter.core.UiLogEntry
import com.dradebex.transmitter.core.displayText
import com.dradebex.transmitter.ui.theme.AccentCyan
import com.dradebex.transmitter.ui.theme.AccentGreen
import com.dradebex.transmitter.ui.theme.AccentRed
import com.dradebex.transmitter.ui.theme.AccentYellow
import com.dradebex.transmitter.ui.theme.CardBorder
import com.dradebex.transmitter.ui.theme.CardDark
import com.dradebex.transmitter.ui.theme.InputBg
import com.dradebex.transmitter.ui.theme.TextMuted
import com.dradebex.transmitter.ui.theme.TextPrimary
import com.dradebex.transmitter.ui.theme.TextSecondary

/**
 * Generic full-width card container that draws rounded dark chrome around whatever composable
 * content the caller passes in.
 */
@Composable
fun NeonCard(
    modifier: Modifier = Modifier,
    borderColor: Color = CardBorder,
    content: @Composable () -> Unit
) {
    // The caller's modifier comes first, so padding set by the caller sits outside the card. Clip
    // runs before background so the fill follows the 16dp corners, and the border is drawn before
    // the inner 16dp padding so content is inset from it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(CardDark)
            .border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        content()
    }
}

/**
 * Coloured dot plus label, where the single active flag switches both the dot colour and the text
 * colour.
 */
@Composable
fun StatusBadge(
    text: String,
    active: Boolean,
    activeColor: Color = AccentGreen,
    inactiveColor: Color = AccentRed
) {
    val color = if (active) activeColor else inactiveColor
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // 状态指示小圆点
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(color)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = text,
            color = if (active) TextPrimary else TextSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Small centred tile showing a title above a large monospace value, with an optional muted
 * subtitle beside the value.
 */
@Composable
fun MetricCard(
    title: String,
    value: String,
    subtitle: String = "",
    valueColor: Color = AccentGreen,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(InputBg)
            .border(1.dp, CardBorder, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal
        )
        Spacer(modifier = Modifier.height(4.dp))
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text = value,
                color = valueColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // An empty subtitle omits both the spacer and the text, so the value sits centred on
            // its own.
            if (subtitle.isNotEmpty()) {
                Spacer(modifier = Modifier.width(4.dp))
                // The row aligns children to the bottom, so this 2dp bottom padding lifts the
                // smaller subtitle slightly above the value's lower edge.
                Text(
                    text = subtitle,
                    color = TextMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 2.dp)
                )
            }
        }
    }
}

/**
 * One LED chip with a dot and a label; the dot either blinks, shows solid, or shows dimmed.
 */
@Composable
fun HardwareLedIndicator(
    label: String,
    active: Boolean,
    activeColor: Color = AccentGreen,
    inactiveColor: Color = Color(0xFF232838),
    modifier: Modifier = Modifier,
    blink: Boolean = false
) {
    // The transition is created on every composition whatever the flags say; its value is only
    // read when active and blink are both true.
    val infinite = rememberInfiniteTransition(label = "LedBlink")
    // Alpha ramps from 0.25 to 1.0 in 220ms and then reverses, so one full blink cycle lasts
    // 440ms.
    val blinkAlpha by infinite.animateFloat(
        initialValue = 0.25f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(220, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "LedAlpha"
    )

    // For example, active=true with blink=false gives 1f, and active=false gives 0.35f even when
    // blink is true.
    val alpha = when {
        active && blink -> blinkAlpha
        active -> 1f
        else -> 0.35f
    }

    // The dimming alpha is applied to this colour, so an inactive LED shows inactiveColor at 35%
    // opacity.
    val chipColor = if (active) activeColor else inactiveColor

    // When active, the chip border is the active colour at 30% alpha; otherwise it uses the
    // standard card border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF131722))
            .border(1.dp, if (active) activeColor.copy(alpha = 0.3f) else CardBorder, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The dot's fill carries the computed alpha, while its 1dp ring stays at full opacity.
        Box(
            modifier = Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(chipColor.copy(alpha = alpha))
                .border(1.dp, if (active) activeColor else Color(0xFF3F4659), CircleShape)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = label,
            color = if (active) TextPrimary else TextMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Row of four fixed status LEDs; the caller supplies one boolean per LED.
 */
@Composable
fun HardwareLedBar(
    usbActive: Boolean,
    netActive: Boolean,
    cmdActive: Boolean,
    linkActive: Boolean,
    modifier: Modifier = Modifier
) {
    // Each indicator gets weight 1f and spacedBy adds 6dp between them, so the four chips split
    // the remaining width equally.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(InputBg)
            .border(1.dp, CardBorder, RoundedCornerShape(12.dp))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The USB and NET LEDs blink exactly when they are active, whereas CMD and LINK below pass
        // blink=false and show solid.
        HardwareLedIndicator(
            label = "USB RX",
            active = usbActive,
            activeColor = AccentGreen,
            modifier = Modifier.weight(1f),
            blink = usbActive
        )
        HardwareLedIndicator(
            label = "NET TX",
            active = netActive,
            activeColor = AccentYellow,
            modifier = Modifier.weight(1f),
            blink = netActive
        )
        // The CMD label string is used exactly as written.
        HardwareLedIndicator(
            label = "CMD \u2b80",
            active = cmdActive,
            activeColor = AccentCyan,
            modifier = Modifier.weight(1f),
            blink = false
        )
        HardwareLedIndicator(
            label = "LINK 🔗",
            active = linkActive,
            activeColor = AccentGreen,
            modifier = Modifier.weight(1f),
            blink = false
        )
    }
}

/**
 * Fixed-height terminal-style panel listing log entries oldest first, with a placeholder line when
 * the list is empty.
 */
@Composable
fun LogViewCard(
    logs: List<UiLogEntry>,
    modifier: Modifier = Modifier,
    title: String,
    emptyText: String
) {
    // The scroll state is remembered across recompositions, so the view keeps its position unless
    // the effect below moves it.
    val terminalState = rememberLazyListState()
    // 自动滚到底部
    LaunchedEffect(logs.size) {
        // The effect is keyed on the list size only. Swapping in a different list of the same
        // length does not scroll, and an empty list skips the call because index -1 is invalid.
        if (logs.isNotEmpty()) {
            // With 5 entries this animates to index 4, keeping the newest line in view.
            terminalState.animateScrollToItem(logs.size - 1)
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(InputBg)
            .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = AccentCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(8.dp))

        // The 130dp height bounds the list, so longer logs scroll inside the card instead of
        // growing it.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp),
            state = terminalState
        ) {
            // An empty list renders a single emptyText item, which also keeps the LazyColumn from
            // collapsing to nothing.
            if (logs.isEmpty()) {
                item {
                    Text(
                        text = emptyText,
                        color = TextMuted,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            } else {
                // The severity when has no else branch, so a new MessageSeverity value would need
                // a colour added here before it compiles.
                items(logs) { log ->
                    // 颜色代码映射
                    val textColor = when (log.message.severity) {
                        MessageSeverity.SUCCESS -> AccentGreen
                        MessageSeverity.ERROR -> AccentRed
                        MessageSeverity.WARNING -> AccentYellow
                        MessageSeverity.INFO -> TextSecondary
                    }
                    // Each line is the bracketed timestamp followed by the message's displayText,
                    // for example "[ts] text".
                    Text(
                        text = "[${log.timestamp}] ${log.message.displayText()}",
                        color = textColor,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }
}
