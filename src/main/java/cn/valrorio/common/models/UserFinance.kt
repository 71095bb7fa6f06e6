/*
 * Builds the finance status from an untyped map; non-map input keeps defaults.
 */
package cn.valrorio.common.models

// 用户财务信息
data class UserFinance(
    var status: String = ""
) {
    constructor(data: Any?) : this() {
        val map = data.asMap() ?: return

        status = map["status"].asString(this.status)
    }
}
