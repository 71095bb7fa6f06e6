package cn.valrorio.discover.pages.discover.notepad.notepad

/**
 * 记事本列表分页结果。
 */
internal data class NotepadListResult(
    val list: List<NotepadUiItem> = emptyList(),
    val isLastPage: Boolean = false
)
