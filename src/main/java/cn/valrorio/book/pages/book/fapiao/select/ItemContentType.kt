/*
 * Gives every index a null content type; reading items[index] still throws for out-of-range
 * indices.
 */
package cn.valrorio.book.pages.book.fapiao.select

private class ItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
