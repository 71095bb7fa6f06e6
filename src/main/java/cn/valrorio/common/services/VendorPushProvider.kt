/*
 * Exposes a push vendor's device support check and its initialization, which reports through a
 * callback.
 */
package cn.valrorio.common.services

import android.content.Context

interface VendorPushProvider {
    val vendor: PushVendor
    
    fun isSupported(context: Context): Boolean
    
    fun initialize(context: Context, callback: VendorPushCallback)
}
