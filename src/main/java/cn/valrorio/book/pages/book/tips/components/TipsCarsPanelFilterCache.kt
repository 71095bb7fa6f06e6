/*
 * Keeps panel query parameters in memory for the life of the process. The key joins the book id,
 * panel key, type and two status values with a pipe. put stores a copy under that key, and get
 * reads it back with the same five values. removePanel drops every status combination for one
 * book, panel and type at once.
 */
package cn.valrorio.book.pages.book.tips.components

private object TipsCarsPanelFilterCache {
    private val paramsMap = mutableMapOf<String, TipsQueryParams>()

    fun get(bookId: Long, panelKey: String, type: String, status: String, status2: String): TipsQueryParams? =
        paramsMap[key(bookId, panelKey, type, status, status2)]

    fun put(
        bookId: Long,
        panelKey: String,
        type: String,
        status: String,
        status2: String,
        params: TipsQueryParams
    ) {
        if (bookId <= 0L) return
        // Stored with pageIndex reset to 1, so a restored filter always starts from the first page.
        // Non-positive book ids are never cached.
        paramsMap[key(bookId, panelKey, type, status, status2)] = params.copy(pageIndex = 1)
    }

    fun removePanel(bookId: Long, panelKey: String, type: String) {
        // The trailing pipe keeps type "t" from also matching keys for type "t2".
        val prefix = listOf(bookId, panelKey, type).joinToString("|") + "|"
        paramsMap.keys.removeAll { it.startsWith(prefix) }
    }

    /**
     * For book 7, panel "p", type "t" and statuses "a" and "b", the key is "7|p|t|a|b".
     */
    private fun key(
        bookId: Long,
        panelKey: String,
        type: String,
        status: String,
        status2: String,
    ): String = listOf(bookId, panelKey, type, status, status2).joinToString("|")
}
