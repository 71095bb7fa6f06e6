/*
 * Bundles a notepad page's settings into one immutable value: a note type defaulting to
 * "business", bill and book ids defaulting to -1, edit, add, delete, share and close flags, a
 * title, an optional target, a callback id and a source.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

internal data class NotepadPageParams(
    val noteType: String = "business",
    val billId: Long = -1L,
    val bookId: Long = -1L,
    val canModifyInfo: Boolean = true,
    val canAddBill: Boolean = true,
    val showDelete: Boolean = true,
    val showShare: Boolean = true,
    val closed: Boolean = false,
    val closeAccount: Boolean = false,
    val pageTitle: String = "",
    val target: NoteBookTarget? = null,
    val callbackId: String = "",
    val source: String = "",
)
