/*
 * Holds the staff form's values as one immutable snapshot, which the other files keep in a
 * MutableState and pass to the save and delete steps.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

/**
 * Every field has a default, so a blank form needs no arguments; the ids start at 0, and the
 * number, flag and dates are Strings.
 */
data class CreateStaffFormState(
    val navTitle: String = "新增职员",
    val bsId: Long = 0L,
    val event: String = "",
    val typeId: Long = 0L,
    val id: Long = 0L,
    val num: String = "1",
    val name: String = "",
    val zjm: String = "",
    val sex: String = "男",
    val departmentCode: String = "",
    val departmentName: String = "",
    val job: String = "",
    val post: String = "",
    val phone: String = "",
    val birthDate: String = "",
    val inDate: String = "",
    val outDate: String = "",
    val comment: String = "",
    val isUsing: String = "false",
)
