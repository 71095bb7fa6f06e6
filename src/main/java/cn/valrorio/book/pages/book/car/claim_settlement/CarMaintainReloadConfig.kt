/*
 * Reloads configuration by suspending until configService.initConfig returns.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import cn.valrorio.core.services.configService

// 重新加载配置
internal suspend fun reloadConfig() {
    configService.initConfig()
}
