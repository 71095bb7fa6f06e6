/*
 * Immutable state for the subject editor screen, recomputed on each read: the two derived lists
 * resolve the edited subject's assist-accounting id lists against the loaded types.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.components

/** 科目编辑页面状态 */
internal data class SubjectEditorState(
    val bsId: Long = 0L,
    val encoder: List<Int> = listOf(4, 2, 2, 2),
    val list: List<SubjectEditorSubjectItem> = emptyList(),

    val eventName: String = "subject.type",
    val code: String = "",
    val isAdd: Boolean = true,
    val isDel: Boolean = false,
    val isLook: Boolean = false,
    val parent: SubjectEditorSubjectItem = SubjectEditorSubjectItem(),
    val subject: SubjectEditorSubjectItem = SubjectEditorSubjectItem(),
    val used: Boolean = false,
    val acUsed: Boolean = false,
    val level: Int = 0,
    val next: String = "",
    val types: List<SubjectEditorAssistTypeItem> = emptyList(),

    val saving: Boolean = false
) {
    /** 选中的辅助核算类型 */
    val selectedTypes: List<SubjectEditorAssistTypeItem>
        get() = buildList {
            // The result follows the order of subject.acIds, not of types. Ids with no match in
            // types are skipped, and duplicate ids give duplicate items.
            subject.acIds.forEach { id ->
                types.firstOrNull { it.id == id }?.let { add(it) }
            }
        }

    /** 忽略的辅助核算类型 */
    val ignoredTypes: List<SubjectEditorAssistTypeItem>
        get() = buildList {
            // Same lookup over acIgnore. For example, acIgnore [3, 9] with only id 3 in types
            // yields one item.
            subject.acIgnore.forEach { id ->
                types.firstOrNull { it.id == id }?.let { add(it) }
            }
        }
}
