/*
 * Compose entry points that open the shared car notepad records page for personal notes only. Each
 * public composable ends in CashbookCarNotepadPersonalRecordsPage, which rewrites the route params
 * so a "type" of "my" is set, then hands them to CashbookCarNotepadRecordsPage along with the
 * unchanged callbacks.
 */
package cn.valrorio.book.pages.book.car.notepad_personal.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.car.notepad.records.CashbookCarNotepadRecordsPage

/**
 * Value written under the "type" key of whichever map gets rewritten.
 */
private const val NOTE_TYPE_MY = "my"

typealias NativeRouteParams = Map<String, Any?>
typealias NativeNavigator = (String, Map<String, Any?>) -> Unit

/**
 * This and the next three composables pass their arguments unchanged to
 * CashbookCarNotepadPersonalRecordsPage.
 */
@Composable
fun Records(
    params: NativeRouteParams = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: NativeNavigator = { _, _ -> },
) = CashbookCarNotepadPersonalRecordsPage(params, onBack, onNavigate)

@Composable
fun RecordsPage(params: NativeRouteParams = emptyMap(), onBack: () -> Unit = {}, onNavigate: NativeNavigator = { _, _ -> }) =
    CashbookCarNotepadPersonalRecordsPage(params, onBack, onNavigate)

@Composable
fun NotepadPersonalRecordsPage(params: NativeRouteParams = emptyMap(), onBack: () -> Unit = {}, onNavigate: NativeNavigator = { _, _ -> }) =
    CashbookCarNotepadPersonalRecordsPage(params, onBack, onNavigate)

@Composable
fun CarNotepadPersonalRecordsPage(params: NativeRouteParams = emptyMap(), onBack: () -> Unit = {}, onNavigate: NativeNavigator = { _, _ -> }) =
    CashbookCarNotepadPersonalRecordsPage(params, onBack, onNavigate)

@Composable
fun CashbookCarNotepadPersonalRecordsPage(
    params: NativeRouteParams = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: NativeNavigator = { _, _ -> },
) {
    // Keyed on params, so the copy is rebuilt only when params stops being equal to the previous
    // map, not on every recomposition.
    val pageParams = remember(params) { params.toPersonalRecordsParams() }
    CashbookCarNotepadRecordsPage(pageParams, onBack, onNavigate)
}

// Sets the personal note type on the first nested route map found, or on the params themselves.
private fun NativeRouteParams.toPersonalRecordsParams(): NativeRouteParams {
    val dataMap = asRouteMap(this["data"])
    val paramsMap = asRouteMap(this["params"])
    val paramMap = asRouteMap(this["param"])

    // Priority is data, then params, then param: with both "data" and "param" maps present, only
    // the "data" map gets the type. Other top-level entries are kept.
    return when {
        dataMap != null -> copyWith("data", dataMap.forcePersonalType())
        paramsMap != null -> copyWith("params", paramsMap.forcePersonalType())
        paramMap != null -> copyWith("param", paramMap.forcePersonalType())
        else -> forcePersonalType()
    }
}

/**
 * Works on a copy, leaving the source map unmodified, and overwrites any existing "type".
 */
private fun NativeRouteParams.forcePersonalType(): NativeRouteParams = toMutableMap().apply {
    this["type"] = NOTE_TYPE_MY
}

private fun NativeRouteParams.copyWith(key: String, value: NativeRouteParams): NativeRouteParams = toMutableMap().apply {
    this[key] = value
}

/**
 * A non-map value, such as a string under "data", gives null, so the next key is tried.
 */
private fun asRouteMap(value: Any?): NativeRouteParams? {
    if (value !is Map<*, *>) return null
    @Suppress("UNCHECKED_CAST")
    return value as NativeRouteParams
}
