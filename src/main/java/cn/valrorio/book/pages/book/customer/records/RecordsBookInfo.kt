package cn.valrorio.book.pages.book.customer.records

// 账本信息
data class RecordsBookInfo(
    val bookId: Long = 0L,
)
