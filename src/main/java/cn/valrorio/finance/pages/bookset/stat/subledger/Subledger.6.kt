package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

// Filter row: start/end date buttons on the left, keyword search box on the right.
@Composable
private fun SubledgerFilterRow(param: SubledgerParam, onKeywordChange: (String) -> Unit, onSearch: (String) -> Unit, onStartDateClick: () -> Unit, onEndDateClick: () -> Unit) {
    // The date group takes a fixed 257.5dp (15 + 110 + 15 + 110 + 7.5), and the search bar's
    // weight(1f) fills whatever width is left.
    Row(modifier = Modifier.fillMaxWidth().height(40.dp).background(color = colorResource(id = R.color.color_FFFFFF)), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(modifier = Modifier.height(40.dp).padding(start = 15.dp, end = 7.5.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            DateButton(text = param.sdate.toPeriodText(), onClick = onStartDateClick)
            // Drawn as a 5dp × 1.5dp dash between the dates. The padding comes before the size, so
            // the background covers only the dash, not the 5dp gaps on each side.
            Spacer(modifier = Modifier.padding(start = 5.dp, end = 5.dp).width(5.dp).height(1.5.dp).background(color = colorResource(id = R.color.color_333333)))
            DateButton(text = param.edate.toPeriodText(), onClick = onEndDateClick)
        }
        // Clearing the box calls the same callback as the IME search action, so clearing reruns
        // the search.
        SearchInputBar(value = param.keyword, placeholder = "搜索", modifier = Modifier.weight(1f).padding(end = 15.dp), cornerRadius = 80.dp, imeAction = ImeAction.Search, onValueChange = onKeywordChange, onSearch = onSearch, onClear = onSearch)
    }
}

/**
 * Fixed-size 110 × 30dp date picker button showing the period text with a down arrow.
 */
@Composable
private fun DateButton(text: String, onClick: () -> Unit) {
    PressableBox(
        modifier = Modifier.width(110.dp).height(30.dp).clip(shape = RoundedCornerShape(4.dp)).border(width = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC), shape = RoundedCornerShape(4.dp)),
        backgroundColor = colorResource(id = R.color.color_FFFFFF),
        onClick = onClick
    ) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The width is fixed, so long period text is cut to one line with an ellipsis instead
            // of wrapping out of the 30dp height.
            Text(text = text, color = colorResource(id = R.color.color_000000), fontSize = getDisplayService().getFontSize(12f).sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Image(painter = painterResource(id = R.drawable.book_down), contentDescription = null, modifier = Modifier.padding(start = 2.5.dp).size(11.dp), contentScale = ContentScale.Fit)
        }
    }
}
