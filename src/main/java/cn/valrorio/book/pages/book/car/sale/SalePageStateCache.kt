/*
 * Keeps sale-page state in memory, keyed by a page key: an optional saved snapshot plus three
 * separate flag sets for child navigation, finishing, and a pending total-amount focus on return.
 * Marks and saves skip blank keys, checks only test membership, and clear drops the snapshot and
 * every flag for one key together.
 */
package cn.valrorio.book.pages.book.car.sale

internal object SalePageStateCache {
    private val snapshots = mutableMapOf<String, SalePageSnapshot>()
    private val childNavigatingKeys = mutableSetOf<String>()
    private val finishingKeys = mutableSetOf<String>()
    private val totalAmountFocusOnReturnKeys = mutableSetOf<String>()

    /**
     * 保存页面状态快照，空白 key 不保存。
     */
    fun save(key: String, snapshot: SalePageSnapshot) {
        // Blank keys are never stored, so get with a blank key returns null.
        if (key.isBlank()) {
            return
        }
        snapshots[key] = snapshot
    }

    /**
     * 读取页面状态快照，不存在时返回空。
     */
    fun get(key: String): SalePageSnapshot? {
        return snapshots[key]
    }

    /**
     * 标记当前页面正在跳转子页面。
     */
    fun markChildNavigating(key: String) {
        if (key.isBlank()) {
            return
        }
        childNavigatingKeys += key
    }

    /**
     * 清除子页面跳转标记。
     */
    fun clearChildNavigating(key: String) {
        // Removing an absent key does nothing, so repeated clears are harmless.
        childNavigatingKeys -= key
    }

    /**
     * 判断是否处于子页面跳转状态。
     */
    fun isChildNavigating(key: String): Boolean {
        return key in childNavigatingKeys
    }

    /**
     * 标记当前页面返回后需要把焦点交给合计金额。
     */
    fun requestTotalAmountFocusOnReturn(key: String) {
        if (key.isBlank()) {
            return
        }
        totalAmountFocusOnReturnKeys += key
    }

    /**
     * 消费合计金额返回焦点标记，返回标记是否存在。
     */
    fun consumeTotalAmountFocusOnReturn(key: String): Boolean {
        // Set remove returns true only if the key was present, so each request is reported once.
        return totalAmountFocusOnReturnKeys.remove(key)
    }

    /**
     * 标记页面正在关闭。
     */
    fun markFinishing(key: String) {
        if (key.isBlank()) {
            return
        }
        finishingKeys += key
    }

    /**
     * 判断页面是否正在关闭。
     */
    fun isFinishing(key: String): Boolean {
        return key in finishingKeys
    }

    /**
     * 清除指定页面的快照及全部标记。
     */
    fun clear(key: String) {
        snapshots.remove(key)
        childNavigatingKeys -= key
        finishingKeys -= key
        totalAmountFocusOnReturnKeys -= key
    }
}
