/*
 * Suspending wrapper that has the shared config service run initConfig.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

import cn.valrorio.core.services.configService

internal suspend fun reloadConfig() {
    configService.initConfig()
}
