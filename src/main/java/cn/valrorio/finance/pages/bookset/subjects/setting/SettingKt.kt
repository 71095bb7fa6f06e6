/*
 * Holds the helpers for the subject setting page, which keep its state in Compose MutableState
 * holders read and written through small get/set functions. parseRouteData fills the state from
 * route data and builds the tabs from the bookset rule. applySubjectLists then fills the per-tab
 * subject lists. syncSubjectSelected re-marks the selected subjects when the debit or credit code
 * changes. The hasXxxRequestParams checks gate requests on ids being positive and, for settings,
 * on a non-blank name.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun getPageTitle(state: MutableState<String>): String = state.value
internal fun getName(state: MutableState<String>): String = state.value
internal fun getJieCode(state: MutableState<String>): String = state.value
internal fun getJieName(state: MutableState<String>): String = state.value
internal fun getDaiCode(state: MutableState<String>): String = state.value
internal fun getDaiName(state: MutableState<String>): String = state.value
internal fun getType(state: MutableIntState): Int = state.intValue
internal fun getBookId(state: MutableState<Long>): Long = state.value
private fun setBookId(state: MutableState<Long>, value: Long) { state.value = value }
private fun getSearchText(state: MutableState<String>): String = state.value
internal fun getSelectedTab(state: MutableIntState): Int = state.intValue
internal fun getBooksetInfo(state: MutableState<SettingBooksetInfo>): SettingBooksetInfo = state.value
internal fun getTabs(state: MutableState<List<SettingTabItem>>): List<SettingTabItem> = state.value
private fun getSubjects(state: MutableState<List<SettingSubItem>>): List<SettingSubItem> = state.value
internal fun getBindItems(state: MutableState<List<SettingBindItem>>): List<SettingBindItem> = state.value
internal fun getSubListMap(state: MutableState<Map<Int, List<SettingSubItem>>>): Map<Int, List<SettingSubItem>> = state.value
private fun getChecked(state: MutableState<Boolean>): Boolean = state.value
private fun setChecked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * A tab with no entry yields an empty list rather than null.
 */
internal fun getSubListFor(state: MutableState<Map<Int, List<SettingSubItem>>>, tabType: Int): List<SettingSubItem> {
    return getSubListMap(state)[tabType].orEmpty()
}

/**
 * Copies the map and replaces one entry, so the state receives a new map instance instead of a
 * mutated one.
 */
internal fun setSubList(
    state: MutableState<Map<Int, List<SettingSubItem>>>,
    tabType: Int,
    items: List<SettingSubItem>,
) {
    setSubListMap(state, getSubListMap(state).toMutableMap().apply { put(tabType, items) })
}

/**
 * Each id must be strictly positive, so zero or negative defaults from parsing fail the check.
 */
internal fun hasBindRequestParams(
    lid: Long,
    type: MutableIntState,
    bookId: MutableState<Long>,
    bookset: MutableState<SettingBooksetInfo>,
): Boolean {
    return lid > 0 &&
        getType(type) > 0 &&
        getBookId(bookId) > 0 &&
        getBooksetInfo(bookset).bsId > 0
}

/**
 * A name of only spaces trims to empty and fails, even when all ids are valid.
 */
internal fun hasSettingRequestParams(
    lid: Long,
    type: MutableIntState,
    bookId: MutableState<Long>,
    bookset: MutableState<SettingBooksetInfo>,
    name: MutableState<String>,
): Boolean {
    return hasBindRequestParams(
        lid = lid,
        type = type,
        bookId = bookId,
        bookset = bookset,
    ) && getName(name).trim().isNotEmpty()
}

/**
 * Only the entries for tabs 100 and 0 to 5 are rewritten; other tab lists keep their selection
 * flags as they are.
 */
internal fun syncSubjectSelected(
    subListMap: MutableState<Map<Int, List<SettingSubItem>>>,
    subjectJieCode: MutableState<String>,
    subjectDaiCode: MutableState<String>,
) {
    val leafTypes = listOf(100, 0, 1, 2, 3, 4, 5)
    setSubListMap(subListMap, getSubListMap(subListMap).mapValues { (tabType, items) ->
        if (tabType in leafTypes) {
            // An item is selected when its code matches either the debit or the credit code, so
            // one subject can match both.
            items.map { item -> item.copy(selected = item.code == getJieCode(subjectJieCode) || item.code == getDaiCode(subjectDaiCode)) }
        } else {
            items
        }
    })
}

internal fun parseRouteData(
    data: Map<String, Any?>,
    type: MutableIntState,
    name: MutableState<String>,
    jieCode: MutableState<String>,
    jieName: MutableState<String>,
    daiCode: MutableState<String>,
    daiName: MutableState<String>,
    bookId: MutableState<Long>,
    bookset: MutableState<SettingBooksetInfo>,
    tabs: MutableState<List<SettingTabItem>>,
    pageTitle: MutableState<String>,
) {
    // The current type and book id are passed as the fallback arguments to the conversions; the
    // string fields get no fallback.
    setType(type, data["type"].asInt(getType(type)))
    setName(name, data["name"].asString())
    setJieCode(jieCode, data["jie"].asString())
    setJieName(jieName, data["jieName"].asString())
    setDaiCode(daiCode, data["dai"].asString())
    setDaiName(daiName, data["daiName"].asString())
    setBookId(bookId, data["bookId"].asLong(getBookId(bookId)))
    // Uses a nested "bookset" map first, then the top-level data, but only when it gives a bsId
    // above 0, and otherwise an empty info.
    setBooksetInfo(
        bookset,
        data["bookset"].asMap()?.toSettingBooksetInfo()
            ?: data.toSettingBooksetInfo().takeIf { it.bsId > 0 }
            ?: SettingBooksetInfo(),
    )
    // Must run after the bookset is set, since the tabs come from its rule.
    setTabs(tabs, buildSettingTabs(getBooksetInfo(bookset).booksetRule))
    // Removes every "__" from the name, so "__Cash" gives "Cash", while "__" or a blank name falls
    // back to the default title.
    setPageTitle(pageTitle, getName(name).replace("__", "").ifBlank { "设置" })
}

internal fun applySubjectLists(
    tabs: MutableState<List<SettingTabItem>>,
    jieCode: MutableState<String>,
    daiCode: MutableState<String>,
    listMap: MutableState<Map<Int, List<SettingSubItem>>>,
    items: List<SettingSubItem>,
) {
    // Rebuilds the lists only for tabs below 6 or equal to 100; tab 100 takes every active item,
    // and any other tab takes active items whose type equals its tabType.
    val nextLists = buildMap {
        getTabs(tabs).filter { it.tabType < 6 || it.tabType == 100 }.forEach { tab ->
            val matched = items.filter { it.status && (tab.tabType == 100 || it.type == tab.tabType) }
            // The whole item list goes to toLeafSubjects together with the matches, and selection
            // is marked against the current codes.
            put(tab.tabType, matched.toLeafSubjects(items).map { item ->
                item.copy(selected = item.code == getJieCode(jieCode) || item.code == getDaiCode(daiCode))
            })
        }
    }
    // Keeps the old lists for keys of 6 or more and overwrites them with the new ones. An old key
    // such as 3 with no current tab is dropped, while an old key 7 survives.
    setSubListMap(listMap, getSubListMap(listMap).filterKeys { it >= 6 }.toMutableMap().apply { putAll(nextLists) })
}

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> setBooksetInfo(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setDaiCode(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setDaiName(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setJieCode(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setJieName(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setName(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setPageTitle(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSubListMap(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setTabs(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setType(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}
