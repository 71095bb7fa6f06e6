package cn.valrorio.book.pages.book.car.heche.heche

import cn.valrorio.book.pages.book.car.heche.HecheEntry

/** 单页面合车页状态。 */
internal data class HechePageState(
    val billId: Long = 0L,
    val carSystem: String = "",
    val book: Map<String, Any> = emptyMap(),
    val bill: Map<String, Any> = emptyMap(),
    val target: Map<String, Any>? = null,
    val closed: Boolean = false,
    val modifyHeche: Boolean = false,
    val callbackId: String = "",
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuth: Boolean = true,
    val hecheList: List<HecheEntry> = emptyList()
)
