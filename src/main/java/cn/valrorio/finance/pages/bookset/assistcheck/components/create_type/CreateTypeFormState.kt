/*
 * Holds the create-type form values as an immutable snapshot, so changes go through copy(). By
 * default num is "1" and both ids are 0.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_type

internal data class CreateTypeFormState(
    val navTitle: String = "新增车型",
    val event: String = "",
    val typeId: Long = 0L,
    val id: Long = 0L,
    val num: String = "1",
    val pinpai: String = "",
    val childFields: List<String> = emptyList()
)
