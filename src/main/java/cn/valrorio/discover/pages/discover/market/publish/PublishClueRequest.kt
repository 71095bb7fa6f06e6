/*
 * Posts a snapshot of the clue form's current value, mapped together with the user ID, to the
 * publish endpoint.
 */
package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

suspend fun postPublishClue(
  userId: Long,
  clue: MutableState<PublishClueState>
): Map<String, Any> =
  httpManager.post("citywide/publish/clue", clue.value.toRequestMap(userId))
