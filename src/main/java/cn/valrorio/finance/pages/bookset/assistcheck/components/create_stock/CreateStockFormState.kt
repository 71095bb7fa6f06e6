/*
 * Describes an immutable snapshot of the form's field values, all kept as plain strings and ids.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_stock

/**
 * Every field has a default, so an empty form needs no arguments; num starts as "1", isUsing
 * stores the text "false", and edits go through copy().
 */
internal data class CreateStockFormState(
    val navTitle: String = "新增存货",
    val bsId: Long = 0,
    val event: String = "",
    val typeId: Long = 0,
    val id: Long = 0,
    val num: String = "1",
    val name: String = "",
    val zjm: String = "",
    val model: String = "",
    val type: String = "",
    val unit: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val comment: String = "",
    val isUsing: String = "false"
)
