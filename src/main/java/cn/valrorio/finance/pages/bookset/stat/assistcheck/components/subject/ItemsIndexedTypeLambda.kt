/*
 * Gives null as the content type for every index; indexing the list first still throws on an
 * out-of-range index.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

class ItemsIndexedTypeLambda(private val items: List<SubjectRow>) :
    (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
