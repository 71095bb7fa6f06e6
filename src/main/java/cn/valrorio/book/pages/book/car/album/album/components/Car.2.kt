package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.runtime.MutableState

fun noOp() {}

fun noOp2() {}

fun noOp3() {}

fun noOp4() {}

fun onReorder(from: Int, to: Int) {}

fun onUnusedKey(key: String, index: Int) {}

fun onText(value: String) {}

fun createDefaultUploadState(key: String, index: Int): AlbumUploadState = AlbumUploadState()

fun onUploadFailed(key: String, index: Int, failed: Boolean, error: Throwable?) {}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMainList(mainList: MutableState<List<AlbumImageNode>>): List<AlbumImageNode> = mainList.value

private fun canDragSort(
    enabled: Boolean,
    saving: Boolean,
    getUploadState: (String, Int) -> AlbumUploadState,
    mainList: MutableState<List<AlbumImageNode>>
): Boolean {
    // Sorting is blocked while saving or while any main image is still uploading.
    return enabled && !saving && !readMainList(mainList).hasUploadingMain(getUploadState)
}

// Reorders only the local list; the owner is notified through commitMoveMain.
private fun previewMoveMain(mainList: MutableState<List<AlbumImageNode>>, from: Int, to: Int) {
    // Equal or out-of-range indices leave the list untouched.
    if (from == to || from !in readMainList(mainList).indices || to !in readMainList(mainList).indices) return
    val newList = readMainList(mainList).toMutableList()
    // Removing first shifts later items down, so "to" indexes the shortened list: [A,B,C] with
    // from 0, to 2 gives [B,C,A].
    newList.add(to, newList.removeAt(from))
    mainList.value = newList
}

private fun commitMoveMain(
    onReorderMainAlbum: (Int, Int) -> Unit,
    mainList: MutableState<List<AlbumImageNode>>,
    from: Int,
    to: Int
) {
    // Same guard as the preview, so no-op or out-of-range moves never reach the owner.
    if (from == to || from !in readMainList(mainList).indices || to !in readMainList(mainList).indices) return
    onReorderMainAlbum(from, to)
}

private fun onFlagChanged(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}
