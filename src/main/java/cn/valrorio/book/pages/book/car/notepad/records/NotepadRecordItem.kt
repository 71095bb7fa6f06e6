/*
 * One notepad record with its text, images, type, author and date; every field defaults to empty.
 */
package cn.valrorio.book.pages.book.car.notepad.records

internal data class NotepadRecordItem(
    val content: String = "",
    val imgList: List<String> = emptyList(),
    val recordType: String = "",
    val person: NotepadRecordPerson = NotepadRecordPerson(),
    val date: String = "",
)
