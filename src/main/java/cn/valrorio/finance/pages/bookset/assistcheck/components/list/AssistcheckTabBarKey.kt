/*
 * Maps a tab index to a key computed from both the index and items[index], so the key function
 * sees the position as well as the item.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

private class AssistcheckTabBarKey(
    private val key: (Int, AssistcheckTypeItem) -> Any,
    private val items: List<AssistcheckTypeItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
