package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.create.components.BillItem
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

// Amount cell with an arrow that flips when its section is expanded.
@Composable
private fun ProfitDetailsMoneyCell(amountText: String, accentColorRes: Int, expanded: Boolean, onClick: () -> Unit) {
    // The whole fixed-size row is the tap target, not just the arrow.
    Row(
        modifier = Modifier
            .width(132.dp)
            .height((60.0f / 1.0f).dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Takes whatever the fixed 132dp row leaves after the arrow (113dp). The amount stays on
        // one line and shrinks from 16 to 8 in 0.5 steps, so there are up to 17 sizes. Anything
        // still too long is clipped, not wrapped.
        Text(
            text = amountText,
            modifier = Modifier.weight(1f),
            color = colorResource(id = accentColorRes),
            autoSize = TextAutoSize.StepBased(
                minFontSize = getDisplayService().getFontSize(8.0f).sp,
                maxFontSize = getDisplayService().getFontSize(16.0f).sp,
                stepSize = 0.5.sp
            ),
            fontSize = getDisplayService().getFontSize(16.0f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            lineHeight = getDisplayService().getFontSize(16.0f).sp,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        )
        // Turned 180 degrees while the section is expanded. Its 8dp gap plus 11dp width is taken
        // from the row's 132dp.
        Image(
            painter = painterResource(id = R.drawable.arrow_black),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.dp)
                .width((11.0f / 1.0f).dp)
                .height((8.0f / 1.0f).dp)
                .rotate(if (expanded) 180f else 0f)
        )
    }
}

@Composable
private fun ProfitDetailsCostItems(memberIndex: Int, items: List<BillCostGroup>, onToggle: (Int) -> Unit) {
    // With no groups, one placeholder row is shown and no BillItem is built.
    if (items.isEmpty()) {
        ProfitDetailsEmptyRow("无付款项")
        return
    }

    // onToggle gets the item's position in this list, so it depends on the list order.
    items.forEachIndexed { index, item ->
        val billItem = item.toCommonCostItem()
        BillItem(
            "支出",
            billItem,
            index = index,
            showArrow = false,
            onClick = { onToggle(index) }
        )
    }
}

@Composable
private fun ProfitDetailsAvatar(iconUrl: String) {
    Box(
        modifier = Modifier.size((32.0f / 1.0f).dp),
        contentAlignment = Alignment.Center
    ) {
        // The 32dp background stays behind the 28dp circular picture, leaving a 2dp ring on each
        // side.
        Image(
            painter = painterResource(id = R.drawable.portrait_bg2),
            contentDescription = null,
            modifier = Modifier.size((32.0f / 1.0f).dp)
        )
        // A blank URL, including empty or whitespace-only, shows the bundled head image instead of
        // starting a load.
        if (iconUrl.isBlank()) {
            Image(
                painter = painterResource(id = R.drawable.head),
                contentDescription = null,
                modifier = Modifier
                    .size((28.0f / 1.0f).dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            AsyncImage(
                model = iconUrl,
                contentDescription = null,
                modifier = Modifier
                    .size((28.0f / 1.0f).dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}
