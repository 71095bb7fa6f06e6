/*
 * Immutable pair of a menu title and its navigation route.
 */
package cn.valrorio.finance.pages.bookset.assistcheck

internal data class AssistcheckMenuItem(
    val title: String,
    val route: String
)
