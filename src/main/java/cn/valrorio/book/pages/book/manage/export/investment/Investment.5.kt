package cn.valrorio.book.pages.book.manage.export.investment

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Row of selectable bill types, each with a check mark showing the current selection.
@androidx.compose.runtime.Composable
private fun BillTypeRow(
    selectedType: String,
    cardBg: Color,
    textColor: Color,
    onSelect: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each type gets an equal weighted cell. An empty list leaves this row blank, and the 15dp
        // edge padding below goes only on the outer cells.
        InvestmentBillTypes.forEachIndexed { index, type ->
            val horizontalArrangement = when (index) {
                // Index 0 is matched first, so a single-type list aligns Start and takes both 15dp
                // paddings, since it is also lastIndex.
                0 -> Arrangement.Start
                InvestmentBillTypes.lastIndex -> Arrangement.End
                else -> Arrangement.Center
            }
            // Clicks report the type's value, not its label, so selection compares values.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(55.dp)
                    .clickable { onSelect(type.value) }
                    .padding(
                        start = if (index == 0) 15.dp else 0.dp,
                        end = if (index == InvestmentBillTypes.lastIndex) 15.dp else 0.dp
                    ),
                horizontalArrangement = horizontalArrangement,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A label too long for its cell is cut to one line with an ellipsis.
                Text(
                    text = type.label,
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(14F).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A selectedType matching no value leaves every cell unchecked. Duplicate values
                // would check every matching cell.
                SelectionCheck(
                    selected = selectedType == type.value,
                    modifier = Modifier.padding(start = 10.dp)
                )
            }
        }
    }
}

@androidx.compose.runtime.Composable
private fun SelectionCheck(
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    Image(
        painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
        contentDescription = null,
        modifier = modifier.size(20.dp),
        contentScale = ContentScale.Fit
    )
}
