/*
 * Delegates straight to userService.refreshVip and returns whatever that call yields.
 */
package cn.valrorio.user.pages.home

import cn.valrorio.common.services.userService

internal suspend fun refreshedVipUser() = userService.refreshVip()
