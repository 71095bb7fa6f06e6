package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import android.view.View
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun unitAction() {}
private fun ignoreUnused(s: String, map: Map<String, String>) {}
private fun currentPuzzle(state: MutableState<PuzzleState>): PuzzleState = state.value
private fun firstRect(state: MutableState<Rect>): Rect = state.value
private fun secondRect(state: MutableState<Rect>): Rect = state.value
private fun reportLog(scope: CoroutineScope, type: String, content: String) {
    // The caller does not wait for the log to be sent.
    scope.launch(Dispatchers.IO) {
        systemService.reportBehaviorLog(type, content)
    }
}
private fun closePanels(state: MutableState<PuzzleState>) {
    setPuzzleState(state, currentPuzzle(state).copy(activePanel = null))
}
private fun cachePosterPath(state: MutableState<PuzzleState>, path: String) {
    setPuzzleState(state, currentPuzzle(state).withPosterPath(path))
}
private suspend fun exportPosterPath(state: MutableState<PuzzleState>, firstBounds: MutableState<Rect>, secondBounds: MutableState<Rect>, view: View): String {
    // A blank result means no snapshot was taken, and the caller then moves on to the source.
    val activity = Uni.currentActivity ?: return ""
    val context = activity.applicationContext ?: return ""
    // Index 0 captures the first bounds, and every other index, not only 1, captures the second.
    val bounds = if (currentPuzzle(state).puzzleIndex == 0) firstRect(firstBounds) else secondRect(secondBounds)
    // The view capture runs on the main dispatcher, and immediate skips a re-dispatch when the
    // caller is already on it.
    return withContext(Dispatchers.Main.immediate) {
        exportPosterSnapshot(context, view, bounds, currentPuzzle(state).puzzleIndex)
    }
}
// Tries the cached path, then a fresh snapshot, then a downloaded copy of the source, falling back to the source itself.
private suspend fun resolvePosterPath(state: MutableState<PuzzleState>, firstBounds: MutableState<Rect>, secondBounds: MutableState<Rect>, view: View): String {
    val cachedPath = currentPuzzle(state).currentPosterPath()
    if (cachedPath.isNotBlank()) return cachedPath
    val exportedPath = exportPosterPath(state, firstBounds, secondBounds, view)
    if (exportedPath.isNotBlank()) {
        // Storing the path makes the next call return at the cached check without capturing again.
        cachePosterPath(state, exportedPath)
        return exportedPath
    }
    val sourcePath = currentPuzzle(state).currentPosterSource()
    if (sourcePath.isBlank()) return ""
    // With no activity, the source is returned as it is and the download is skipped.
    val activity = Uni.currentActivity ?: return sourcePath
    val context = activity.applicationContext ?: return sourcePath
    val downloadedPath = withContext(Dispatchers.IO) {
        // The file extension is taken from the source path.
        downloadToCache(context, sourcePath, parseExt(sourcePath))
    }
    if (downloadedPath.isNotBlank()) {
        cachePosterPath(state, downloadedPath)
        return downloadedPath
    }
    return sourcePath
}
private suspend fun sharePdfLink(state: MutableState<PuzzleState>, linkUrl: String): Boolean {
    val pdf = currentPuzzle(state).normalizedPdfData()
    return systemShareService.share(
        ShareContent(ShareType.LINK, pdf.title, pdf.summary, linkUrl, pdf.imageUrl, enableImage = true)
    )
}
