package cn.valrorio.msg.services

import cn.valrorio.common.services.bookService

//同步账本列表，检查是否加入成功
suspend fun checkJoinBookResult() = bookService.checkBooks()
