/*
 * Builds each job item's key by passing its index and job name to the injected key function.
 */
package cn.valrorio.book.pages.book.common.department

/**
 * 岗位项的 key，由下标与岗位名经 [key] 计算。
 */
internal class JobPanelItemKey(
    private val key: (index: Int, item: String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
