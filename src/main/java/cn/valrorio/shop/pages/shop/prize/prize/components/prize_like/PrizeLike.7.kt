package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * 特征奖品Compose组件
 */
@Composable
private fun PrizeLikeSettingRow(
    item: PrizeLikeSettingItem,
    onPrizeNameChange: (String) -> Unit,
    onRateClick: () -> Unit
) {
    // 奖品行样式
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .padding(bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 属性名称
        Text(
            text = item.attributeName,
            fontSize = getDisplayService().getFontSize(14F).sp,
            color = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier
                .padding(start = 15.dp, end = 5.dp)
                .width(45.dp),
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // 属性值
        Box(
            modifier = Modifier
                .weight(1F)
                .height(40.dp)
                .padding(end = 7.5.dp)
                .background(
                    color = colorResource(id = R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(start = 10.dp, end = 4.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The field holds no text state of its own: it always shows item.attributeValue, and
            // each edit is only passed to onPrizeNameChange. Typed text appears only once the
            // caller puts the new value back into item. Otherwise the field keeps showing the old
            // text. The hint or placeholder drawing is left to prizeLikeSettingRowDecoration.
            BasicTextField(
                value = item.attributeValue,
                onValueChange = onPrizeNameChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16F).sp
                ),
                singleLine = true,
                decorationBox = { innerTextField ->
                    prizeLikeSettingRowDecoration(item, innerTextField)
                }
            )
        }
        // Modifier order matters here. The end padding comes before background and clickable, so
        // the 5dp gap is neither grey nor tappable. The horizontal padding comes after them, so it
        // stays inside the tap area. Of the 65dp width, 5 + 10 leaves 50dp for content. The rate
        // is not edited inline; a tap only calls onRateClick.
        Row(
            modifier = Modifier
                .width(65.dp)
                .height(40.dp)
                .padding(end = 5.dp)
                .background(
                    color = colorResource(id = R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .clickable(onClick = onRateClick)
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ){
            // 属性占比
            Text(
                text = item.attributeRate,
                color = colorResource(id = R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(14F).sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(35.dp),
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The percent sign is a fixed suffix, so attributeRate is shown without one. After the
            // 35dp rate and 5dp start padding, it has about 10dp of the 50dp.
            Text(
                text = "%",
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(16F).sp,
                modifier = Modifier
                    .padding(start = 5.dp),
                maxLines = 1
            )
        }

    }
}
