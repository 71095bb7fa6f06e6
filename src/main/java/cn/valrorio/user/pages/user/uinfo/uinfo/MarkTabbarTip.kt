/*
 * Stores true under a per-user TabbarTip key for the current user.
 */
package cn.valrorio.user.pages.user.uinfo.uinfo

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil

suspend fun markTabbarTip() {
    val userId = userService.getUser().userId
    // Any user id of zero or below shares the single key TabbarTip-0.
    StorageUtil.getInstance().put("TabbarTip-${if (userId > 0L) userId else 0L}", true)
}
