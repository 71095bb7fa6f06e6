package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import cn.valrorio.common.services.getSystemService

/**
 * 汽车保养 · 离开页面时调用
 *
 * @param leavingPageId 当前页面 ID
 */
suspend fun carMaintainLeavePage(
    leavingPageId: Int,
) {
    // Forwards the page ID to the system service; suspends until leavePage returns.
    getSystemService().leavePage(
        leavingPageId
    )
}
