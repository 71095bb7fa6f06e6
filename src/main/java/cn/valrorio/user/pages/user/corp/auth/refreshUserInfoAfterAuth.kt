/*
 * Asks userService to refresh the user info after authentication.
 */
package cn.valrorio.user.pages.user.corp.auth

import cn.valrorio.common.services.userService

internal suspend fun refreshUserInfoAfterAuth() = userService.refreshUserInfo()
