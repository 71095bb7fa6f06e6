package cn.valrorio.finance.pages.bookset.manage.subject.subject

import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode
import org.json.JSONArray
import org.json.JSONObject

private fun buildSubjectListSnapshot(
    all: List<SubjectTreeNode>,
    keyword: String
): SubjectListSnapshot {
    // Children are cleared so the flat list and the rebuilt tree never share nested nodes from a
    // previous build.
    val allNodes = all.map { it.copy(children = emptyList()) }
    val filtered = allNodes.filterByKeyword(keyword)
    val grouped = filtered.toSubjectTree().groupBy { it.type }
    return SubjectListSnapshot(allNodes, grouped)
}

private fun List<SubjectTreeNode>.toSubjectTree(): List<SubjectTreeNode> {
    val rows = this.map { it.copy(children = emptyList()) }
    val byCode = rows.associateBy { it.code }
    val childrenByParent = linkedMapOf<String, MutableList<SubjectTreeNode>>()
    val roots = mutableListOf<SubjectTreeNode>()

    rows.forEach { item ->
        val parent = item.parent
        // A node whose parent code is blank or not present in this list becomes a root, so
        // filtering out an ancestor promotes its descendants instead of dropping them.
        if (parent.isNotBlank() && byCode.containsKey(parent)) {
            childrenByParent.getOrPut(parent) { mutableListOf() }.add(item)
        } else {
            roots.add(item)
        }
    }

    // Recurses once per level; a cycle in parent codes is never reached because cycle members are
    // never roots.
    fun attachChildren(node: SubjectTreeNode): SubjectTreeNode {
        val children = childrenByParent[node.code].orEmpty()
            .sortedWith(subjectCodeComparator())
            .map { child -> attachChildren(child) }
        return node.copy(children = children)
    }

    val sortedRoots = roots.sortedWith(subjectCodeComparator())

    return sortedRoots.map { root -> attachChildren(root) }
}

// Numeric codes in numeric order first, ties broken by the code text.
private fun subjectCodeComparator(): Comparator<SubjectTreeNode> =
    compareBy<SubjectTreeNode>({ it.code.toLongOrNull() ?: Long.MAX_VALUE }, { it.code })

/**
 * Builds the code for a new child by incrementing the last child's own suffix, padded to len + 1
 * digits; with len 3 and no children this gives "0001", and a last child "1001003" under parent
 * "1001" gives "0004".
 */
private fun makeNextCode(children: List<SubjectTreeNode>, len: Int): String {
    if (children.isEmpty()) return "1".padStart(len + 1, '0')
    // Relies on children being ordered so the last one holds the highest suffix; a suffix that is
    // not numeric counts as 0, giving "…1".
    val last = children.last().let { last -> last.code.removePrefix(last.parent) }
    val next = (last.toLongOrNull() ?: 0L) + 1L
    return next.toString().padStart(len + 1, '0')
}

/**
 * Any child node may be deleted; a top-level node only when isCst is set and no node lists it as
 * parent.
 */
private fun SubjectTreeNode.canDeleteIn(list: List<SubjectTreeNode>) =
    if (parent.isNotBlank()) true
    else if (!isCst) false
    else list.none { it.parent == code }

/**
 * Counts ancestors found in list by following parent codes; the walk stops at the first parent
 * code that is absent, and isAdd adds one level for a node about to be created beneath this one.
 */
private fun SubjectTreeNode.levelIn(list: List<SubjectTreeNode>, isAdd: Boolean): Int {
    var result = 0
    if (parent.isNotBlank()) {
        fun walk(node: SubjectTreeNode) {
            val item = list.firstOrNull { it.code == node.parent } ?: return
            result += 1
            walk(item)
        }
        walk(this)
    }
    if (isAdd) result += 1
    return result
}

/**
 * Prefers "code" and falls back to "status", then to 0 when neither reads as a number.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().also { result ->
            this.forEach { (key, value) ->
                result[key.toString()] = value.toJsonValue()
            }
        }

        is JSONObject -> this.toMap()
        is String -> runCatching {
            JSONObject(this).toMap()
        }.getOrNull()

        else -> null
    }
}

private fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> this.map { it.toJsonValue() }
        is Array<*> -> this.map { it.toJsonValue() }
        is JSONArray -> this.toListValue()
        is String -> runCatching {
            JSONArray(this).toListValue()
        }.getOrNull() ?: emptyList()

        else -> emptyList()
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        // JSONObject.NULL is treated like null so JSON nulls yield the default instead of the text
        // "null".
        null, JSONObject.NULL -> default
        is String -> this.ifBlank { default }
        is Number, is Boolean -> this.toString()
        else -> default
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: this.toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> this == "1" || equals("true", true)
        else -> default
    }
}

// Long.MIN_VALUE marks entries that could not be read as a number.
private fun Any?.asLongList(): List<Long> {
    return this.asList().mapNotNull {
        // A real Long.MIN_VALUE entry is also dropped.
        val parsed = it.asLong(Long.MIN_VALUE)
        if (parsed == Long.MIN_VALUE) null else parsed
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = this.opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).toJsonValue() }
}

/**
 * Converts org.json containers recursively into plain maps and lists so callers see only Kotlin
 * types.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

private fun setLongStateOne(state: androidx.compose.runtime.MutableLongState, value: Long) { state.longValue = value }
private fun setIntStateOne(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun setIntListState(state: androidx.compose.runtime.MutableState<List<Int>>, list: List<Int>) { state.value = list }
private fun setTabItemsState(state: androidx.compose.runtime.MutableState<List<SubjectTabItem>>, list: List<SubjectTabItem>) { state.value = list }
private fun setIntStateTwo(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun setStringState(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setTreeNodesState(state: androidx.compose.runtime.MutableState<List<SubjectTreeNode>>, list: List<SubjectTreeNode>) { state.value = list }
private fun setGroupedNodesState(
    state: androidx.compose.runtime.MutableState<Map<Int, List<SubjectTreeNode>>>,
    map: Map<Int, List<SubjectTreeNode>>
) { state.value = map }
private fun setLongStateTwo(state: androidx.compose.runtime.MutableLongState, value: Long) { state.longValue = value }
private fun readPageAction(action: androidx.compose.runtime.State<suspend () -> Unit>): suspend () -> Unit = action.value
