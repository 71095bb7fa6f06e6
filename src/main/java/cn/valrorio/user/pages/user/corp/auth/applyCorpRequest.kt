/*
 * Posts the current corp auth info, with the user id and the free and renew flags, to
 * corp/applyInfo and returns the raw response map.
 */
package cn.valrorio.user.pages.user.corp.auth

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun applyCorpRequest(
    uid: Long,
    free: Boolean,
    renew: Boolean,
    corp: MutableState<CorpAuthInfo>
): Map<String, Any> {
    val body = corp.value.toRequestMap(uid, free, renew)
    return httpManager.post("corp/applyInfo", body)
}
