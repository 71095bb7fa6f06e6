package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

/**
 * id and num accept any type or null, defaulting to an empty string.
 */
data class SubjectCategoryItem(
    val id: Any? = "",
    val num: Any? = "",
    val name: String = "",
)
