package cn.valrorio.book.pages.book.fapiao.goods.add

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun goodsInputRowInnerTextField(
    info: GoodsAddInfo,
    key: String,
    placeholder: String,
    innerTextField: @Composable () -> Unit,
) {
    // Both children are aligned to the end, so the placeholder and the typed text share the same
    // right-hand position.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd
    ) {
        // placeholder：未输入时显示，靠右
        if (info.fieldText(key).isEmpty()) {
            Text(
                text = placeholder,
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.End,
                lineHeight = getDisplayService().getFontSize(17f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // 真正可编辑的文字
        innerTextField()
    }
}

@Composable
private fun GoodsCodeRow(info: GoodsAddInfo, onClick: () -> Unit) {
    GoodsSelectRow("税收商品编码", info.goodsCode, "商品赋码", true, onClick)
}

@Composable
private fun GoodsSelectRow(label: String, value: String, placeholder: String, required: Boolean, onClick: () -> Unit) {
    // The click is on the whole 40dp row, title included, not just the value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RequiredTitle(label, required, 40.dp)

        Row(
            modifier = Modifier
                .weight(1f)
                .padding(end = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = value.ifBlank { placeholder },
                modifier = Modifier.weight(1f),
                color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.End,
                lineHeight = getDisplayService().getFontSize(17f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Image(
                painter = painterResource(R.drawable.arrow),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .width(11.dp)
                    .height(8.dp)
                    .rotate(180f),
                colorFilter = ColorFilter.tint(colorResource(R.color.color_000000))
            )
        }
    }

    // Emitted after the row, outside its 40dp height, so the parent places it underneath.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
