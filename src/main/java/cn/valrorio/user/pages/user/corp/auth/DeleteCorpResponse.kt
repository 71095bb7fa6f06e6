/*
 * Posts a delete request for the corp whose id is in the current state, sent under the user id
 * from userId().
 */
package cn.valrorio.user.pages.user.corp.auth

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.getHttpManager

internal suspend fun deleteCorpResponse(corpDelegate: MutableState<CorpAuthInfo>): Map<String, Any?> = getHttpManager().post(
    "corp/delCorp",
    mapOf("userId" to userId(), "id" to corpInfo(corpDelegate).id),
)
