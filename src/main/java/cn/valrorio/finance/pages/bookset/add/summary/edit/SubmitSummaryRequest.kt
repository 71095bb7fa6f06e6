/*
 * Posts a new name for the summary held in current to the update endpoint, along with the user and
 * book-set ids.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun submitSummaryRequest(
  userId: Long,
  targetBsId: Long,
  normalized: String,
  current: MutableState<EditSummaryItem>,
): Map<String, Any?> =
  httpManager.post(
    url = "finance/voucher/summary/upt",
    data =
      mapOf(
        "uid" to userId,
        "bsId" to targetBsId,
        "id" to current.value.id,
        "name" to normalized,
      ),
  )
