package cn.valrorio.shop.pages.shop.stores.stores.components.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * With singleLine, text stops at one line and ends with an ellipsis; otherwise lines are unlimited
 * and overflow is clipped. The font size passes through the display service, but the line height
 * stays fixed at 13.sp.
 */
@Composable
private fun InfoText(text: String, modifier: Modifier = Modifier, singleLine: Boolean = false
) { Text(text = text, modifier = modifier, color = colorResource(R.color.color_8B8B8B),
fontSize = getDisplayService().getFontSize(12f).sp, lineHeight = 13.sp,
overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
maxLines = if (singleLine) 1 else Int.MAX_VALUE) }


//竖线
@Composable
private fun VerticalLine(thickness : Float = .5f) = Box(
    modifier = Modifier
        .padding(horizontal = 5.dp)
        .size(width = thickness.dp, height = 12.5.dp)
        .background(color = colorResource(R.color.color_DCDCDC))
)

// 只有 billId 不为 0 时显示价格
@Composable
private fun CarPriceLine(item : ShopCar, status : String, fuzzyPriceType : Int) = Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically){


    Row( verticalAlignment = Alignment.CenterVertically){
        // When billId is 0, the full-width row is still laid out but stays empty.
        if ((item.billId != 0)){
            PriceContent(item, fuzzyPriceType, Modifier.padding(end = 7.5.dp))
        }
    }
}
