/*
 * Immutable form state for creating a cash-flow entry, with ids defaulting to 0 and text fields to
 * empty.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_cash

/**
 * Properties are vals, so updates need copy(); isUsing stores a boolean as text.
 */
internal data class CreateCashFormState(
    val navTitle: String = "新增现金流",
    val bsId: Long = 0,
    val event: String = "",
    val typeId: Long = 0,
    val id: Long = 0,
    val num: String = "1",
    val name: String = "",
    val type: String = "",
    val zjm: String = "",
    val comment: String = "",
    val isUsing: String = "false"
)
