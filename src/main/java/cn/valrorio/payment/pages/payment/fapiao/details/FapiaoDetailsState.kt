package cn.valrorio.payment.pages.payment.fapiao.details

import cn.valrorio.payment.models.FapiaoItem

/** 发票详情页状态。 */
data class FapiaoDetailsState(
    val isValid: Boolean = false,
    val invoice: FapiaoItem = FapiaoItem(),
    val pdfUrl: String = "",
    val viewerUrl: String = "",
    val returnIndex: Int = -1,
)
