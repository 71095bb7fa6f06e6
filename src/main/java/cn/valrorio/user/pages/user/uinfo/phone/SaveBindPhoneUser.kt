/*
 * Saves nextUser through userService.saveLocalUser and returns that call's result.
 */
package cn.valrorio.user.pages.user.uinfo.phone

import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.userService

suspend fun saveBindPhoneUser(nextUser: UserInfo) = userService.saveLocalUser(nextUser)
