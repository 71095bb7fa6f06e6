/*
 * Keeps the selected tab of the list page in process-wide mutable state, so it outlives any single
 * screen instance. Callers save a selection, and resolveIndex later maps it back onto a tab list
 * that may have changed.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

internal object AssistcheckListPageStateCache {
    var activeTabIndex: Int = 0
    var activeTypeId: Long = 0L
    var activeTypeName: String = ""

    fun save(index: Int, tabs: List<AssistcheckTypeItem>) {
        // An out-of-range index leaves all three fields unchanged.
        val item = tabs.getOrNull(index) ?: return
        activeTabIndex = index
        activeTypeId = item.id
        activeTypeName = item.type
    }

    /**
     * Leaves activeTabIndex untouched; only the id and name are updated.
     */
    fun save(item: AssistcheckTypeItem) {
        activeTypeId = item.id
        activeTypeName = item.type
    }

    // Prefers the saved type id, then the saved type name, then the clamped fallback index.
    fun resolveIndex(tabs: List<AssistcheckTypeItem>, fallbackIndex: Int): Int {
        if (tabs.isEmpty()) return 0
        // An id of zero or below counts as unset, which matches the item default of 0.
        if (activeTypeId > 0) {
            val indexById = tabs.indexOfFirst { it.id == activeTypeId }
            if (indexById >= 0) return indexById
        }
        if (activeTypeName.isNotBlank()) {
            val indexByName = tabs.indexOfFirst { it.type == activeTypeName }
            if (indexByName >= 0) return indexByName
        }
        // For example, with three tabs a fallback of 5 gives 2 and a fallback of -1 gives 0.
        return fallbackIndex.coerceIn(0, tabs.lastIndex)
    }
}
