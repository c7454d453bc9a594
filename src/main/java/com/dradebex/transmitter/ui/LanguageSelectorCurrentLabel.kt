/*
 * Draws the current-language line inside a Row: a small cyan language icon, a fixed gap, then a
 * secondary-colored caption formatted from a string resource with both the label and the current
 * language name.
 */
package com.dradebex.transmitter.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dradebex.transmitter.R
import com.dradebex.transmitter.ui.theme.AccentCyan
import com.dradebex.transmitter.ui.theme.TextSecondary

@Composable
internal fun RowScope.LanguageSelectorCurrentLabel(
    label: String,
    currentName: String,
) {
    // The icon is decorative, so it has no content description and only the caption is read aloud.
    Icon(
        Icons.Filled.Language,
        contentDescription = null,
        tint = AccentCyan,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    // Argument order matters: label is passed as the first format argument and currentName as the
    // second.
    Text(
        stringResource(R.string.language_current, label, currentName),
        fontSize = 12.sp,
        color = TextSecondary,
    )
}
