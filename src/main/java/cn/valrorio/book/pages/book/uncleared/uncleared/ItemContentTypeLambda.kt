/*
 * Gives every row a null content type; items[index] still throws when out of range.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

internal class ItemContentTypeLambda(
    private val items: List<UnclearedListItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
