package cn.valrorio.book.pages.book.car.notepad.notepad

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger

private const val NOTE_TYPE_COMMON = "common"

private const val PAGE_VISIT_ID = 66

private const val RECORDS_ROUTE = "pages/book/car/notepad/records/records"

private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"

private val NotepadRed = Color(0xFFC40000)

private val logger = Logger("BookCarNotepad")

/**
 * Notepad, NotepadPage and CarNotepadNotepadPage behave identically. Called with no arguments,
 * they pass empty params, and back and navigation do nothing.
 */
@Composable
fun Notepad(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCarNotepadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun NotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCarNotepadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarNotepadNotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCarNotepadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * The three entry points above all end here, so a change to NotepadScreen's parameters needs
 * editing only this forwarding call in this file.
 */
@Composable
fun CashbookCarNotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) = NotepadScreen(params = params, onBack = onBack, onNavigate = onNavigate)
