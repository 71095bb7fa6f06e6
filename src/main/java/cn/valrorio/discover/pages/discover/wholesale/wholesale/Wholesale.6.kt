package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

// Dropdown-style button: a single-line label followed by a down arrow.
@Composable
private fun FilterButton(
    text: String,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 5.dp),
    onClick: () -> Unit
) {
    PressableRow(
        modifier = modifier,
        onClick = onClick,
        shape = shape,
        contentPadding = contentPadding,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 70.dp),
            color = wholesaleThemeColor("#333333"),
            fontSize = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false
        )
        // The image is decorative, with no description. The top padding nudges the arrow down to
        // line up with the text.
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 4.dp, top = 2.dp)
                .size(10.dp)
        )
    }
}

/**
 * Like FilterButton, but it fills the parent's height, puts no width cap on the label, and lets
 * the caller choose the arrangement.
 */
@Composable
private fun SelectorButton(
    text: String,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 5.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Center,
    onClick: () -> Unit
) {
    PressableRow(
        modifier = modifier.fillMaxHeight(),
        onClick = onClick,
        shape = shape,
        contentPadding = contentPadding,
        horizontalArrangement = horizontalArrangement
    ) {
        Text(
            text = text,
            color = wholesaleThemeColor("#333333"),
            fontSize = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 4.dp, top = 2.dp)
                .size(10.dp)
        )
    }
}

// Chip for a selected filter value; clicking it invokes onClick (shown with a close icon).
@Composable
private fun SelectedChip(
    text: String,
    onClick: () -> Unit
) {
    // Modifier order matters here. The first start padding sits outside the clip and background,
    // so it acts as a gap before the chip. The last padding sits inside, so the white fill extends
    // 10.dp past the text and icon.
    PressableRow(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(wholesaleThemeColor("#FFFFFF"))
            .padding(start = 10.dp, end = 10.dp),
        onClick = onClick
    ) {
        Text(
            text = text,
            modifier = Modifier
                .widthIn(max = 170.dp)
                .padding(end = 6.dp),
            color = wholesaleThemeColor("#000000"),
            fontSize = displayService.getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}
