/*
 * Posts corp/delCorp with the userId and the corp map's "id" read through asLongValue, then
 * returns the raw response map.
 */
package cn.valrorio.user.pages.user.corp.corp

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager
import cn.valrorio.user.pages.user.asLongValue

internal suspend fun deleteCorpResponse(
    userId: Long,
    corpDelegate: MutableState<Map<String, Any?>>
): Map<String, Any?> {
    return httpManager.post("corp/delCorp", mapOf("userId" to userId, "id" to corpDelegate.value["id"].asLongValue()))
}
