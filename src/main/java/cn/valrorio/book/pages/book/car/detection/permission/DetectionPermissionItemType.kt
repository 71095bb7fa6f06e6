/*
 * Maps any index of the contact list to a null type.
 */
package cn.valrorio.book.pages.book.car.detection.permission

import cn.valrorio.book.services.BookServiceBookContact

private class DetectionPermissionItemType(
    private val items: List<BookServiceBookContact>
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw.
        items[index]
        return null
    }
}
