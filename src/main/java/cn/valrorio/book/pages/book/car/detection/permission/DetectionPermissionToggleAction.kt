/*
 * Binds one contact to the toggle callback as a no-argument action that a row can invoke.
 */
package cn.valrorio.book.pages.book.car.detection.permission

import cn.valrorio.book.services.BookServiceBookContact

internal class DetectionPermissionToggleAction(
    private val onToggleClick: (BookServiceBookContact) -> Unit,
    private val item: BookServiceBookContact,
) : () -> Unit {
    override fun invoke() {
        onToggleClick(item)
    }
}
