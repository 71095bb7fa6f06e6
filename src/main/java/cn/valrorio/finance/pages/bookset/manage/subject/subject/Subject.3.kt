package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 初始化：同步当前账套ID，加载账套信息后再加载科目列表
 */
private suspend fun SubjectPage_initialize(
    bsId: MutableLongState,
    logger: Logger,
    accountingSystem: MutableIntState,
    subjectTypes: MutableState<List<Int>>,
    tabs: MutableState<List<SubjectTabItem>>,
    userId: Long,
    selectedTab: MutableIntState,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    subjectLists: MutableState<Map<Int, List<SubjectTreeNode>>>,
    subjectTreeRefreshKey: MutableLongState,
    isLoadingSubjects: MutableState<Boolean>,
    keyword: MutableState<String>
) {
    // The ID must be synced before either load, since both read bsId to pick which book set to
    // fetch.
    bsId.longValue = booksetManagerService.currentBsId
    // Metadata loads first because the tabs and subject types it fills decide how the subject list
    // is grouped; the two calls run in sequence, not in parallel.
    SubjectPage_loadBooksetMeta(logger, bsId, accountingSystem, subjectTypes, tabs, userId, selectedTab)
    SubjectPage_loadSubjects(
        userId, logger, bsId, subjectsFlat, subjectLists, subjectTreeRefreshKey,
        isLoadingSubjects, keyword, false
    )
}

/**
 * 根据搜索关键字重新构建平铺列表
 */
private fun SubjectPage_onSearch(
    scope: CoroutineScope,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    keyword: MutableState<String>,
    subjectLists: MutableState<Map<Int, List<SubjectTreeNode>>>,
    subjectTreeRefreshKey: MutableLongState
) {
    scope.launch {
        // 使用统一方法重新构建搜索结果
        val flatList = subjectsFlat.value
        // Both values are read at launch time, so the rebuild uses the list and keyword current
        // when the coroutine runs.
        val searchText = keyword.value
        SubjectPage_rebuildSubjectLists(keyword, subjectsFlat, subjectLists, subjectTreeRefreshKey, flatList, searchText)
    }
}

/**
 * 下拉刷新：重新加载科目（不显示加载指示）
 */
internal fun SubjectPage_onPullRefresh(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    subjectLists: MutableState<Map<Int, List<SubjectTreeNode>>>,
    subjectTreeRefreshKey: MutableLongState,
    isLoadingSubjects: MutableState<Boolean>,
    keyword: MutableState<String>
) {
    // Guards against overlapping refreshes: a second pull while one is running is dropped rather
    // than starting another load.
    if (isRefreshing.value) return

    scope.launch {
        isRefreshing.value = true
        try {
            SubjectPage_loadSubjects(
                userId, logger, bsId, subjectsFlat, subjectLists, subjectTreeRefreshKey,
                isLoadingSubjects, keyword, false
            )
        } finally {
            // Reset in finally so a failed or cancelled load still clears the refreshing flag;
            // otherwise the guard above would block every later pull.
            isRefreshing.value = false
        }
    }
}

/**
 * 处理Tab点击事件
 */
private fun SubjectPage_onTabClick(
    scope: CoroutineScope,
    selectedTab: MutableIntState,
    pagerState: PagerState,
    index: Int
) {
    // Clicking the tab already shown does nothing, which avoids a redundant scroll animation.
    if (index == selectedTab.intValue) return

    // The selected index is set before the scroll starts, so the tab row highlights at once while
    // the pager animates.
    selectedTab.intValue = index
    scope.launch {
        pagerState.animateScrollToPage(index)
    }
}

/**
 * 获取当前Tab对应的科目类型
 */
private fun SubjectPage_getCurrentTabType(
    tabs: MutableState<List<SubjectTabItem>>,
    selectedTab: MutableIntState
): Int {
    // An out-of-range index, such as before tabs load, falls back to type 0.
    return tabs.value.getOrNull(selectedTab.intValue)?.type ?: 0
}

/**
 * 获取当前Tab的平铺列表（带搜索过滤和排序）
 */
private fun SubjectPage_getCurrentFlatList(
    tabs: MutableState<List<SubjectTabItem>>,
    selectedTab: MutableIntState,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    keyword: MutableState<String>
): List<SubjectTreeNode> {
    val currentTabType = SubjectPage_getCurrentTabType(tabs, selectedTab)
    val flatList = subjectsFlat.value.filter { it.type == currentTabType }

    // 过滤搜索
    val filteredList = filterByKeyword(flatList, keyword.value)

    // 按科目代码排序（数字类型智能排序）
    return filteredList.sortedWith(subjectCodeComparator())
}
