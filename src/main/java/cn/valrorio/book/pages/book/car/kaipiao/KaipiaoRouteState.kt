/*
 * Immutable route state whose fields all have defaults, so KaipiaoRouteState() builds an empty
 * state; every property is val, so changes go through copy.
 */
package cn.valrorio.book.pages.book.car.kaipiao

internal data class KaipiaoRouteState(
    val item: String = "",
    val itemId: Long = 0L,
    val callbackId: String = "",
    val book: KaipiaoBookData = KaipiaoBookData(),
    val hasTarget: Boolean = false,
    val targetName: String = "",
    val targetBookRole: String = "",
    val closed: Boolean = false,
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true,
    val searchText: String = ""
)
