/*
 * Builds a list key by passing an index and its contact to the supplied key function.
 */
package cn.valrorio.book.pages.book.common.attendance_member

internal class ItemKeyFunction(
    private val items: List<AttendanceContactItem>,
    private val key: (Int, AttendanceContactItem) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
