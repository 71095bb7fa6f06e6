/*
 * Holds a wholesale record as mutable fields; all have defaults, so it constructs with no
 * arguments.
 */
package cn.valrorio.common.models

data class WholesaleDetail(
    var wholesaleId: String = "",
    var authStatus: String = "",
    var startTime: String = "",
    var id: Long = 0,
    var endTime: String = "",
    var body: String = "",
    var status: String = ""
)
