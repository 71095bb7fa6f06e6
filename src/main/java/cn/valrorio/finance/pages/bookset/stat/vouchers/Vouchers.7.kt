package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

// ─── 顶部日期行 ──────────────────────────────────────────────────────────

@Composable
private fun PeriodRow(param: VoucherParam, onStartDateClick: () -> Unit, onEndDateClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // The 15dp start padding sits inside the 75dp width, so the label text gets 60dp.
        Row(modifier = Modifier.width(75.dp).height(22.5.dp).padding(start = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "会计期间", color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp)
        }

        // weight(1f) gives this row whatever width the 75dp label leaves. SpaceBetween puts the
        // start date at the left edge, the end date at the right edge, and the dash between them.
        Row(modifier = Modifier.weight(1f).height(45.dp).padding(start = 10.dp, end = 15.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            DateButton(param.sdate.toPeriodText(), onStartDateClick)
            // Padding is applied before width and background, so this takes 15dp of the row but
            // paints only a 5dp × 1.5dp dash between the two dates.
            Spacer(modifier = Modifier.padding(start = 5.dp, end = 5.dp).width(5.dp).height(1.5.dp).background(colorResource(R.color.color_333333)))
            DateButton(param.edate.toPeriodText(), onEndDateClick)
        }
    }
}
// ─── 筛选行 ──────────────────────────────────────────────────────────────

@Composable
private fun FilterRow(
    param: VoucherParam, onStatusClick: () -> Unit, onSortClick: () -> Unit,
    onKeywordChange: (String) -> Unit, onSearch: (String) -> Unit) {

    Row(modifier = Modifier.fillMaxWidth().height(40.dp).background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        FilterButton(param.statusText(), true, onStatusClick)
        FilterButton(param.sortText(), onClick = onSortClick)
        // The search field takes the width left after both filter buttons. The keyboard Search key
        // and the bar's own search action both go to onSearch.
        SearchInputBar(
            modifier = Modifier.weight(1f)
                .padding(start = 2.5.dp, end = 15.dp),
            placeholderText = "搜索",
            value = param.keyword,
            cornerRadius = 80.dp,
            imeAction = ImeAction.Search,
            onValueChange = onKeywordChange,
            onSearch = onSearch,
            onImeAction = onSearch
        )
    }
}
