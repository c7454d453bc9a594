/*
 * Broadcast receiver that drops every USB broadcast except those for one vendor and product id,
 * then forwards attach, detach and permission results to callbacks held in its companion. Whoever
 * assigns those callbacks gets events from any receiver instance.
 */
package com.dradebex.transmitter.core.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Hands the dongle's attach and detach broadcasts and the app's own permission result to the
 * callbacks that MainViewModel sets.
 */
class UsbReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_USB_PERMISSION = "com.dradebex.transmitter.USB_PERMISSION"

        /**
         * These are static and nullable, so matching events are silently dropped until a callback
         * is assigned.
         */
        var onDeviceAttached: ((UsbDevice) -> Unit)? = null
        var onDeviceDetached: (() -> Unit)? = null
        var onPermissionResult: ((UsbDevice, Boolean) -> Unit)? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
        if (device.vendorId != DradebexUsbDriver.VENDOR_ID || device.productId != DradebexUsbDriver.PRODUCT_ID) return
        when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> onDeviceAttached?.invoke(device)
            UsbManager.ACTION_USB_DEVICE_DETACHED -> onDeviceDetached?.invoke()
            // A missing grant extra counts as denied.
            ACTION_USB_PERMISSION -> onPermissionResult?.invoke(
                device,
                intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            )
        }
    }
}
