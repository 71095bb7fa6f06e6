/*
 * Receives each vendor's push token, incoming messages and errors, tagged with the sending
 * PushVendor.
 */
package cn.valrorio.common.services

interface VendorPushCallback {
    fun onToken(vendor: PushVendor, token: String)
    fun onMessage(vendor: PushVendor, title: String, content: String, data: String)
    fun onError(vendor: PushVendor, message: String)
}
