package cn.valrorio.book.pages.book.manage.books

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.common.book_sort.BooksSortItem

// 排序事件触发后重新刷新排序列表。
suspend fun sortSubscriptionRefresh(sortedItems: MutableState<List<BooksSortItem>>) = refreshSortedItems(sortedItems)
