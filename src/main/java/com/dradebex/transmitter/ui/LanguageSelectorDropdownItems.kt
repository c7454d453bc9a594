/*
 * Builds one dropdown entry per code and name pair in list order, hands label drawing to
 * LanguageSelectorOptionText and reports a choice by its code.
 */
package com.dradebex.transmitter.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The caller owns expanded, and every click clears it before onSelected can run, so the menu
 * closes even when the callback is skipped.
 */
@Composable
internal fun ColumnScope.LanguageSelectorDropdownItems(
    options: List<Pair<String, String>>,
    current: String,
    onSelected: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    options.forEach { (code, name) ->
        DropdownMenuItem(
            text = {
                LanguageSelectorOptionText(
                    code = code,
                    current = current,
                    name = name,
                )
            },
            onClick = {
                expanded.value = false
                // Picking the already active language only closes the menu.
                if (code != current) onSelected(code)
            },
        )
    }
}
