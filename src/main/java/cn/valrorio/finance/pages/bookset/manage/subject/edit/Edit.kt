/*
 * Opens the subject editor in edit mode. The page turns its navigation arguments into a map
 * holding the page mode and, when found, the route parameters, then passes that map with both
 * callbacks to SubjectEditor.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.edit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.finance.pages.bookset.manage.subject.components.SubjectEditor
import org.json.JSONObject

// ── 页面入口 ────────────────────────────────────────────────

/**
 * 科目编辑页面入口
 */
@Composable
fun SubjectEditPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the conversion reruns only when a different argument map arrives.
    val editorParams = remember(params) {
        toSubjectEditorParams(params, PAGE_MODE_EDIT)
    }
    SubjectEditor(
        params = editorParams,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

private fun toSubjectEditorParams(
    params: Map<String, Any?>,
    pageMode: String
): Map<String, Any?> {
    // The first of param, params or routeParam that holds a Map, JSONObject or parsable JSON
    // string wins; otherwise the whole map is used. For example {param: "{\"id\":3}"} gives {id:
    // 3}, {id: 3} is used as is, and an empty map leaves routeParam out.
    val routeParam = asMap(params["param"])
        ?: asMap(params["params"])
        ?: asMap(params["routeParam"])
        ?: params.takeIf { it.isNotEmpty() }

    return buildMap {
        put("pageMode", pageMode)
        routeParam?.let { put("routeParam", it) }
    }
}

// 支持 Map、JSONObject 与 JSON 字符串三种参数形式，无法解析时返回 null
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // Nested JSONObject values become maps recursively and JSONObject.NULL becomes null, while
        // JSONArray values are kept unchanged.
        result[key] = when (val item = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> item.toMap()
            else -> item
        }
    }
    return result
}

private const val PAGE_MODE_EDIT = "edit"
