package cn.valrorio.book.pages.book.car.heche.create

// Keeps a single page snapshot; it is only handed back for the route it was saved under.
object HecheCreatePageStateCache {
    private var snapshot: HecheCreatePageSnapshot? = null
    private var childNavigating = false

    fun get(routeKey: String): HecheCreatePageSnapshot? {
        // A snapshot saved for a different route yields null but stays stored until save or clear
        // replaces it.
        return snapshot?.takeIf { it.routeKey == routeKey }
    }

    fun save(next: HecheCreatePageSnapshot) {
        snapshot = next
    }

    /**
     * Only a flag; it does not touch the snapshot, and clear also resets it.
     */
    fun markChildNavigating() {
        childNavigating = true
    }

    fun clearChildNavigating() {
        childNavigating = false
    }

    fun isChildNavigating(): Boolean = childNavigating

    fun clear() {
        snapshot = null
        childNavigating = false
    }
}
