/*
 * Refreshes the book info, then the global config, when the home page is entered.
 */
package cn.valrorio.book.pages.home

import cn.valrorio.common.services.bookService
import cn.valrorio.core.services.configService

/**
 * Errors from the book refresh are dropped, so the returned result carries only the config
 * outcome.
 */
suspend fun refreshPermissionsOnHomeEntry(currentBookId: Long): Result<Unit> {

	// 刷新当前账本信息，失败时忽略
	runCatching { bookService.refreshCurrentBookInfo(currentBookId) }

	// 刷新全局配置
	return runCatching { configService.initConfig() }
}
