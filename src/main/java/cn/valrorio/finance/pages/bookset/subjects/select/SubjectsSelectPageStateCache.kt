/*
 * Keeps one page snapshot per key in memory, paired with a flag marking that key as currently
 * navigating into a child page. saveForChild sets both the snapshot and the flag, and
 * takeForChildReturn returns the snapshot only if the flag was still set. Either way it removes
 * both.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

/**
 * 科目选择页跨路由状态缓存。
 *
 * 进入子页前保存当前页快照，从子页返回时再取回。
 */
internal object SubjectsSelectPageStateCache {
    private val snapshots = mutableMapOf<String, SubjectsSelectPageSnapshot>()
    private val childNavigatingKeys = mutableSetOf<String>()

    fun takeForChildReturn(key: String): SubjectsSelectPageSnapshot? {
        // 只有经由 saveForChild 进入子页后返回时才恢复快照，否则丢弃残留数据
        if (!childNavigatingKeys.remove(key)) {
            snapshots.remove(key)
            return null
        }
        return snapshots.remove(key)
    }

    fun saveForChild(key: String, snapshot: SubjectsSelectPageSnapshot) {
        // Blank keys store nothing, so a later takeForChildReturn with that key returns null.
        if (key.isBlank()) return
        snapshots[key] = snapshot
        // 记录该 key 正在进入子页
        childNavigatingKeys += key
    }

    fun clear(key: String) {
        snapshots.remove(key)
        childNavigatingKeys -= key
    }
}
