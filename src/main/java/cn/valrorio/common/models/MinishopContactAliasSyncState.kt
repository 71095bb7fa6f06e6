/*
 * Records the store and target an alias was last set for, and when; mark updates all four fields
 * together.
 */
package cn.valrorio.common.models

data class MinishopContactAliasSyncState(
    var storeId: Long = 0,
    var targetId: Long = 0,
    var alias: String = "",
    var updatedAt: Long = 0
) {
    fun mark(storeId: Long, targetId: Long, alias: String) {
        // Non-positive ids leave every field unchanged, so mark(0, 5, "x") does nothing.
        if (storeId <= 0 || targetId <= 0) return
        this.storeId = storeId
        this.targetId = targetId
        this.alias = alias
        this.updatedAt = System.currentTimeMillis()
    }
}
