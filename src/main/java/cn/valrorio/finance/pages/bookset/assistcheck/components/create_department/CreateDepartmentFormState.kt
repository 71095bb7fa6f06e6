/*
 * Immutable snapshot of the create-department form, passed to the save and delete helpers inside a
 * MutableState.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

/**
 * Defaults give a blank entry: ids at 0, num "1", and isUsing held as the text "false", not a
 * Boolean.
 */
data class CreateDepartmentFormState(
    val navTitle: String = "新增部门",
    val bsId: Long = 0,
    val event: String = "",
    val typeId: Long = 0,
    val id: Long = 0,
    val num: String = "1",
    val name: String = "",
    val zjm: String = "",
    val username: String = "",
    val phone: String = "",
    val establishDate: String = "",
    val revocationDate: String = "",
    val comment: String = "",
    val isUsing: String = "false",
)
