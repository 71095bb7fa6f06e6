/*
 * Wraps one name, defaulting to empty; NotepadPageParams holds it as an optional target.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

data class NotepadTargetInfo(
    val name: String = "",
)
