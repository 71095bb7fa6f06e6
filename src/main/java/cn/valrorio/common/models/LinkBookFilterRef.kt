package cn.valrorio.common.models

/**
 * 过滤器关联的书籍
 */
data class LinkBookFilterRef(
    var bookId: Long = 0L,
    var name: String = ""
)
