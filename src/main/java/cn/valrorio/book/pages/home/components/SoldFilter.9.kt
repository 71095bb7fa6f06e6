package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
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
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.delay

@Composable
private fun SoldSelectedTag(
    text: String,
    onClick: () -> Unit,
) {
    // The white background is applied first, so the pressed colour from clickablePressed is
    // painted over it. The outer padding stays outside the tappable area, and the inner padding
    // stays inside it.
    Row(
        Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .widthIn(max = 260.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick
            )
            .padding(start = 10.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A single line with an ellipsis, together with the 260 dp max width, stops a long value
        // from stretching the tag.
        Text(
            text = text, color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.close),
            null,
            Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}

// Shows the pressed colour while pressed and for a short moment after a tap.
@Composable
private fun Modifier.clickablePressed(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit
): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var isBgPinked by remember { mutableStateOf(false) }
    // Keyed on the flag, so a tap that sets it starts a 100 ms timer that clears it. A second tap
    // within that time leaves the key unchanged, so the timer is not restarted.
    LaunchedEffect(isBgPinked) {
        if (isBgPinked) {
            delay(100)
            isBgPinked = false
        }
    }
    // The pressed colour shows while the finger is down or for up to 100 ms after a tap, so a
    // quick tap still flashes visibly.
    val backGroundColor =
        if (isPressed || isBgPinked) colorResource(R.color.color_pressed)
        else normalColor
    // The indication is null, so this background is the only press feedback. The shared
    // interaction source is what feeds isPressed.
    return this.background(backGroundColor, shape).clickable(
        interactionSource,
        null
    ) {
        isBgPinked = true
        onClick()
    }
}

/**
 * Tags come out in the order of these checks, so reordering them changes the order the tags are
 * shown in. Each filter adds at most one tag.
 */
private fun buildSelectedList(params: SoldFilterParams): List<SoldSelectedItem> {
    val list = mutableListOf<SoldSelectedItem>()
    // A blank sort, or the default "销售日期从近到远", adds no tag, so only a non-default order shows up.
    if (params.positive.isNotBlank() && params.positive != "销售日期从近到远") list.add(
        SoldSelectedItem("排序方式", params.positive)
    )
    if (params.getcarPersons.isNotEmpty()) list.add(SoldSelectedItem("收车人", params.getcarPersons))
    if (params.salePersons.isNotEmpty()) list.add(SoldSelectedItem("销售人", params.salePersons))
    // The value "全部" counts as no brand filter and shows no tag.
    if (params.brand.isNotBlank() && params.brand != "全部") list.add(
        SoldSelectedItem(
            "车辆品牌",
            params.brand
        )
    )
    if (params.getcarChannels.isNotEmpty()) list.add(
        SoldSelectedItem(
            "收车渠道",
            params.getcarChannels
        )
    )
    if (params.customerSources.isNotEmpty()) list.add(
        SoldSelectedItem(
            "客户来源",
            params.customerSources
        )
    )
    if (params.carLabels.isNotEmpty()) list.add(SoldSelectedItem("车辆标签", params.carLabels))
    if (params.carports.isNotEmpty()) list.add(SoldSelectedItem("车库位置", params.carports))
    if (params.payAccounts.isNotEmpty()) list.add(SoldSelectedItem("收支账户", params.payAccounts))
    if (params.saletype.isNotBlank()) list.add(SoldSelectedItem("销售方式", params.saletype))
    if (params.churus.isNotEmpty()) list.add(SoldSelectedItem("出入库状态", params.churus))
    if (params.items.isNotEmpty()) list.add(SoldSelectedItem("收支项目", params.items))
    if (params.reports.isNotEmpty()) list.add(SoldSelectedItem("检测报告", params.reports))
    if (params.links.isNotEmpty()) list.add(SoldSelectedItem("总览关联账本", params.links))
    if (params.kaipiaos.isNotEmpty()) list.add(SoldSelectedItem("开票过户", params.kaipiaos))
    if (params.filters.isNotEmpty()) list.add(SoldSelectedItem("筛选", params.filters))
    if (params.hechePersons.isNotEmpty()) list.add(SoldSelectedItem("合车人", params.hechePersons))
    // As with brand, "全部" counts as no selection here.
    if (params.profit.isNotBlank() && params.profit != "全部") list.add(
        SoldSelectedItem("利润分配", params.profit)
    )
    return list
}
