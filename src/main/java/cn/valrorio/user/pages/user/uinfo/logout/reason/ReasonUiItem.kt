/*
 * Pairs a reason value with its display name as a data class.
 */
package cn.valrorio.user.pages.user.uinfo.logout.reason

internal data class ReasonUiItem(val value: String, val name: String)
