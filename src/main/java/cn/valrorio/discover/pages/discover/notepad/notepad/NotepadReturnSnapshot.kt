package cn.valrorio.discover.pages.discover.notepad.notepad

/**
 * 页面返回时的快照，用于恢复列表数据与浏览位置。
 */
internal data class NotepadReturnSnapshot(
    val dataList: List<NotepadUiItem>,
    val search: String,
    val pageIndex: Int,
    val isLastPage: Boolean,
    val listIndex: Int,
    val listOffset: Int
)
