/*
 * Keeps up to 64 panel snapshots in memory by string key and drops the least recently read or
 * written one first. Every method is synchronized on the object. A snapshot is copied with fresh
 * lists and cleared transient flags both when stored and when read, so callers never share the
 * stored lists. Keys are pipe-joined segments, which the two removal methods match by prefix.
 */
package cn.valrorio.book.pages.book.tips.components

import java.util.LinkedHashMap

internal object TipsCarsPanelStateStore {
    private const val MAX_STATE_COUNT = 64

    // Access-ordered map, so the first entry is the least recently used one.
    private val states = LinkedHashMap<String, TipsCarsPanelSnapshot>(MAX_STATE_COUNT, 0.75f, true)

    @Synchronized
    fun get(key: String): TipsCarsPanelSnapshot? {
        // The indexed read counts as access and moves the key to the end of the order, so calling
        // get also protects the entry from eviction.
        val snapshot = states[key] ?: return null
        // Hand out copied lists and clear the transient loading flags.
        return snapshot.copy(
            state = snapshot.state.copy(
                billList = snapshot.state.billList.toList(),
                selectedList = snapshot.state.selectedList.toList(),
                isLoading = false,
                refreshing = false,
                loadingMore = false,
                returnShakeRunning = false
            )
        )
    }

    @Synchronized
    fun put(key: String, snapshot: TipsCarsPanelSnapshot) {
        // Blank keys are never stored, so get with a blank key always returns null.
        if (key.isBlank()) return
        states[key] = snapshot.copy(
            state = snapshot.state.copy(
                billList = snapshot.state.billList.toList(),
                selectedList = snapshot.state.selectedList.toList(),
                isLoading = false,
                refreshing = false,
                loadingMore = false,
                returnShakeRunning = false
            )
        )
        // With 64 entries, adding a new 65th key means one pass removes the first entry. Replacing
        // an existing key keeps the size unchanged, so the loop does not run.
        while (states.size > MAX_STATE_COUNT) {
            val eldestKey = states.entries.firstOrNull()?.key ?: return
            states.remove(eldestKey)
        }
    }

    @Synchronized
    fun removeSession(pageStateKey: String) {
        if (pageStateKey.isBlank()) return
        // The trailing separator keeps session "a" from clearing keys that start with "ab|".
        val prefix = "$pageStateKey|"
        states.keys.removeAll { it.startsWith(prefix) }
    }

    @Synchronized
    fun removePanel(pageStateKey: String, bookId: Long, panelKey: String, type: String) {
        // For example, "p", 7, "k", "t" gives the prefix "p|7|k|t|".
        val prefix = listOf(pageStateKey, bookId, panelKey, type).joinToString("|") + "|"
        states.keys.removeAll { it.startsWith(prefix) }
    }
}
