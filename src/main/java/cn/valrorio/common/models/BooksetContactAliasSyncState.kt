/*
 * Keeps a single mutable alias record that update overwrites and clear resets to its defaults.
 */
package cn.valrorio.common.models

class BooksetContactAliasSyncState(
    var bsId: Long = 0L,
    var targetId: Long = 0L,
    var alias: String = "",
    var updatedAt: Long = 0L
) {
    fun update(bsId: Long, targetId: Long, alias: String, updatedAt: Long = System.currentTimeMillis()) {
        // A zero or negative id skips the whole call, so the previous record stays intact.
        if (bsId <= 0L || targetId <= 0L) return
        this.bsId = bsId
        this.targetId = targetId
        this.alias = alias
        this.updatedAt = updatedAt
    }

    fun clear() {
        bsId = 0L
        targetId = 0L
        alias = ""
        updatedAt = 0L
    }
}
