package cn.valrorio.payment.pages.payment.fapiao.fapiao.components.list

/** 发票列表的滚动位置。 */
data class FapiaoListScrollPosition(val index: Int = 0, val offset: Int = 0)
