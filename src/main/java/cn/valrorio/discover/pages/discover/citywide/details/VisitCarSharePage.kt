/*
 * Registers a visit under a fixed page code; leaveCarSharePage takes the returned id.
 */
package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.common.services.systemService

/**
 * 上报车辆分享页面访问。
 *
 * @return 访问 ID，离开页面时回传。
 */
suspend fun visitCarSharePage(): Int {
    return systemService.visitPage(64)
}
