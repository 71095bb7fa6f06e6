/*
 * Turns a key function of index and contact into a function of index alone.
 */
package cn.valrorio.book.pages.book.car.detection.permission

import cn.valrorio.book.services.BookServiceBookContact

private class DetectionPermissionItemKey(
    private val key: (Int, BookServiceBookContact) -> Any,
    private val items: List<BookServiceBookContact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key(index, items[index])
    }
}
