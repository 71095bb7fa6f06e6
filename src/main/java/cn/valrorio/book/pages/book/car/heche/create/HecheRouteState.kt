/*
 * Holds the immutable state of a heche route screen: create or edit mode, the bill, book data, the
 * entry list with its selected index and entry, a target, and overview-tip flags.
 */
package cn.valrorio.book.pages.book.car.heche.create

import cn.valrorio.book.pages.book.car.heche.HecheEntry

/**
 * Each update goes through copy(), so a change yields a new state that equals() compares field by
 * field.
 */
data class HecheRouteState(
    val isCreate: Boolean = true,
    val billId: Long = 0L,
    val book: HecheBookData = HecheBookData(),
    val hecheList: List<HecheEntry> = emptyList(),
    val hecheIndex: Int = 1,
    val heche: HecheEntry = HecheEntry(),
    val target: Map<String, Any>? = null,
    val targetName: String = "",
    val closed: Boolean = false,
    val callbackId: String = "",
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true,
    val muteOverviewTipOnEnter: Boolean = false,
)
