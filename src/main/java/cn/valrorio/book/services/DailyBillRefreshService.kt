/*
 * Records bill additions, updates and deletions in a thread-safe queue and fires a matching
 * EventUtil event for each one. consumePendingMutations drains that queue, and reset or reload
 * throw away any entries not yet drained.
 */
package cn.valrorio.book.services

import cn.valrorio.common.utils.EventUtil
import java.util.concurrent.ConcurrentLinkedQueue

class DailyBillRefreshService private constructor() {
    /**
     * Entries stay in the order they were offered, and concurrent callers need no extra locking.
     */
    private val pendingMutations = ConcurrentLinkedQueue<DailyBillMutation>()

    fun reset() {
        pendingMutations.clear()
        EventUtil.fire("book.daily.reset", mapOf("token" to System.currentTimeMillis()))
    }

    fun reload() {
        pendingMutations.clear()
        // Unlike reset, this posts through fireSticky rather than fire.
        EventUtil.fireSticky("book.daily.reload", mapOf("token" to System.currentTimeMillis()))
    }

    fun refresh() {
        EventUtil.fire("book.daily.refresh", mapOf("token" to System.currentTimeMillis()))
    }

    fun addBill(bill: Any?) {
        pendingMutations.offer(DailyBillMutation(DailyBillMutationType.ADD, bill))
        EventUtil.fire("book.daily.bill.add", mapOf("bill" to bill))
    }

    fun uptBill(bill: Any?) {
        pendingMutations.offer(DailyBillMutation(DailyBillMutationType.UPDATE, bill))
        EventUtil.fire("book.daily.bill.upt", mapOf("bill" to bill))
    }

    fun delBill(billId: Long) {
        pendingMutations.offer(DailyBillMutation(DailyBillMutationType.DELETE, billId = billId))
        EventUtil.fire("book.daily.bill.del", mapOf("billId" to billId))
    }

    fun consumePendingMutations(): List<DailyBillMutation> {
        val mutations = mutableListOf<DailyBillMutation>()
        while (true) {
            // poll returns null once the queue is empty, so the elvis break ends the loop.
            mutations.add(pendingMutations.poll() ?: break)
        }
        return mutations
    }

    companion object {
        @Volatile
        private var instance: DailyBillRefreshService? = null

        fun getInstance(): DailyBillRefreshService {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the inner check stops racing threads from creating two instances.
            return instance ?: synchronized(this) {
                instance ?: DailyBillRefreshService().also {
                    instance = it
                }
            }
        }
    }
}
