/*
 * Immutable note record whose list and nested person also have defaults, so no-argument
 * construction works.
 */
package cn.valrorio.common.models

data class BillDetailNotepad(
    val id: Long = 0,
    val content: String = "",
    val imgList: List<String> = emptyList(),
    val person: BillDetailNotepadPerson = BillDetailNotepadPerson(),
    val date: String = ""
)
