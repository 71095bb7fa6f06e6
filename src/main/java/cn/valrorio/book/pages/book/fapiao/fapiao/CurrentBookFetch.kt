package cn.valrorio.book.pages.book.fapiao.fapiao

import cn.valrorio.common.services.bookService
import cn.valrorio.core.database.entities.BookEntity

/**
 * 查询当前账本实体。
 */
internal suspend fun fetchCurrentBook(): BookEntity? =
    bookService.getCurrentBook()
