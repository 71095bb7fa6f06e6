/*
 * Holds the contract type and version strings, each defaulting to a fixed Chinese label.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

internal data class ContractPermissionRouteState(
    val type: String = "销售合同",
    val version: String = "个人版"
)
