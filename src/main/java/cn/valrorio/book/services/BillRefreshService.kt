/*
 * Turns bill-list changes into named events for the stock list and the sold list through
 * EventUtil, so callers do not reach any listener directly. Event names follow
 * book.<list>.<action> or book.<list>.bill.<action>. Whole-list reset and refresh use fire, while
 * reload and the per-bill actions use fireSticky. The private constructor and the companion keep a
 * single lazily built instance.
 */
package cn.valrorio.book.services

import cn.valrorio.common.utils.EventUtil

/** 账单模块刷新服务 */
class BillRefreshService private constructor() {
  /** 重置库存 */
  fun resetStock() {
    // token is the current time in milliseconds, so repeated calls send different payloads unless
    // two fall in the same millisecond.
    EventUtil.fire("book.stock.reset", mapOf("token" to System.currentTimeMillis()))
  }

  /** 重置已销 */
  fun resetSold() {
    EventUtil.fire("book.sold.reset", mapOf("token" to System.currentTimeMillis()))
  }

  /** 重载库存 */
  fun reloadStock(tag: String = "") {
    // tag defaults to an empty string and is sent unchanged.
    EventUtil.fireSticky("book.stock.reload", mapOf("tag" to tag, "token" to System.currentTimeMillis()))
  }

  /** 重载已销 */
  fun reloadSold(tag: String = "") {
    EventUtil.fireSticky("book.sold.reload", mapOf("tag" to tag, "token" to System.currentTimeMillis()))
  }

  /** 刷新库存 */
  fun refreshStock() {
    EventUtil.fire("book.stock.refresh", mapOf("token" to System.currentTimeMillis()))
  }

  /** 刷新已销 */
  fun refreshSold() {
    EventUtil.fire("book.sold.refresh", mapOf("token" to System.currentTimeMillis()))
  }

  /** 刷新单个账单 */
  fun refreshBill(billId: Long) {
    val params = mapOf("billId" to billId, "token" to System.currentTimeMillis())
    // Both lists get the same params map, so they share one billId and one token.
    EventUtil.fireSticky("book.stock.bill.refresh", params)
    EventUtil.fireSticky("book.sold.bill.refresh", params)
  }

  /** 添加到库存 */
  fun addBillStock(bill: Any?) {
    // The bill may be null and is sent with no token.
    EventUtil.fireSticky("book.stock.bill.add", mapOf("bill" to bill))
  }

  /** 添加到已销 */
  fun addBillSold(bill: Any?) {
    EventUtil.fireSticky("book.sold.bill.add", mapOf("bill" to bill))
  }

  /** 更新库存账单 */
  fun uptBillStock(bill: Any?) {
    EventUtil.fireSticky("book.stock.bill.upt", mapOf("bill" to bill))
  }

  /** 更新已销账单 */
  fun uptBillSold(bill: Any?) {
    EventUtil.fireSticky("book.sold.bill.upt", mapOf("bill" to bill))
  }

  /** 删除库存账单 */
  fun delBillStock(billId: Long) {
    // Delete events carry only billId, with no token.
    EventUtil.fireSticky("book.stock.bill.del", mapOf("billId" to billId))
  }

  /** 删除已销账单 */
  fun delBillSold(billId: Long) {
    EventUtil.fireSticky("book.sold.bill.del", mapOf("billId" to billId))
  }

  companion object {
    /**
     * Kotlin's default lazy mode is synchronized, so the instance is built once, on first access,
     * even when several threads read it.
     */
    val instance: BillRefreshService by lazy {
      BillRefreshService()
    }
  }
}
