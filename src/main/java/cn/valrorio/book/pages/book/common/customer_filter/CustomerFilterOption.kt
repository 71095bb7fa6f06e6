package cn.valrorio.book.pages.book.common.customer_filter

/**
 * An option row used by CustomerFilter for scalar tags and linked books.
 */
internal data class CustomerFilterOption constructor(
    val name: String = "",
    val selected: Boolean = false,
    val bookId: Long = 0
)
