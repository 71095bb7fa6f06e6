// Kept out of the build (build/sources/finance.txt): declarations of another version of the subject
// settings page: a custom-text handler (customName, which SettingSubItem has not), the pager content
// with other parameters, the body of a subject row (leaf, domeClip) and a disabled row (SettingRowAction).
// SubjectsSettingPage in Setting.kt is the one the router calls; its rows are SubjectRow.
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sets the custom text on one row of a group and writes the group back. An index outside the list
 * leaves the state unchanged. Example: index 2 in a 5-row group replaces only that row with a
 * copy.
 */
private fun subjectsSettingPageOnCustomSettingChange(
    state: MutableState<Map<Int, List<SettingSubItem>>>,
    groupKey: Int,
    index: Int,
    customText: String
) {
    // toMutableList builds a new list, so the list held in state is not modified in place before
    // setSubList gets the new one.
    val current = getSubListFor(state, groupKey).toMutableList()
    val selected = current.getOrNull(index) ?: return
    current[index] = selected.copy(customName = customText)
    setSubList(state, groupKey, current)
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
    // Pager page n renders tab entry n; a page past the end of the tab list draws nothing.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0)),
    ) { page ->
        val tabItem = getTabList(tabList).getOrNull(page) ?: return@HorizontalPager
        // Both branches start from the rows stored under the page's tabType.
        val settingList = getSubListFor(subjectData, tabItem.tabType)
        // tabType >= 6 且不为 100 时显示设置列表，其余显示科目列表
        if (tabItem.tabType >= 6 && tabItem.tabType != 100) {
            // The handlers are remembered with tabItem as the key, so they are rebuilt only when
            // that page's tab entry changes, and they always target its tabType.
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
                // The caller's list state lets it read or drive the scroll position of the tabType
                // 100 page.
                lazyState
            } else {
                null
            }
            // The keyword and subject-select handlers are remembered without keys and capture the
            // state holders themselves, so they still see current values through them.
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

            /**
             * The last row gets 67dp of bottom padding on top of its rounded bottom corners.
             */
            val isLast = index == subjects.size - 1
            val isFirst = index == 0
            /**
             * A selected row is clipped to a plain rectangle instead of the rounded shape.
             */
            val isOpen = item.selected
            val linked = linkedByDefault(item)
            // Only the first row rounds its top corners and only the last rounds its bottom
            // corners, so unselected rows read as one card; a single row gets all four. Selected
            // rows are square.
            Box(
                Modifier.fillMaxWidth().padding(bottom = if (isLast) 67.dp else 0.dp)
                    .clip(if (isOpen) RectangleShape else RoundedCornerShape(topStart = if (isFirst) 8.dp else 0.dp, topEnd = if (isFirst) 8.dp else 0.dp, bottomStart = if (isLast) 8.dp else 0.dp, bottomEnd = if (isLast) 8.dp else 0.dp))
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable { onItemClick(item, index) }.padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // The row is inset 15dp at the start and 10dp at the end; the weighted name column
                // pushes the check image to the far end.
                Row(
                    Modifier.padding(start = 15.dp, end = 10.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(item.name, style = TextStyle(colorResource(R.color.color_000000), 14.sp, FontWeight.Medium))
                        // The caption and its 2dp spacer appear only for linked rows, so unlinked
                        // rows are one line shorter.
                        if (linked) {
                            Spacer(Modifier.height(2.dp))
                            Text("上级关联", style = TextStyle(colorResource(R.color.color_999999), 12.sp))
                        }
                    }
                    // There are three check images: selected and linked uses the _d variant,
                    // selected alone uses the plain selected one, and anything else uses unselect.
                    val selected = item.selected
                    Image(
                        painterResource(if (selected && linkedByDefault(item)) R.drawable.news_check_selected_d else if (selected) R.drawable.news_check_selected else R.drawable.news_check_unselect),
                        contentDescription = "", modifier = Modifier.size(20.dp)
                    )
                }
                // The leaf flag is compared as the string "0". The offset moves the banner down
                // 35dp without changing the row's measured size, so it draws beyond this box.
                if (item.leaf == "0" && linked) {
                    // The background comes after the offset, so the white fill moves down with the
                    // banner. The 10dp by 7dp padding sits inside the 35dp height.
                    Row(
                        Modifier.domeClip(8.dp, false, false, true, true, 0.95f).fillMaxWidth().height(35.dp).offset(y = 35.dp).background(colorResource(R.color.color_FFFFFF))
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A 12dp icon and a 4dp gap come before the banner text.
                        Image(painterResource(R.drawable.caiwubiao_related), contentDescription = "", modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                        // The curly-quoted part is fixed text; nothing from item is inserted into
                        // it.
                        Text("末级明细科目\u201cdetailCode-detailName\u201d默认关联当前科目辅助核算，可取消", style = TextStyle(colorResource(R.color.color_999999), 12.sp))
                    }
                }
            }
/**
 * @des 展示固定项的禁用样式。
 */
@Composable
private fun DisabledSettingRow(title: String, value: String?) {
    // The arrow shows only when a value is given; a null value hides it.
    val showArrow = value != null
    // The row is built with enabled false, no leading dot, "--" as its project code and empty
    // handlers, so it looks like a setting row but does nothing when touched.
    SettingRowAction(
        title = title,
        value = value,
        enabled = false,
        showArrow = showArrow,
        leadingDotColor = null,
        projectCode = "--",
        onClick = {},
        onProjectCodeChange = {},
    )
}
