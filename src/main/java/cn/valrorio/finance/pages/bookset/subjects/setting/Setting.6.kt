package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 保存：tabType >= 6 且不为 100 时调用 saveSetting，其余调用 saveBind
 */
private fun onSave(
    scope: CoroutineScope,
    tabList: MutableState<List<SettingTabItem>>,
    tabIndex: MutableIntState,
    onEvent: () -> Unit,
    logger: Logger,
    telNumber: Long,
    booksetId: MutableIntState,
    id: MutableState<Long>,
    info: MutableState<SettingBooksetInfo>,
    nameText: MutableState<String>,
    taxJie: MutableState<String>,
    daiJie: MutableState<String>,
    subjectData: MutableState<Map<Int, List<SettingSubItem>>>
) {
    // An empty tab list or an index past its end makes this a no-op, so nothing is saved.
    val item = getTabList(tabList).getOrNull(getTabIndex(tabIndex)) ?: return
    // This uses the same tabType rule as the pager content, so the save path always matches the
    // kind of list on the current page.
    if (item.tabType >= 6 && item.tabType != 100) {
        scope.launch {
            saveSetting(
                onEvent, logger, telNumber, booksetId,
                id, info, nameText, tabList, tabIndex, subjectData,
            )
        }
    } else {
        scope.launch {
            saveBind(
                onEvent, logger, telNumber, booksetId,
                id, info, nameText, taxJie, daiJie,
            )
        }
    }
}

/**
 * 重置到第一页 Tab
 */
private fun resetToFirstTab(scope: CoroutineScope, tabIndex: MutableIntState, pagerState: PagerState) {
    setTabIndex(tabIndex, 0)
    scope.launch { pagerState.scrollToPage(0) }
}

/**
 * 关键字变化
 */
private fun onKeywordChange(keyword: MutableState<String>, value: String) {
    setKeyword(keyword, value)
}

/**
 * 清除焦点
 */
private fun clearFocus(focus: FocusManager) {
    focus.clearFocus()
}

/**
 * 切换 Tab：收起键盘、清除焦点并滚动到对应页
 */
private fun onTabSelected(
    focus: FocusManager,
    scope: CoroutineScope,
    tabIndex: MutableIntState,
    pagerState: PagerState,
    index: Int,
) {
    Uni.hideKeyboard()
    focus.clearFocus()
    // The index is set at once, so the selection changes before the launched scroll finishes.
    setTabIndex(tabIndex, index)
    scope.launch { pagerState.scrollToPage(index) }
}

/**
 * Tab页面
 * 使用 HorizontalPager
 */
@Composable
private fun ColumnScope.SubjectsSettingContent(
    pagerState: PagerState,
    lazyState: LazyListState,
    tabList: MutableState<List<SettingTabItem>>,
    subjectData: MutableState<Map<Int, List<SettingSubItem>>>,
    keyword: MutableState<String>,
    nameText: MutableState<String>,
    nameResult: MutableState<String>,
    taxJieText: MutableState<String>,
    daiJieText: MutableState<String>,
    selectedIndex: MutableState<String>,
    selectedText: MutableState<String>,
    subTabIndex: MutableIntState,
) {
    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0)),
    ) { page ->
        val tabItem = getTabList(tabList).getOrNull(page) ?: return@HorizontalPager
        val settingList = getSubList(subjectData, tabItem.tabType)
        // tabType >= 6 且不为 100 时显示设置列表，其余显示科目列表
        if (tabItem.tabType >= 6 && tabItem.tabType != 100) {
            SettingList(
                tabType = tabItem.tabType,
                subTabIndex = getSubTabIndex(subTabIndex),
                taxJieText = getJieText(taxJieText),
                list = settingList,
                onEvent = remember(tabItem) { { index -> onSettingItem(subjectData, tabItem.tabType, index) } },
                onCustomChange = remember(tabItem) {
                    { index, value -> onCustomSettingChange(subjectData, tabItem.tabType, index, value) }
                },
            )
        } else {
            // The keyword filter applies only on subject-list pages.
            val subList = filterByKeyword(settingList, getKeyword(keyword))
            // 仅 tabType 为 100 的页面使用外部列表状态
            val tempLazyState = if (tabItem.tabType == 100) {
                lazyState
            } else {
                null
            }
            SubjectList(
                list = subList,
                lazyState = tempLazyState,
                onKeywordChange = remember { { k -> onKeywordChange(nameText, nameResult, taxJieText, daiJieText, k) } },
                nameText = getNameText(nameText),
                onSubjectSelect = remember {
                    { k -> onSubjectSelect(nameText, daiJieText, selectedIndex, selectedText, subjectData, k) }
                },
                onItem = remember(tabItem) {
                    { subItem, index ->
                        onItem(
                            subjectData,
                            nameText, selectedIndex, daiJieText, selectedText, subItem, tabItem.tabType, index,
                        )
                    }
                },
            )
        }
    }
}
