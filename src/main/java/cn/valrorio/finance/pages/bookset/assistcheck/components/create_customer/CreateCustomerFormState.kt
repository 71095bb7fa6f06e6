/*
 * An immutable snapshot of every form field, held in a MutableState by the save and delete
 * helpers, so each change replaces the whole value and recomposes its readers.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_customer

/**
 * Some counts and flags are kept as text: num starts at "1" and isUsing at "false", so readers
 * must parse them.
 */
internal data class CreateCustomerFormState(
    val navTitle: String = "新增客户",
    val bsId: Long = 0,
    val event: String = "",
    val typeId: Long = 0,
    val id: Long = 0,
    val num: String = "1",
    val name: String = "",
    val zjm: String = "",
    val type: String = "",
    val code: String = "",
    val address: String = "",
    val username: String = "",
    val phone: String = "",
    val comment: String = "",
    val isUsing: String = "false"
)
