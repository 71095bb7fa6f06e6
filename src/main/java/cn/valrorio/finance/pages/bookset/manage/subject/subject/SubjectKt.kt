/*
 * Keeps the subject page's Compose state in step with the data behind it. rebuildSubjectLists
 * turns the full node list and a keyword into flat and grouped lists on a background dispatcher,
 * then publishes them and bumps a version counter. loadBooksetMeta works out the current bookset
 * id, resets rule, encoder and tabs to defaults, then overwrites them from the matching bookset
 * entity. The callers own the state holders, and these functions read and write them only through
 * the small helpers.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun getBsIdValue(state: MutableLongState): Long = state.longValue

internal fun getRuleValue(state: MutableIntState): Int = state.intValue

internal fun getEncoderValue(state: MutableState<List<Int>>): List<Int> = state.value

private fun getTabsValue(state: MutableState<List<SubjectTabItem>>): List<SubjectTabItem> = state.value

private fun getTabIndexValue(state: MutableIntState): Int = state.intValue

private fun getQueryValue(state: MutableState<String>): String = state.value

internal fun getFlatValue(state: MutableState<List<SubjectTreeNode>>): List<SubjectTreeNode> = state.value

private fun getGroupedValue(state: MutableState<Map<Int, List<SubjectTreeNode>>>): Map<Int, List<SubjectTreeNode>> = state.value

private fun getVersionValue(state: MutableLongState): Long = state.longValue

private fun getExpandedValue(state: MutableState<Boolean>): Boolean = state.value

private fun setExpandedValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCollapsedValue(state: MutableState<Boolean>): Boolean = state.value

private fun setCollapsedValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun tabCount(state: MutableState<List<SubjectTabItem>>): Int = getTabsValue(state).size

/**
 * query defaults to the query state's value read when the call is made, so a caller can pass a
 * newer keyword than the state holds yet.
 */
internal suspend fun rebuildSubjectLists(
    queryState: MutableState<String>,
    flatState: MutableState<List<SubjectTreeNode>>,
    groupedState: MutableState<Map<Int, List<SubjectTreeNode>>>,
    versionState: MutableLongState,
    all: List<SubjectTreeNode>,
    query: String = getQueryValue(queryState)
) {
    // The snapshot is built off the main thread on Dispatchers.Default, and the writes below run
    // back on the caller's context once it returns.
    val snapshot = withContext(Dispatchers.Default) {
        buildSubjectListSnapshot(all = all, keyword = query)
    }
    setFlatValue(flatState, snapshot.flat)
    setGroupedValue(groupedState, snapshot.grouped)
    // Version is bumped last, after both lists are replaced, so anything keyed on it sees flat and
    // grouped already updated; for example 3 becomes 4.
    setVersionValue(versionState, getVersionValue(versionState) + 1L)
}

internal suspend fun loadBooksetMeta(
    logger: Logger,
    bsIdState: MutableLongState,
    ruleState: MutableIntState,
    encoderState: MutableState<List<Int>>,
    tabsState: MutableState<List<SubjectTabItem>>,
    userId: Long,
    tabIndexState: MutableIntState
) {
    // A positive id already in state is kept; zero or a negative id falls back to the service's
    // current id, which is then written back.
    val currentBsId = getBsIdValue(bsIdState).takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
    setBsIdValue(bsIdState, currentBsId)

    // 先重置为默认编码方案，再按当前账套加载。
    setRuleValue(ruleState, 0)
    setEncoderValue(encoderState, listOf(4, 2, 2, 2))
    setTabsValue(tabsState, createSubjectTabs(0))
    // With no usable bookset id, the defaults just set stay in place.
    if (currentBsId <= 0L) return

    try {
        val entities = withContext(Dispatchers.IO) { dbManager.listBooksetEntities() }
        // Prefers an entity for this bookset owned by userId, where a userId of zero or less
        // matches any owner; failing that, it takes the first entity with the bookset id, or null
        // if there is none.
        val me = entities.firstOrNull { it.bsId == currentBsId && (userId <= 0L || it.userId == userId) }
            ?: entities.firstOrNull { it.bsId == currentBsId }
        val meta = me.parseSubjectBooksetMeta()
        setRuleValue(ruleState, meta.rule)
        // An empty encoder from the meta is replaced with the default list.
        setEncoderValue(encoderState, meta.encoder.ifEmpty { listOf(4, 2, 2, 2) })
        setTabsValue(tabsState, createSubjectTabs(getRuleValue(ruleState)))
        // Clamps the previous tab index to the new tabs: with 3 tabs, index 5 becomes 2; with no
        // tabs lastIndex is -1, raised to 0, so the index becomes 0.
        setTabIndexValue(tabIndexState, getTabIndexValue(tabIndexState).coerceIn(0, (getTabsValue(tabsState).lastIndex).coerceAtLeast(0)))
    } catch (e: Exception) {
        logger.error("[BooksetSubject] load bookset failed", e.message ?: e)
        setRuleValue(ruleState, 0)
        setEncoderValue(encoderState, listOf(4, 2, 2, 2))
        setTabsValue(tabsState, createSubjectTabs(0))
        setTabIndexValue(tabIndexState, 0)
    }
}

// Plain reads and writes of the page state that the handlers above go through.
internal fun <T> setBsIdValue(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setEncoderValue(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setFlatValue(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setGroupedValue(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setRuleValue(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setTabIndexValue(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setTabsValue(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setVersionValue(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}
