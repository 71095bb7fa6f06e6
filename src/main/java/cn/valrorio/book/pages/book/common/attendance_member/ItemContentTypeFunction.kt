/*
 * Gives every contact the null content type; indexing still fails for an index outside items.
 */
package cn.valrorio.book.pages.book.common.attendance_member

internal class ItemContentTypeFunction(
    private val items: List<AttendanceContactItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
