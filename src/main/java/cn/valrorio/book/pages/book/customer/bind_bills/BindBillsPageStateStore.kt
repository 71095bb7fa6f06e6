/*
 * Keeps bind-bills page snapshots in memory for reuse under the same key.
 */
package cn.valrorio.book.pages.book.customer.bind_bills

/**
 * 绑定账单页面的选择快照仓库，按 key 保存，空白 key 不保存。
 */
object BindBillsPageStateStore {
    /**
     * Shared by every caller of this singleton, so entries stay until clear removes their key.
     */
    private val snapshots = mutableMapOf<String, BindBillsPageSnapshot>()

    fun get(key: String): BindBillsPageSnapshot? = snapshots[key]

    fun save(key: String, snapshot: BindBillsPageSnapshot) {
        if (key.isNotBlank()) {
            snapshots[key] = snapshot
        }
    }

    fun clear(key: String) {
        // Accepts any key, blank or absent, without error.
        snapshots.remove(key)
    }
}
