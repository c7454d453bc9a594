package com.dradebex.transmitter.ui.theme

import androidx.compose.ui.graphics.Color

// The app's colours; res/values/colors.xml holds the same values for the ones R names.
val AccentCyan = Color(0xFF22D3EE)
val AccentGreen = Color(0xFF34D399)
val AccentRed = Color(0xFFF87171)
val AccentYellow = Color(0xFFFBBF24)
val BgDark = Color(0xFF0B0E14)
val CardDark = Color(0xFF151A24)
val CardBorder = Color(0xFF2A3242)
val InputBg = Color(0xFF10141C)
val TextPrimary = Color(0xFFE6EAF2)
val TextSecondary = Color(0xFF9AA3B5)
val TextMuted = Color(0xFF6B7385)
