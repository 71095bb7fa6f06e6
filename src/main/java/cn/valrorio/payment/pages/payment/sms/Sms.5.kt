package cn.valrorio.payment.pages.payment.sms

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.payment.models.SmsItem

private val SmsWhite = Color(0xFFFFFFFF)
/**
 * Kept at file level so the same set is reused on every recomposition.
 */
private val SmsRecordTightSides = setOf(PressSide.Left)

@Composable
private fun smsHeaderContent(onClick: () -> Unit) {
    // Together with CenterEnd, tightSides marks only the left side as tight, so the pressed area
    // hugs the text on the left and extends toward the right edge.
    Box(
        contentAlignment = Alignment.CenterEnd,
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(position = PressPosition.Right, tightSides = SmsRecordTightSides, shape = 15.dp, onClick = onClick)
    ) {
        Text(
            text = "充值记录",
            fontSize = getDisplayService().getFontSize(16f).sp,
            color = SmsWhite,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * 短信充值：套餐网格。
 *
 * - 容器宽度 86.67%。
 * - 网格 3 列，不足一行时以占位补齐。
 * - 网格 gap：纵向 13，横向 10。
 */

@Composable
private fun SmsPackageGrid(
    items: List<SmsItem>,
    selectedIndex: Int,
    selectedColor: Color,
    cardBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onSelect: (Int) -> Unit
) {
    // The grid is 86.67% of the width the parent offers, not the full width.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.8667f),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Splits the item positions into rows of 3, for example 7 items give rows [0,1,2],
        // [3,4,5], [6]. An empty list renders no rows. Positions rather than items are chunked so
        // that selection and clicks use the index in the full list.
        items.indices.chunked(3).forEach { rowIndices ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowIndices.forEach { index ->
                    val item = items[index]
                    // Only one card can match. A selectedIndex outside 0 until items.size, such as
                    // -1, leaves every card unselected.
                    val selected = index == selectedIndex
                    SmsPackageCard(
                        item = item,
                        selected = selected,
                        selectedColor = selectedColor,
                        cardBackground = cardBackground,
                        primaryTextColor = primaryTextColor,
                        secondaryTextColor = secondaryTextColor,
                        dividerColor = dividerColor,
                        onClick = remember(onSelect, index) { { onSelect(index) } },
                        modifier = Modifier.weight(1f)
                    )
                }
                // Pads a short last row up to 3 slots. Each spacer takes weight 1 like a card, so
                // cards in a partial row keep the same width as in a full row; with 5 items the
                // second row gets 2 cards and 1 spacer. Height 70 matches the card height.
                repeat(3 - rowIndices.size) {
                    Spacer(modifier = Modifier
                        .weight(1f)
                        .height(70.dp))
                }
            }
        }
    }
}

@Composable
private fun SmsPackageCard(
    item: SmsItem,
    selected: Boolean,
    selectedColor: Color,
    cardBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = modifier
            .height(70.dp)
            .clip(shape)
            .background(if (selected) selectedColor else cardBackground)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The weighted spacer takes the free height above the row, so the texts sit at the bottom
        // of the 70 dp card.
        Spacer(modifier = Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom
        ) {
            // 左半区
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "${item.totalNum}",
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    color = primaryTextColor,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "短信",
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    color = Color.Black,
                    fontWeight = FontWeight.Bold
                )
                // Adds a 4 dp gap below the label so it does not touch the card's bottom edge. The
                // right half repeats the same gap so both halves stay level.
                Spacer(modifier = Modifier.height(4.dp))
            }

            // 中间竖线
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(25.dp)
                    .align(Alignment.CenterVertically)
                    .background(dividerColor)
            )

            // 右半区
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "¥${item.price}",
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    color = primaryTextColor,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "套餐金额",
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    color = "#b8b8b8".toColor(),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
            }
        }
    }
}
