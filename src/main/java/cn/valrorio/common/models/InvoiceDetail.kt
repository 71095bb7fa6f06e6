package cn.valrorio.common.models

/**
 * 发票信息详情
 */
data class InvoiceDetail(
        var infoId: Long = 0L, var pid: String = "", var startTime: String = "", var id: Long = 0L, var endTime: String = "",
        var body: String = "", var status: String = ""
)
