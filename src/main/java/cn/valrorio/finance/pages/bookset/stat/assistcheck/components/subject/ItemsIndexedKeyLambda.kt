/*
 * Turns a key function of index and row into an index-only key lookup over the row list.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

class ItemsIndexedKeyLambda(private val key: (Int, Any) -> Any, private val items: List<SubjectRow>) :
    (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
