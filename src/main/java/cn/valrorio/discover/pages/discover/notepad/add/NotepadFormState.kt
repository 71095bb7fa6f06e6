package cn.valrorio.discover.pages.discover.notepad.add

/** 记事本表单的状态。 */
    internal data class NotepadFormState(
        val id: Long = 0,
        val name: String = "",
        val content: String = "",
        val imgList: List<String> = emptyList(),
        val date: String = "",
        val alarmDate: String = "",
        val period: Int = 0,
        val toAlarm: Boolean = false
    )
