package cn.valrorio.payment.pages.payment.contract

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.payment.models.ContractItem

@Composable
private fun ContractHeaderBody(
    onOpenRecords: () -> Unit
) {
    // Taps fire onOpenRecords. The press effect is anchored on the right with a 15.dp extent, and
    // the side set holds only Left.
    Box(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                PressPosition.Right,
                ContractRecordTightSides,
                15.dp,
                onClick = onOpenRecords
            ),
        contentAlignment = Alignment.CenterEnd
    ) {
        Text(
            text = "充值记录",
            fontSize = displayService.getFontSize(16f).sp,
            color = ContractWhite,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
private fun ContractPackageGrid(
    items: List<ContractItem>,
    selectedIndex: Int,
    selectedColor: Color,
    cardBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onSelect: (Int) -> Unit
) {
    val columnCount = 3
    val gap = 10.dp
    val tileHeight = 70.dp

    // The grid spans 0.8667 of the parent's width, with 13.dp between rows and 10.dp between
    // columns.
    Column(
        modifier = Modifier.fillMaxWidth(0.8667f),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Indices are chunked rather than items so each card knows its absolute position, which
        // both the selected check and onSelect need. An empty list emits no rows.
        items.indices.chunked(columnCount).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { index ->
                    ContractPackageCard(
                        items[index],
                        index == selectedIndex,
                        selectedColor,
                        cardBackground,
                        primaryTextColor,
                        secondaryTextColor,
                        dividerColor,
                        { onSelect(index) },
                        Modifier.weight(1f)
                    )
                }
                // Pad a short last row so its cards keep the same width as full rows.
                repeat(columnCount - row.size) {
                    // A Spacer with weight 1f takes one card's share of the row, so two empty
                    // slots keep a lone card at one third of the width instead of stretching it
                    // across the row.
                    Spacer(modifier = Modifier.weight(1f).height(tileHeight))
                }
            }
        }
    }
}

private val ContractWhite = Color(0xFFFFFFFF)
private val ContractRecordTightSides = setOf(PressSide.Left)
