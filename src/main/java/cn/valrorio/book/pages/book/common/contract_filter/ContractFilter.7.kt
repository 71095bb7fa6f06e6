package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * Draws one selectable book row, with its label, toggle icon and a divider below it.
 */
@Composable
private fun ContractFilterBookRow(option: ContractFilterBookOption, onClick: () -> Unit) {
    // Clickable comes after the background and height, so the whole 52dp strip is the tap target
    // and the ripple draws over the white fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1 lets the label group take all spare width, which keeps the toggle icon pinned
        // to the right edge.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.book),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(25.dp)
            )
            // A name longer than 230dp or one line is cut with an ellipsis so it cannot crowd the
            // toggle; selected rows show it in red.
            Text(
                text = option.name,
                modifier = Modifier.widthIn(max = 230.dp),
                color = colorResource(
                    id = if (option.selected) R.color.color_C40000 else R.color.color_454545
                ),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Image(
            painter = painterResource(
                id = if (option.selected) R.drawable.toggle_check else R.drawable.toggle_bg
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 25.dp)
                .size(20.dp)
        )
    }
    // The divider is a sibling of the Row, so it sits below it only when the caller stacks
    // children vertically.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
}
