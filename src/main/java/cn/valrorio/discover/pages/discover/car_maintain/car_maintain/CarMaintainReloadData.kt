/*
 * Reloads configuration by suspending on configService.initConfig until it returns.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import cn.valrorio.core.services.configService

/** 重新初始化配置 */
internal suspend fun carMaintainReloadData() {
    configService.initConfig()
}
