package cn.valrorio.discover.pages.discover.notepad.notepad

/**
 * 记事本列表 UI 模型。
 */
data class NotepadUiItem(
    val id: Long = 0L,
    val name: String = "",
    val date: String = "",
    val dateStr: String = "",
    val content: String = "",
    val imgList: List<String> = emptyList(),
    val isAlarm: Boolean = false,
    val alarmDate: String = "",
    val period: Int = 0
)
