package cn.valrorio.book.pages.book.common.customer_filter

import cn.valrorio.common.services.getBookService

// Reads the current book id from the book service.
internal suspend fun customerFilterBookId(): Long = getBookService().getBookId()
