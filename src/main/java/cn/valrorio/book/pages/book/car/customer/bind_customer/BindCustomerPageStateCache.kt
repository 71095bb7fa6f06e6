/*
 * Holds page snapshots and two marker sets in one process-wide object, all keyed by a page cache
 * key. On dispose, the page saves its snapshot unless the key is finishing, unsubscribes unless
 * child navigation is marked, and clears the key if finishing.
 */
package cn.valrorio.book.pages.book.car.customer.bind_customer

import java.util.LinkedHashSet

internal object BindCustomerPageStateCache {
    private val snapshots = mutableMapOf<String, BindCustomerPageSnapshot>()
    private val childNavigatingKeys = LinkedHashSet<String>()
    private val finishingKeys = LinkedHashSet<String>()

    fun save(key: String, snapshot: BindCustomerPageSnapshot) {
        // Blank keys are skipped, so get on a blank key returns null.
        if (key.isBlank()) {
            return
        }
        snapshots[key] = snapshot
    }

    fun get(key: String): BindCustomerPageSnapshot? = snapshots[key]

    fun markChildNavigating(key: String) {
        if (key.isNotBlank()) {
            childNavigatingKeys.add(key)
        }
    }

    fun clearChildNavigating(key: String) {
        childNavigatingKeys.remove(key)
    }

    fun isChildNavigating(key: String): Boolean = key in childNavigatingKeys

    fun markFinishing(key: String) {
        if (key.isNotBlank()) {
            finishingKeys.add(key)
        }
    }

    fun isFinishing(key: String): Boolean = key in finishingKeys

    /**
     * Drops the snapshot and both marks for the key together.
     */
    fun clear(key: String) {
        snapshots.remove(key)
        childNavigatingKeys.remove(key)
        finishingKeys.remove(key)
    }
}
