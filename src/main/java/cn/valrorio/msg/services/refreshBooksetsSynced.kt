package cn.valrorio.msg.services

import cn.valrorio.book.services.booksetService

//刷新账套列表
suspend fun refreshBooksetsSynced(): Boolean = booksetService.refreshBooksetsFromRemote()
