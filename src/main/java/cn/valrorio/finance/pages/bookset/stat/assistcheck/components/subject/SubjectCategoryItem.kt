package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

/**
 * Private to this file; id and num accept any type or null, defaulting to an empty string.
 */
private data class SubjectCategoryItem(
    val id: Any? = "",
    val num: Any? = "",
    val name: String = "",
)
