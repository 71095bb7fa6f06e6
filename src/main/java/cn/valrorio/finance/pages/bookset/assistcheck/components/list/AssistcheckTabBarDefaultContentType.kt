/*
 * Tab content-type function that reads items[index], so a bad index still throws, and otherwise
 * always returns null.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

private class AssistcheckTabBarDefaultContentType(
    private val items: List<AssistcheckTypeItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
