/*
 * Suspends until the shared config service has rerun its initialization.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import cn.valrorio.core.services.configService

internal suspend fun reloadConfig() {
    configService.initConfig()
}
