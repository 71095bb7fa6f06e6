/*
 * Fallback push provider that always claims support, then fails initialization by reporting an
 * error for its vendor to the callback.
 */
package cn.valrorio.common.services

import android.content.Context

internal class UnknownPushProvider : ReflectiveVendorPushProvider(
    PushVendor.UNKNOWN,
    emptyList(),
    emptyList()
) {
    override fun isSupported(context: Context): Boolean = true

    override fun initialize(context: Context, callback: VendorPushCallback) {
        callback.onError(vendor, "当前品牌未配置厂商推送")
    }
}
