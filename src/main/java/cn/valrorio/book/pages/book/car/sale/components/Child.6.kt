package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

@Composable
private fun SalePayeeSelector(
    modifier: Modifier = Modifier,
    item: BillSaleSubItem,
    index: Int,
    textScale: Float,
    onPayPersonClick: (Int) -> Unit
) {
    val showPayeePortrait = hasPayeePortrait(item)
    // Keyed on index and the callback so the same lambda survives recomposition and clickable is
    // not rebuilt, while a new index or callback still gets a fresh one.
    val onClick = remember(index, onPayPersonClick) { { onPayPersonClick(index) } }
    Row(
        modifier = modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showPayeePortrait) {
            AsyncImage(
                model = item.payee.portrait,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
                contentScale = ContentScale.Crop
            )
        }
        // weight(1f) gives the name all leftover width, so a long name ellipsizes on one line and
        // never pushes the trailing icon out. A blank name is drawn in the lighter grey. Sizes
        // scale by textScale: if getFontSize(14f) gives 14 and textScale is 1.2, the text is
        // 16.8sp.
        Text(
            text = item.payee.name,
            modifier = Modifier.weight(1f),
            color = colorResource(
                if (item.payee.name.isBlank()) R.color.color_8B8B8B else R.color.color_333333
            ),
            fontSize = (displayService.getFontSize(14f) * textScale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (displayService.getFontSize(16f) * textScale).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        // The icon size is fixed and does not follow textScale.
        Icon(
            text = "\ueab5",
            size = 13f,
            color = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 5.dp)
        )
    }
}
