package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.delay

@Composable
private fun StockSelectedTag(text: String, onClick: () -> Unit) {
    // The outer start padding sits outside the white background and spaces adjacent tags; the
    // inner padding is inside it.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .widthIn(max = 220.dp)
            .background(colorResource(id = R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .clickablePressed(
                normalColor = Color.Transparent,
                onClick = onClick
            )
            .padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One line with ellipsis keeps a long value within the 220 dp tag width.
        Text(
            text = text,
            fontSize = getDisplayService().getFontSize(11f).sp,
            color = colorResource(id = R.color.color_000000),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Image(
            painter = painterResource(id = R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}

@Composable
private fun Modifier.clickablePressed(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit
): Modifier {
    // Remembered so the same source survives recomposition; a new one each time would lose the
    // pressed state.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var showTapFeedback by remember { mutableStateOf(false) }
    // With indication = null below, this background is the only visual press feedback.
    val backgroundColor = if (isPressed || showTapFeedback) {
        colorResource(id = R.color.color_pressed)
    } else {
        normalColor
    }
    // Keep the pressed color visible briefly after a quick tap.
    LaunchedEffect(showTapFeedback) {
        if (showTapFeedback) {
            // A second tap inside this 100 ms window sets the key to true again, which does not
            // change it, so the timer is not restarted.
            delay(100)
            showTapFeedback = false
        }
    }
    // The background comes before clickable so the pressed color fills the tappable area within
    // the given shape.
    return this
        .background(backgroundColor, shape)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = {
                showTapFeedback = true
                onClick()
            }
        )
}

/**
 * Builds one tag per active filter, in the order added here, which is the order the tags appear.
 * Values equal to the defaults ("收车日期从近到远" for sort, "全部" for brand) count as no filter and
 * produce no tag.
 */
private fun buildSelectedList(params: StockFilterParams): List<StockSelectedItem> {
    return buildList {
        if (params.positive.isNotBlank() && params.positive != "收车日期从近到远") add(StockSelectedItem("排序方式", params.positive))
        if (params.getcarPersons.isNotEmpty()) add(StockSelectedItem("收车人", params.getcarPersons))
        if (params.hechePersons.isNotEmpty()) add(StockSelectedItem("合车人", params.hechePersons))
        if (params.brand.isNotBlank() && params.brand != "全部") add(StockSelectedItem("车辆品牌", params.brand))
        if (params.getcarChannels.isNotEmpty()) add(StockSelectedItem("收车渠道", params.getcarChannels))
        if (params.carLabels.isNotEmpty()) add(StockSelectedItem("车辆标签", params.carLabels))
        if (params.carports.isNotEmpty()) add(StockSelectedItem("车库位置", params.carports))
        if (params.payAccounts.isNotEmpty()) add(StockSelectedItem("收支账户", params.payAccounts))
        // Unlike sort and brand, a sale type has no default value to exclude; any non-blank value
        // shows a tag.
        if (params.saletype.isNotBlank()) add(StockSelectedItem("销售方式", params.saletype))
        if (params.churus.isNotEmpty()) add(StockSelectedItem("出入库状态", params.churus))
        if (params.items.isNotEmpty()) add(StockSelectedItem("收支项目", params.items))
        if (params.reports.isNotEmpty()) add(StockSelectedItem("检测报告", params.reports))
        if (params.links.isNotEmpty()) add(StockSelectedItem("总览关联账本", params.links))
        if (params.kaipiaos.isNotEmpty()) add(StockSelectedItem("开票过户", params.kaipiaos))
        if (params.filters.isNotEmpty()) add(StockSelectedItem("筛选", params.filters))
    }
}
