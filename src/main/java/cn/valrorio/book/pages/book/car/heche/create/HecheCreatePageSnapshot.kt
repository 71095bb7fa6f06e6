/*
 * Captures the create page's state as one immutable value; HecheCreatePageStateCache holds a
 * single one and returns it only when its routeKey matches the requested route.
 */
package cn.valrorio.book.pages.book.car.heche.create

import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson

/**
 * No field has a default, so adding a field forces every constructor call to supply it.
 */
data class HecheCreatePageSnapshot(
    val routeKey: String,
    val routeState: HecheRouteState,
    val book: HecheBookData,
    val date: String,
    val owner: HechePerson,
    val heche: HecheEntry,
    val hecheIndex: Int,
    val lastPayType: String,
    val customItems: List<HechePayTypeItem>,
    val showBalance: Boolean,
    val isLoaded: Boolean,
    val isUpt: Boolean,
    val autoFocusAllMoneyDone: Boolean,
    val overviewAuthStore: Boolean,
    val overviewTipMuteUntil: Long,
    val itemIndex: Int,
    val payTypeTarget: String,
    val payTypeItemIndex: Int,
    val pickerType: String,
    val pickerItemIndex: Int,
)
