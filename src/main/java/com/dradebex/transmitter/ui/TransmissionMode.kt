/*
 * Wireless transport choices held in MainUiState.selectedMode, which defaults to LAN.
 */
package com.dradebex.transmitter.ui

enum class TransmissionMode {
    LAN,
    P2P
}
