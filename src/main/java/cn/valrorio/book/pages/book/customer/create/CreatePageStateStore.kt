package cn.valrorio.book.pages.book.customer.create

internal object CreatePageStateStore {
    /**
     * Snapshots live only in memory and are lost when the process ends.
     */
    private val snapshots = mutableMapOf<String, CreatePageSnapshot>()

    // Returns the saved snapshot and removes it, so it is restored only once.
    fun get(key: String): CreatePageSnapshot? = snapshots.remove(key)

    fun save(key: String, snapshot: CreatePageSnapshot) {
        // A blank key is ignored, so nothing can be saved or restored under it.
        if (key.isNotBlank()) snapshots[key] = snapshot
    }

    /**
     * Drops a snapshot without reading it, leaving later get calls with null.
     */
    fun clear(key: String) {
        snapshots.remove(key)
    }
}
