package cn.valrorio.common.models

/**
 * 账单详情 - 记事本操作人
 */
data class BillDetailNotepadPerson(
    val name: String = "",
    val userId: Long = 0
)
