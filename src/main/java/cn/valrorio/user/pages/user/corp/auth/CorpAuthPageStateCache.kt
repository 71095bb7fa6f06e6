package cn.valrorio.user.pages.user.corp.auth

/**
 * Holds at most one snapshot process-wide; saving again replaces the previous one.
 */
object CorpAuthPageStateCache {
    private var snapshot: CorpAuthPageSnapshot? = null

    fun save(value: CorpAuthPageSnapshot) {
        snapshot = value
    }

    // The saved snapshot is handed out once and only to the page with the same state key.
    fun consume(stateKey: String): CorpAuthPageSnapshot? {
        // The snapshot is cleared even when the key does not match, so a stale one is never
        // returned later.
        val current = snapshot
        snapshot = null
        return if (current?.stateKey == stateKey) current else null
    }

    fun clear() {
        snapshot = null
    }
}
