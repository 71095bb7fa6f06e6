/*
 * Posts a list of summary ids to the sort endpoint for the given user and book set.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

import cn.valrorio.core.services.httpManager

internal suspend fun sortRequest(
  userId: Long,
  targetBsId: Long,
  ids: List<String>,
): Map<String, Any?> =
  httpManager.post(
    url = "finance/voucher/summary/sort",
    data =
      mapOf(
        "uid" to userId,
        "bsId" to targetBsId,
        "list" to ids.joinToString(","),
      ),
  )
