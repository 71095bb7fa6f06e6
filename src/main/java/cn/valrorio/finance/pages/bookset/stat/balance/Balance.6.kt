package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.finance.R

// Filter panel of the balance report: the accounting period dates and the subject search field.
@Composable
private fun BalanceFilterPanel(
    balanceParam: BalanceParam,
    onKeywordChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onSubjectClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping this label does nothing; dates change only through the buttons.
            FilterLabel(label = "会计期间", required = false, onClick = {})
            // Takes the width left after the label; its 15dp end padding matches the search bar's,
            // so both rows line up on the right.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .padding(end = 15.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both date buttons use weight 1, so the start and end dates split the width
                // equally.
                DateButton(
                    text = balanceParam.sdate.toPeriodText(),
                    modifier = Modifier.weight(1f),
                    onClick = onStartDateClick,
                )
                // Background comes after padding and size, so only the 5×1.5dp dash is coloured;
                // the 4dp gaps stay clear, making the separator 13dp wide in all.
                Spacer(modifier = Modifier.padding(start = 4.dp, end = 4.dp).width(5.dp).height(1.5.dp).background(colorResource(R.color.color_333333)))
                DateButton(
                    text = balanceParam.edate.toPeriodText(),
                    modifier = Modifier.weight(1f),
                    onClick = onEndDateClick,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilterLabel(label = "明细科目", required = true, highlighted = true, onClick = onSubjectClick)
            // The keyboard Search key and the bar's own search action both call onSearch; typing
            // only updates the keyword.
            SearchInputBar(
                modifier = Modifier.weight(1f).padding(end = 15.dp),
                placeholder = "搜索科目",
                value = balanceParam.keyword,
                imeAction = ImeAction.Search,
                onValueChange = onKeywordChange,
                onSearch = onSearch,
                onImeAction = onSearch,
            )
        }
    }
}
