package cn.valrorio.shop.pages.shop.manage.contacts.books

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

// 收到 contacts.init 事件后刷新账本联系人
internal suspend fun contactsInitRefresh(books: MutableState<List<BookListItem>>, loading: MutableState<Boolean>, contactsReady: MutableState<Boolean>, logger: Logger) { refreshBookContacts(books, loading, contactsReady, logger) }
