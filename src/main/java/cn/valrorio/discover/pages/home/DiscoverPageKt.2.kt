package cn.valrorio.discover.pages.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.discover.R
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.breakRulesCell(
    pageState: DiscoverPageState,
    scrollState: ScrollState,
    time: Long,
    scope: CoroutineScope,
    onTransition: (String, String) -> Unit,
    query: MutableState<String>,
    clickTime: MutableLongState
) {
    // The red dot shows only while the query holds exactly this cell's title string.
    DiscoverCell(
        iconRes = R.drawable.break_rules_icon,
        title = "违章查询",
        showRedDot = query.value == "违章查询",
        showHotBadge = hasHot(pageState.config, text = "违章"),
        subtitle = "此功能由第三方提供",
        onClick = {
            navigateWithTransition(
                clickTime = clickTime,
                pageState = pageState,
                scrollState = scrollState,
                time = time,
                query = query,
                scope = scope,
                onTransition = onTransition,
                route = "违章查询",
                title = "pages/discover/break_rules2/break_rules"
            )
        }
    )
}

// The entry id changes on every call so each opening is treated as a new calculator entry.
private fun calculatorRouteParams(index: Int): Map<String, Any> {
    // With index 3 the id looks like "123456789012_3"; the nanoTime prefix makes repeated openings
    // of the same index differ.
    return mapOf(
        "index" to index,
        "calculatorEntryId" to "${System.nanoTime()}_$index"
    )
}
@Composable
private fun SectionBlock(
    top: Dp = 0.dp,
    bottom: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // Padding comes before background, so the top and bottom gaps stay outside the white fill and
    // show whatever lies behind the block.
    Column(
        modifier = Modifier
            .padding(top = top, bottom = bottom)
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
private fun SectionLine(leftPadding: Dp = 55.dp) {
    DividerLine(start = leftPadding)
}
