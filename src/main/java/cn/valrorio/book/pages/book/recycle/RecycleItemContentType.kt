/*
 * Gives every row a null content type.
 */
package cn.valrorio.book.pages.book.recycle

/**
 * 条目不区分 contentType，始终返回 null
 */
class RecycleItemContentType(private val items: List<RecycleItemData>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an index outside items.
        items[index]
        return null
    }
}
