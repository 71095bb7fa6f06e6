/*
 * Suspends on userService.refreshUserInfo and returns its nullable UserInfo unchanged.
 */
package cn.valrorio.user.pages.home

import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.userService

internal suspend fun refreshedUser(): UserInfo? {
    return userService.refreshUserInfo()
}
