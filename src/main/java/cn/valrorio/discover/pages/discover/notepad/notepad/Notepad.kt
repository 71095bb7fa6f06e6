package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private const val MAX_RETRY_COUNT = 2
private const val NOTEPAD_ADD_ROUTE = "pages/discover/notepad/add/add"
private const val PAGE_SIZE = 10
private val NotepadLogger = Logger("DiscoverNotepad")

/**
 * One row of the list; the full text is in NotepadDetail.
 */
data class NotepadItem(
    val id: String,
    val title: String,
    val createTime: String
)

data class NotepadDetail(
    val id: String,
    val userId: String,
    val title: String,
    val content: String,
    val createTime: String
)

/**
 * The list screen's load status: Loading until a fetch finishes, then Loaded or Error with a
 * message to show.
 */
sealed interface NotepadListState {
    data object Loading : NotepadListState
    data object Loaded : NotepadListState
    data class Error(val message: String) : NotepadListState
}

/**
 * Defaults let the page be built with no arguments; the default callbacks do nothing, so back and
 * navigation are ignored.
 */
@Composable
fun NotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    NotepadScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Like NotepadPage, this forwards unchanged to NotepadScreen, so any of these entry points renders
 * the same screen with the same params and callbacks.
 */
@Composable
fun DiscoverNotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    NotepadScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverNotepadNotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    NotepadScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverNotepadNotepadNotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    NotepadScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}
