/*
 * Posts userId as uid and targetBsId as bsId to the subject balance calc endpoint and returns the
 * response as a map.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

import cn.valrorio.core.services.getHttpManager

internal suspend fun fetchBalanceCalc(userId: Long, targetBsId: Long): Map<String, Any?> {
  return getHttpManager().post(
    "finance/subject/balance/calc",
    mapOf("uid" to userId, "bsId" to targetBsId)
  )
}
