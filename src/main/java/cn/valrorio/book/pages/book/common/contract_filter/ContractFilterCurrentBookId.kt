package cn.valrorio.book.pages.book.common.contract_filter

import cn.valrorio.common.services.bookService

/** 获取当前账本的bookId，没有当前账本时为0 */
suspend fun currentBookId(): Long = bookService.getCurrentBook()?.bookId ?: 0L
