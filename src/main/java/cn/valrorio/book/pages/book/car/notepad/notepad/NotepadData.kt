package cn.valrorio.book.pages.book.car.notepad.notepad

// 记录数据
data class NotepadData(
  val id: Long = 0,
  val content: String = "",
  val imgList: List<String> = emptyList(),
  val person: NotepadPerson = NotepadPerson(),
  val date: String = "",
)
