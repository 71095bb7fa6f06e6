/*
 * Posts the runtime user id to the last-share-expiry endpoint and returns the response map without
 * parsing it.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun lastShareExpiresRequest(): Map<String, Any?> {
    return httpManager.post(
        "accountBook/get/lastShareExpires",
        mapOf("userId" to userService.runtimeUserId),
    )
}
