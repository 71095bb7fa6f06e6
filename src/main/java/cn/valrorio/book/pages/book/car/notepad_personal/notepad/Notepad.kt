/*
 * Adapts the shared car notepad page for personal notes. Incoming params get personal fields
 * forced in, either inside the first nested map found under data, params or param, or at the top
 * level. Navigation to the common records route is redirected to the personal records route with
 * type set to my. The three other composables only forward to CashbookCarNotepadPersonalPage.
 */
package cn.valrorio.book.pages.book.car.notepad_personal.notepad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.car.notepad.notepad.CashbookCarNotepadPage

private const val COMMON_RECORDS_ROUTE = "pages/book/car/notepad/records/records"

private const val PERSONAL_RECORDS_ROUTE = "pages/book/car/notepad-personal/records/records"

private const val NOTE_TYPE_MY = "my"

@Composable
fun Notepad(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCarNotepadPersonalPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun NotepadPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCarNotepadPersonalPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CarNotepadPersonalNotepadPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCarNotepadPersonalPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CashbookCarNotepadPersonalPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the conversion reruns only when a non-equal params map arrives.
    val notepadParams = remember(params) {
        toPersonalNotepadParams(params)
    }

    CashbookCarNotepadPage(
        params = notepadParams,
        onBack = onBack,
        onNavigate = { route, routeParams ->
            if (route == COMMON_RECORDS_ROUTE) {
                onNavigate(PERSONAL_RECORDS_ROUTE, toPersonalRecordsParams(routeParams))
            } else {
                onNavigate(route, routeParams)
            }
        }
    )
}

/**
 * 把个人随笔的传参统一收敛到 data/params/param 所在对象。
 */
private fun toPersonalNotepadParams(source: Map<String, Any>): Map<String, Any> {
    val dataMap = asRouteMap(source["data"])
    val paramsMap = asRouteMap(source["params"])
    val paramMap = asRouteMap(source["param"])

    // The keys are checked in priority order data, params, param, and only the first map found is
    // rewritten. For example, {params: {id: 1}} becomes {params: {id: 1, type: my, ...}} with its
    // other entries kept. If none of the three holds a map, the fields go into the top-level map
    // itself.
    return when {
        dataMap != null -> copyWith(
            source = source,
            key = "data",
            value = forcePersonalFields(dataMap)
        )

        paramsMap != null -> copyWith(
            source = source,
            key = "params",
            value = forcePersonalFields(paramsMap)
        )

        paramMap != null -> copyWith(
            source = source,
            key = "param",
            value = forcePersonalFields(paramMap)
        )

        else -> forcePersonalFields(source)
    }
}

private fun toPersonalRecordsParams(source: Map<String, Any?>): Map<String, Any?> {
    // Copying leaves the caller's map untouched, and any type already present is replaced.
    return LinkedHashMap<String, Any?>(source).apply {
        put("type", NOTE_TYPE_MY)
    }
}

private fun forcePersonalFields(source: Map<String, Any>): Map<String, Any> {
    // put overwrites any caller-supplied values for these keys, so the forced values always win.
    return LinkedHashMap<String, Any>(source).apply {
        put("type", NOTE_TYPE_MY)
        put("canModifyInfo", true)
        put("createTipText", "注：个人便签内容仅自己可见。")
        put("carTitleVerticalPadding", 5)
        put("imageRowHeight", 65)
    }
}

private fun copyWith(
    source: Map<String, Any>,
    key: String,
    value: Map<String, Any>
): Map<String, Any> {
    return LinkedHashMap<String, Any>(source).apply {
        put(key, value)
    }
}

/**
 * The cast checks only that the value is a Map, not its key or value types; null or any non-map
 * yields null.
 */
private fun asRouteMap(value: Any?): Map<String, Any>? {
    return value as? Map<String, Any>
}
