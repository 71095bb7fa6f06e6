/*
 * Asks the book service to refresh the current book's information.
 */
package cn.valrorio.book.pages.home

import cn.valrorio.common.services.bookService

suspend fun refreshBookInfoOnBookChange() {

	// 当前账本切换后刷新账本信息
	bookService.refreshCurrentBookInfo()
}
