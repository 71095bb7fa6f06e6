package cn.valrorio.common.models

/**
 * 发票信息返回结构
 */
data class InvoiceInfo(
        var status: Int = 0
)
