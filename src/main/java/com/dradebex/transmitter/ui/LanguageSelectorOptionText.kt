/*
 * Renders one language option's name, coloring it green or in primary text by comparing its code
 * with the active code.
 */
package com.dradebex.transmitter.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dradebex.transmitter.ui.theme.AccentGreen
import com.dradebex.transmitter.ui.theme.TextPrimary

/**
 * The match uses exact string equality of the codes.
 */
@Composable
internal fun LanguageSelectorOptionText(
    code: String,
    current: String,
    name: String,
) {
    // The currently active language is highlighted.
    Text(
        name,
        fontSize = 13.sp,
        color = if (code == current) AccentGreen else TextPrimary,
    )
}
