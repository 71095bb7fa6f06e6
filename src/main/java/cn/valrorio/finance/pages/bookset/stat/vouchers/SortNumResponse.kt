/*
 * Posts the user id, book set id and the start and end dates of the current filter to
 * "finance/voucher/num/sort", and returns the map that httpManager.post yields; the dates are read
 * from param at call time.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

internal suspend fun sortNumResponse(uid: Long, bid: Long, param: MutableState<VoucherParam>): Map<String, Any> {
    return httpManager.post("finance/voucher/num/sort", mapOf("uid" to uid, "bsId" to bid, "sdate" to param.value.sdate, "edate" to param.value.edate))
}
