/*
 * Pairs a name with a numeric user id, defaulting to empty and zero.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

data class NotepadPerson(
    val name: String = "",
    val userId: Long = 0,
)
