package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun searchLocationBarInnerTextField(
    searchText: String,
    innerTextField: @Composable () -> Unit
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // isBlank also treats whitespace-only input as empty, so the placeholder stays visible
        // then.
        if (searchText.isBlank()) {
            Text(
                text = "搜索地点",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.Center
            )
        }
        // Called on every path, even when the placeholder shows, because leaving it out removes
        // the editable input area. Drawn after the placeholder, so it sits on top in the Box.
        innerTextField()
    }
}

@Composable
private fun LocationResultRow(
    item: LocationListItem,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Centred at 92% width, leaving a 4% margin on each side.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(top = 7.5.dp, bottom = 7.5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text take only the space the check icon leaves. Longer text is
            // cut with an ellipsis after two lines.
            Text(
                text = distanceText(item),
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            if (item.checked) {
                Image(
                    painter = painterResource(R.drawable.check),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .size(17.5f.dp)
                )
            }
        }
    }
    // The divider is a sibling of the row, not inside it, so the caller's layout decides where it
    // goes.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5f.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}
