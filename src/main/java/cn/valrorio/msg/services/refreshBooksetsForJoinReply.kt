package cn.valrorio.msg.services

import cn.valrorio.book.services.booksetService

//加入账套后，刷新账套列表
suspend fun refreshBooksetsForJoinReply(): Boolean = booksetService.refreshBooksetsFromRemote()
