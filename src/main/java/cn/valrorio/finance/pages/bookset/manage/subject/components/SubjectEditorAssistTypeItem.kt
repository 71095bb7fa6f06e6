package cn.valrorio.finance.pages.bookset.manage.subject.components

/** 辅助核算类型列表显示项 */
internal data class SubjectEditorAssistTypeItem(
    val id: Long = 0L,
    val type: String = "",
    val index: Long = 0L,
    val isDef: Boolean = false
)
