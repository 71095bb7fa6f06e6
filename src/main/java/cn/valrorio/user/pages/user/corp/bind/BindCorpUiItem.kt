/*
 * Immutable row state for the bind list; every field defaults to zero, empty or unselected.
 */
package cn.valrorio.user.pages.user.corp.bind

internal data class BindCorpUiItem(
    val id: Long = 0L,
    val name: String = "",
    val registerNumber: String = "",
    val selected: Boolean = false,
)
