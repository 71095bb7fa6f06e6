package cn.valrorio.common.pages.common.sort

/**
 * Defaults fire no event, mark no row as current and hide the sort setting button.
 */
internal data class CommonSortPageParams(
    val event: String = "",
    val cur: String = "",
    val setSort: Boolean = false
)
