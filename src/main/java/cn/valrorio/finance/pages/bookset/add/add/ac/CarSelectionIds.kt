/*
 * Immutable value record of three string ids, each defaulting to an empty string.
 */
package cn.valrorio.finance.pages.bookset.add.add.ac

internal data class CarSelectionIds(
    val pinpaiId: String = "",
    val chexiId: String = "",
    val chexingId: String = ""
)
