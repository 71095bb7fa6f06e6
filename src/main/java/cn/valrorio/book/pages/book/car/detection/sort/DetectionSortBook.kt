/*
 * Carries a book's id and the viewer's role in that book.
 */
package cn.valrorio.book.pages.book.car.detection.sort

data class DetectionSortBook(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
) {
    /**
     * Either the 管理员 role or a true managerRole grants permission setting.
     */
    val canSetPermission: Boolean
        get() = bookRole == "管理员" || managerRole
}
