/*
 * Notepad records page arguments; the default zero ids leave it invalid until both ids are
 * positive.
 */
package cn.valrorio.book.pages.book.car.notepad.records

internal data class NotepadRecordsPageParams(
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val noteType: String = "common",
) {
    val valid: Boolean
        get() = billId > 0L && bookId > 0L
}
