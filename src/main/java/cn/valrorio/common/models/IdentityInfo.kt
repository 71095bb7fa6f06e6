/*
 * Identity fields that can be filled from a map-like value, keeping their defaults when asMap
 * gives null.
 */
package cn.valrorio.common.models

data class IdentityInfo(
    var name: String = "",
    var idcard: String = "",
    var endTime: String = "",
    var signature: String = ""
) {
    constructor(data: Any?) : this() {
        val m = asMap(data) ?: return
        name = asString(m["name"], name)
        idcard = asString(m["idcard"], idcard)
        endTime = asString(m["endTime"], endTime)
        // Unlike the other three fields, signature is only assigned when the key is present, so a
        // missing key never reaches asString.
        if (m.containsKey("signature")) {
            signature = asString(m["signature"], signature)
        }
    }
}
