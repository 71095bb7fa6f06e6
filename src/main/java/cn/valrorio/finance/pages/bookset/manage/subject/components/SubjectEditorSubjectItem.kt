package cn.valrorio.finance.pages.bookset.manage.subject.components

/** 科目表列表显示项 */
internal data class SubjectEditorSubjectItem(
    val id: Long = 0L,
    val bsId: Long = 0L,
    val code: String = "",
    val key: String = "",
    val name: String = "",
    val orien: Int = 0,
    val parent: String = "",
    val status: Boolean = true,
    val type: Int = 0,
    val isAc: Boolean = false,
    val isCst: Boolean = false,
    val acIds: List<Long> = emptyList(),
    val acIgnore: List<Long> = emptyList()
)
