/*
 * Screen for adding a subject, which reshapes incoming route params into SubjectEditor's expected
 * map and lets that editor, set to add mode, render the whole page.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.add

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.valrorio.finance.pages.bookset.manage.subject.components.SubjectEditor

import org.json.JSONObject

@Composable
fun SubjectAddPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so the conversion reruns only when a different params map arrives.
    val editorParams = remember(params) { params.toSubjectEditorParams(PAGE_MODE_ADD) }
    SubjectEditor(params = editorParams, onBack = onBack)
}

private const val PAGE_MODE_ADD = "add"

// Route params may be nested under one of several keys, or be the map itself.
private fun Map<String, Any>.toSubjectEditorParams(mode: String): Map<String, Any> {
    // Keys are tried in order param, params, routeParam; a nested value that cannot be read as a
    // map falls through, and an empty outer map leaves routeParam out.
    val routeParam = asMap(this["param"]) ?: asMap(this["params"]) ?: asMap(this["routeParam"]) ?: this.takeIf { it.isNotEmpty() }
    return buildMap {
        put("pageMode", mode)
        if (routeParam != null) {
            put("routeParam", routeParam)
        }
    }
}

/**
 * Map keys are stringified, and a String is parsed as JSON text; failed parses and other types
 * give null.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

private fun JSONObject.toMap(): Map<String, Any?> = buildMap {
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        when (val child = opt(key)) {
            is JSONObject -> put(key, child.toMap())
            // JSONObject.NULL becomes a Kotlin null; nested JSONArray values are stored unchanged.
            JSONObject.NULL -> put(key, null)
            else -> put(key, child)
        }
    }
}
