/*
 * Changes the current user's nickname on the server and, on success, updates both the locally
 * saved user and the runtime user.
 */
package cn.valrorio.user.pages.user.uinfo.uinfo

import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.userService

suspend fun nextUserNickname(nextNickname: String): UserInfo? {
    val ok = userService.updateUserModifyNickname(
        mapOf(
            "userId" to userService.getUser().userId,
            "nickname" to nextNickname,
        )
    )
    // A failed update leaves local user state untouched and returns null.
    if (!ok) {
        return null
    }
    // Only the nickname differs from the freshly read user, and that same copy is saved, set as
    // runtime user and returned.
    return userService.getUser().copy(nickname = nextNickname).also { next ->
        userService.saveLocalUser(next)
        userService.setRuntimeUser(next)
    }
}
