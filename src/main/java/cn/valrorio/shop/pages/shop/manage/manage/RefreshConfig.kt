/*
 * Refreshes the config service and copies its showShareLang value into the page state, logging any
 * failure as a warning and returning the Result.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.configService
import cn.valrorio.core.utils.Logger

internal suspend fun refreshConfig(
    showShareLang: MutableState<Boolean>,
    logger: Logger
) = runCatching {
    // The refresh must finish first so that the flag read next is current.
    configService.onPageShowRefresh()
    showShareLang.writeShowShareLang(configService.config.showShareLang)
}.onFailure {
    logger.warn("[ShopManage] refresh config error", it.message.orEmpty())
}
