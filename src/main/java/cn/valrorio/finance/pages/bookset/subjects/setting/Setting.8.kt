package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.finance.R

@Composable
private fun SearchRow(keyword: String, onFocus: () -> Unit, onChange: (String) -> Unit, onSubmit: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(45.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clearing the field and submitting both call onSubmit and drop the callback's argument,
        // so the search runs on the keyword the caller already holds from onChange.
        SearchInputBar(
            Modifier.fillMaxWidth(),
            hint = "科目名称/科目编码/科目拼音首字母",
            keyword = keyword,
            sbg = colorResource(R.color.color_F0F0F0),
            onChange = onChange,
            onFocus = onFocus,
            onDelete = { _ -> onSubmit() },
            onSearchKeyChange = { _ -> onSubmit() }
        )
    }
}

@Composable
private fun SettingTabs(tabs: List<SettingTabItem>, currentTabIndex: Int, pagerStatePage: Int, onTabClick: (Int) -> Unit) {
    LazyRow(
        Modifier.fillMaxWidth().height(43.dp).background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keys are tabType, so each tab needs a distinct tabType; Compose rejects duplicate keys
        // in a lazy list.
        itemsIndexed(tabs, key = { _, item -> item.tabType }) { index, item ->
            val isCurTab = index == currentTabIndex
            // A tab is highlighted only when the selected tab and the pager page agree. While they
            // differ, such as mid-swipe, no tab shows the underline.
            val isCurPage = index == pagerStatePage
            Box(Modifier.height(43.dp).clickable { onTabClick(index) }, contentAlignment = Alignment.Center) {
                Column(
                    Modifier.padding(horizontal = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(item.title, style = TextStyle(colorResource(if (isCurTab && isCurPage) R.color.color_000000 else R.color.color_999999), 14.sp, FontWeight.Normal))
                    Spacer(Modifier.height(2.dp))
                    // The underline keeps its 14dp width but drops to 0dp height when inactive.
                    Spacer(Modifier.width(14.dp).height(if (isCurTab && isCurPage) 3.dp else 0.dp).background(colorResource(R.color.color_5662FF)))
                }
            }
        }
    }
}

@Composable
private fun SubjectList(subjects: List<SettingSubItem>, listState: LazyListState?, linkedByDefault: (SettingSubItem) -> Boolean, jie: String, onToggle: (SettingSubItem) -> Unit, onItemClick: (SettingSubItem, Int) -> Unit) {
    // Without a caller-supplied state, the scroll position is remembered here and cannot be read
    // or restored from outside.
    val state = listState ?: rememberLazyListState()
    LazyColumn(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)), state = state) {
        // The placeholder replaces the rows when the list is empty, but the trailing 80dp spacer
        // is still added.
        if (subjects.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    Text("暂无子信息", style = TextStyle(colorResource(R.color.color_999999), 14.sp))
                }
            }
        }
        // The index keeps keys unique when codes repeat. Because the key includes selected,
        // toggling an item gives it a new key, so Compose recreates the row instead of updating it
        // in place.
        itemsIndexed(subjects, key = { index, item -> "" + item.code + "_" + item.selected + "_" + index }) { index, item ->
            val isLast = index == subjects.size - 1
            val isFirst = index == 0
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
                Row(
                    Modifier.padding(start = 15.dp, end = 10.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(item.name, style = TextStyle(colorResource(R.color.color_000000), 14.sp, FontWeight.Medium))
                        if (linked) {
                            Spacer(Modifier.height(2.dp))
                            Text("上级关联", style = TextStyle(colorResource(R.color.color_999999), 12.sp))
                        }
                    }
                    val selected = item.selected
                    Image(
                        painterResource(if (selected && linkedByDefault(item)) R.drawable.news_check_selected_d else if (selected) R.drawable.news_check_selected else R.drawable.news_check_unselect),
                        contentDescription = "", modifier = Modifier.size(20.dp)
                    )
                }
                // The leaf flag is compared as the string "0". The offset moves the banner down
                // 35dp without changing the row's measured size, so it draws beyond this box.
                if (item.leaf == "0" && linked) {
                    Row(
                        Modifier.domeClip(8.dp, false, false, true, true, 0.95f).fillMaxWidth().height(35.dp).offset(y = 35.dp).background(colorResource(R.color.color_FFFFFF))
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(painterResource(R.drawable.caiwubiao_related), contentDescription = "", modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("末级明细科目\u201cdetailCode-detailName\u201d默认关联当前科目辅助核算，可取消", style = TextStyle(colorResource(R.color.color_999999), 12.sp))
                    }
                }
            }
        }
        item { Spacer(Modifier.height(80.dp)) }
    }
}
