/*
 * Route data that pairs the contract to send with the id of the book it comes from.
 */
package cn.valrorio.book.pages.book.contract.setting.send

internal data class SettingSendRouteState(
    val contract: SettingSendContractTemplate = SettingSendContractTemplate(),
    val fromBookId: Long = 0,
)
