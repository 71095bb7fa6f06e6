/*
 * Posts the delete call for the summary held in current, identified by the user id, the book-set
 * id and that item's id.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun deleteCurrentRequest(
  userId: Long,
  targetBsId: Long,
  current: MutableState<EditSummaryItem>,
): Map<String, Any?> =
  httpManager.post(
    url = "finance/voucher/summary/del",
    data = mapOf("uid" to userId, "bsId" to targetBsId, "id" to current.value.id),
  )
