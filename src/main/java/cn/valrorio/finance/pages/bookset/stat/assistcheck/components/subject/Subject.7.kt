package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.finance.R

// ── Composables ────────────────────────────────────────────────────────────
@Composable
private fun AssistcheckSubjectContent(
    queryParam: SubjectQueryParam,
    pageInfo: SubjectPageInfo,
    subjects: List<SubjectRow>,
    categoryName: String,
    isLoading: Boolean,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    isShowGoTop: Boolean,
    listState: LazyListState,
    screenWidthVp: Float,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onItemPickerClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onRefresh: () -> Unit,
    onGoTop: () -> Unit,
    onRowClick: (SubjectRow) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SearchRow(queryParam.keyword,onKeywordChange,onSearch)
        FilterRow(
            categoryName,
            queryParam.sdate,
            queryParam.edate,
            onItemPickerClick,
            onStartDateClick,
            onEndDateClick
        )
        HeaderRow()
        // weight(1f) gives this box all the height left under the search, filter and header rows,
        // so those stay fixed while the list scrolls.
        Box(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0))){
            // With no rows only EmptyState is shown, so pull-to-refresh is only available once the
            // list has data.
            if (subjects.isEmpty()){
                EmptyState(isLoading)
            }else{
                Refresher(isRefreshing,onRefresh, modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(colorResource(id = R.color.color_F0F0F0)),
                        state = listState
                    ) {
                        // The index makes every key unique even when two rows share the same id
                        // and vid; LazyColumn rejects duplicate keys. Because of it, a row's key
                        // changes when rows are inserted above it.
                        itemsIndexed(subjects, key = {index,item-> "${item.id}_${item.vid}_${index}"}) { index, item ->
                            SubjectRowItem(item, index,screenWidthVp,onRowClick)
                        }
                        // The footer is one extra item after the last row, so it scrolls with the
                        // list.
                        item {
                            SubjectFooter(isLoadingMore, subjects, pageInfo)
                        }
                    }
                }
            }
            // 回到顶部按钮
            if (isShowGoTop){
                // With indication null the tap shows no ripple.
                val mutableInteractionSource = remember { MutableInteractionSource() }
                // Drawn after the list inside the same Box, so it sits on top of it, pinned to the
                // bottom-right corner.
                Image(
                    painter = painterResource(id = R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 70.dp)
                        .size(42.5.dp)
                        .clip(RoundedCornerShape(42.5.dp))
                        .clickable(
                            interactionSource = mutableInteractionSource,
                            indication = null
                        ) {
                            onGoTop()
                        },
                    contentScale = ContentScale.Fit
                )
            }

        }

    }

}
