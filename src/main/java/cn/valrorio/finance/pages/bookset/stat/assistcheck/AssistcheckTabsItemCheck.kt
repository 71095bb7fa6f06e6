/*
 * Reports no content type for any tab; items[index] still throws on an out-of-range index.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

internal class AssistcheckTabsItemCheck(
    private val items: List<AssistcheckTabItem>
) : (Int) -> Any? {
    // 各标签不区分内容类型
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
