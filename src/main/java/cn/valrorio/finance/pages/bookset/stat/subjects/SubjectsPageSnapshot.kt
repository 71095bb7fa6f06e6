/*
 * Copy of the subjects page state, where bsId decides whether a cached copy applies.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects

internal data class SubjectsPageSnapshot(
    val bsId: Long,
    val activeTabIndex: Int,
    val tabs: List<SubjectTabItem>,
    val dates: List<String>,
    val subjectParam: SubjectParam
)
