package cn.valrorio.book.services

/**
 * 合车人员引用
 */
data class HechePersonRef(
    val name: String = "",
    val userId: Long = 0,
    val portrait: String = ""
)
