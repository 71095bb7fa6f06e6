/*
 * Builds the invoice status and body from an untyped map.
 */
package cn.valrorio.common.models

// 用户发票信息
data class UserInvoice(
    var status: String = "",
    var body: String = ""
) {
    constructor(data: Any?) : this() {
        val map = data.asMap() ?: return
        
        status = map["status"].asString(this.status)
        // Body changes only when the key exists.
        if (map.containsKey("body")) {
            body =  map["body"].asString(this.body)
        }
    }
}
