package cn.valrorio.discover.pages.discover.notepad.add

/** 分享所需的展示信息。 */
    internal data class NotepadShareData(
        val link: String = "",
        val title: String = "",
        val summary: String = "",
        val imageUrl: String = "",
        val dates: List<String> = emptyList()
    )
