package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Frame for a video section: a title row with an optional tip, a description line and a slot
// for grid content.
@Composable
private fun OtherVideoSectionFrame(
    title: String,
    tip: String,
    desc: String,
    tipFontSize: Float = 10f,
    gridContent: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The arrow is decorative, so it has no content description.
            Image(
                painter = painterResource(id = R.drawable.title_arr),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
            // Title size goes through getDisplayService().getFontSize rather than a fixed sp
            // value, like every text in this frame.
            Text(
                text = title,
                modifier = Modifier.padding(start = 6.dp),
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = colorResource(id = R.color.color_333333)
            )
            // A tip that is empty or only whitespace shows nothing, not empty brackets. Otherwise
            // the trimmed tip is wrapped in parentheses, so " new " shows as "(new)".
            if (tip.trim().isNotEmpty()) {
                Text(
                    text = "(${tip.trim()})",
                    modifier = Modifier.padding(start = 6.dp),
                    fontSize = getDisplayService().getFontSize(tipFontSize).sp,
                    color = colorResource(id = R.color.color_8B8B8B)
                )
            }
        }

        // The description always renders, even when empty. Its line height comes from 14f passed
        // through the same getFontSize call as the 12f text size, so the two keep their ratio.
        Text(
            text = desc,
            modifier = Modifier.fillMaxWidth(),
            fontSize = getDisplayService().getFontSize(12f).sp,
            color = colorResource(id = R.color.color_606060),
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(14f).sp
        )

        // The 10.dp top padding separates the caller's grid from the description.
        Box(
            modifier = Modifier.padding(top = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            gridContent()
        }
    }
}
