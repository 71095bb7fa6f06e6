/*
 * Plain holder of two ids, string start and end times, body and status.
 */
package cn.valrorio.common.models

data class FinanceDetail(
    var infoId: Long = 0,
    var pid: String = "",
    var startTime: String = "",
    var id: Long = 0,
    var endTime: String = "",
    var body: String = "",
    var status: String = "",
)
