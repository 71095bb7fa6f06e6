/*
 * Author of a notepad record; by default the name is empty and the user id is zero.
 */
package cn.valrorio.book.pages.book.car.notepad.records

internal data class NotepadRecordPerson(
    val name: String = "",
    val userId: Long = 0,
)
