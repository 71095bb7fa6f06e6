package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

@Composable
private fun FilterButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    PressableRow(
        modifier = modifier.padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Center,
        onClick = onClick
    ) {
        // Capped at 70dp so a long label is cut to one line with an ellipsis and the arrow beside
        // it stays visible.
        Text(
            modifier = Modifier.widthIn(max = 70.dp),
            text = text,
            fontSize = displayService.getFontSize(13f).sp,
            color = colorResource(R.color.color_000000),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The null description means screen readers skip the arrow and read only the label. The
        // 2dp top padding moves the arrow down against the text.
        Image(
            modifier = Modifier
                .padding(start = 4.dp, top = 2.dp)
                .size(10.dp),
            painter = painterResource(R.drawable.book_down),
            contentDescription = null
        )
    }
}

@Composable
private fun SelectorButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    PressableRow(
        modifier = modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Center,
        onClick = onClick
    ) {
        // Unlike FilterButton, this label has no width cap. A long label is cut only by whatever
        // width the caller's modifier leaves.
        Text(
            text = text,
            fontSize = displayService.getFontSize(13f).sp,
            color = colorResource(R.color.color_000000),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            modifier = Modifier
                .padding(start = 4.dp, top = 2.dp)
                .size(10.dp),
            painter = painterResource(R.drawable.book_down),
            contentDescription = null
        )
    }
}

@Composable
private fun SelectedChip(
    text: String,
    onClick: () -> Unit
) {
    // Order matters. The first start padding sits outside the clip and background, so it leaves a
    // 10dp gap before the chip. The last padding sits inside the white 3dp-rounded shape.
    PressableRow(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 10.dp, end = 10.dp),
        onClick = onClick
    ) {
        Text(
            modifier = Modifier.padding(end = 6.dp),
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The whole chip takes the click, not just this close icon.
        Image(
            modifier = Modifier.size(9.dp),
            painter = painterResource(R.drawable.close),
            contentDescription = null
        )
    }
}
