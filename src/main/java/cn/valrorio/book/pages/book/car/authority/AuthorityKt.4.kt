package cn.valrorio.book.pages.book.car.authority

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * An index outside the list matches no element, so the result is an unchanged copy of the same
 * size.
 */
private fun <T> List<T>.replaceAt(index: Int, value: T): List<T> = mapIndexed { idx, item ->
    if (idx == index) value else item
}

@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    // JSONObject.NULL is treated like Kotlin null so a JSON null field reads as absent rather than
    // as an object.
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalizeJsonValue(v) }
        is JSONObject -> toMapValue(value)
        is String -> runCatching { JSONObject(value.trim()) }
            .getOrNull()
            ?.let(::toMapValue)
        else -> null
    }
}

private fun asMapList(value: Any?): List<Map<String, Any?>> {
    if (value == null || value == JSONObject.NULL) return emptyList()
    return when (value) {
        is List<*> -> value.mapNotNull(::asMap)
        is JSONArray -> (0 until value.length()).mapNotNull { idx -> asMap(value.opt(idx)) }
        is String -> runCatching { JSONArray(value.trim()) }
            .getOrNull()
            ?.let(::asMapList)
            ?: emptyList()
        else -> asMap(value)?.let { listOf(it) } ?: emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value.trim().ifBlank { defaultValue }
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "true", "是" -> true
            "0", "false", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun toMapValue(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { key ->
        normalizeJsonValue(json.opt(key))
    }

private fun normalizeJsonValue(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is JSONObject -> toMapValue(value)
        is JSONArray -> (0 until value.length()).map { normalizeJsonValue(value.opt(it)) }
        else -> value
    }
}

private fun titleColumnWidth() = 125.dp

/**
 * With exactly four roles, the columns total about 243.48dp (4 × 60.869568). Any other count uses
 * 65dp each.
 */
private fun roleColumnWidth(roleCount: Int) = if (roleCount == 4) 60.869568f.dp else 65.dp

private fun customColumnWidth() = 75.dp

private fun cashbookCarAuthorityPageBuilderLambda19(state: State<() -> Unit>): () -> Unit = state.value

private fun cashbookCarAuthorityPageBuilderLambda20(state: State<(String, Map<String, Any>) -> Unit>): (String, Map<String, Any>) -> Unit = state.value

private fun cashbookCarAuthorityPageBuilderLambda29(
    state: MutableState<AuthorityRouteState?>,
    routeState: AuthorityRouteState
) {
    state.value = routeState
}

private fun cashbookCarAuthorityPageBuilderLambda32(state: MutableState<Map<String, Any>?>, map: Map<String, Any>?) {
    state.value = map
}

private fun cashbookCarAuthorityPageBuilderLambda35(
    state: MutableState<List<AuthorityRoleState>>,
    list: List<AuthorityRoleState>
) {
    state.value = list
}

private fun cashbookCarAuthorityPageBuilderLambda38(
    state: MutableState<List<AuthorityRoleState>>,
    list: List<AuthorityRoleState>
) {
    state.value = list
}

@Composable
private fun authorityLambda4(
    map: Map<String, Any>,
    function: () -> Unit,
    function1: (String, Map<String, Any>) -> Unit
) {
    Authority(
        carInfo = map,
        goBack = function,
        onToAuthorizeDfs = function1
    )
}

@Composable
private fun authorityBottomBarLambda105(
    s: String,
    z: Boolean,
    z1: Boolean,
    function: () -> Unit,
    function1: () -> Unit
) {
    AuthorityBottomBar(
        s,
        z,
        z1,
        function,
        function1
    )
}

@Composable
private fun authorityButtonLambda109(
    s: String,
    z: Boolean,
    z1: Boolean,
    i: Int,
    modifier: Modifier,
    function: () -> Unit
) {
    AuthorityButton(s, z, z1, i, modifier, function)
}

@Composable
private fun authorityHeaderLambda87(
    list: List<AuthorityRoleState>,
    state: ScrollState,
    function: () -> Unit
) {
    AuthorityHeader(
        roleOptions = list,
        horizontalScrollState = state,
        onBackClick = function
    )
}

@Composable
private fun authorityPageLambda9(
    map: Map<String, Any>,
    function: () -> Unit,
    function1: (String, Map<String, Any>) -> Unit
) {
    AuthorityPage(
        carInfo = map,
        goBack = function,
        onToAuthorizeDfs = function1
    )
}

@Composable
private fun authorityPermissionRowLambda99(
    config: AuthorityRowConfig,
    z: Boolean,
    list: List<AuthorityRoleState>,
    map: Map<String, Any>,
    z1: Boolean,
    function: (Int, String) -> Unit
) {
    AuthorityPermissionRow(
        config = config,
        isGroupRow = z,
        roleOptions = list,
        checkStatus = map,
        canEdit = z1,
        onToggle = function
    )
}

@Composable
private fun authorityTitleColumnLambda92(list: List<AuthorityRowConfig>) {
    AuthorityTitleColumn(list)
}

@Composable
private fun bookCarAuthorityAuthorityPageLambda14(
    map: Map<String, Any>,
    function: () -> Unit,
    function1: (String, Map<String, Any>) -> Unit
) {
    BookCarAuthorityAuthorityPage(
        carInfo = map,
        goBack = function,
        onToAuthorizeDfs = function1
    )
}

@Composable
private fun cashbookCarAuthorityPageBuilderLambda78(
    map: Map<String, Any>,
    modifier: Modifier,
    function: () -> Unit,
    function1: (String, Map<String, Any>) -> Unit
) {
    CashbookCarAuthorityPageBuilder(
        carInfo = map,
        modifier = modifier,
        goBack = function,
        onToAuthorizeDfs = function1
    )
}

@Composable
private fun toggleCellLambda103(
    z: Boolean,
    z1: Boolean,
    f: Dp,
    function: () -> Unit
) {
    ToggleCell(z, z1, f, function)
}
