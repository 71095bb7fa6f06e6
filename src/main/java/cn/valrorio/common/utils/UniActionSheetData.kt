/*
 * Holds an action sheet's title, items, cancel label and callbacks; only onResult has no default.
 */
package cn.valrorio.common.utils

data class UniActionSheetData(
    val title: String,
    val itemList: List<String>,
    val cancelText: String,
    val onFail: ((UniError) -> Unit)? = null,
    val onComplete: (() -> Unit)? = null,
    val onResult: ((UniShowActionSheetResult) -> Unit)?
)
