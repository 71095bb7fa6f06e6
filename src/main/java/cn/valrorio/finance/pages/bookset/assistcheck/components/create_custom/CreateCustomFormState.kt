/*
 * Immutable snapshot of the custom-entry form, which the save and delete coroutines receive
 * wrapped in a MutableState.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_custom

internal data class CreateCustomFormState(
    val navTitle: String = "新增共用",
    val bsId: Long = 0,
    val event: String = "",
    val typeId: Long = 0,
    val id: Long = 0,
    val num: String = "1",
    val name: String = "",
    val comment: String = "",
    val isUsing: String = "false",
    val phone: String = "",
    val childFields: List<CreateCustomChildFieldState> = emptyList()
)
