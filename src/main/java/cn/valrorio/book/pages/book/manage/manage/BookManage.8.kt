package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.displayService

// Card for the current book: a pressable book row with an optional
// manager count badge.
@Composable
private fun CurrentBookCard(
    book: Book,
    managerCount: Int,
    showManagerCount: Boolean,
    redColor: Color,
    topCardBg: Color,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // Shared with clickable below so this card's own press state drives the background color;
    // there is no ripple, so that color change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Padding comes before clip, background and clickable, so the outer white column shows as
        // a margin outside the pressable area. Clipping first keeps the pressed color inside the
        // 4.dp rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 8.dp, end = 15.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (isPressed || navigationPressed) colorResource(R.color.color_pressed) else topCardBg)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Image(
                    painter = painterResource(
                        if (book.bookType == "\u603b\u89c8\u8d26\u672c") R.drawable.book_overview else R.drawable.book
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(
                            start = 0.dp,
                            top = 0.dp,
                            end = 7.5.dp,
                            bottom = 0.dp
                        )
                        .width(29.dp)
                        .height(18.dp),
                    contentScale = ContentScale.Fit
                )

                // The 260.dp cap, one line and ellipsis keep a long book name from pushing the
                // arrow icon out of the 50.dp row.
                Text(
                    text = book.bookName,
                    fontSize = displayService.getFontSize(19f).sp,
                    color = redColor,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.widthIn(max = 260.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )

                Image(
                    painter = painterResource(R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(
                            start = 7.5.dp,
                            top = 0.dp,
                            end = 0.dp,
                            bottom = 0.dp
                        )
                        .size(14.dp),
                    contentScale = ContentScale.Fit
                )
            }

            // The badge row is added only when requested. managerCount is shown as passed, so zero
            // or negative values appear unchanged.
            if (showManagerCount) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(17.5.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(17.5.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // FillBounds stretches the background over the whole badge width, whatever
                        // the image's aspect ratio.
                        Image(
                            painter = painterResource(R.drawable.count_bg),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds
                        )
                        // Line height equals the font size and font padding is off, so one line
                        // fits vertically centered inside the 17.5.dp badge without clipping.
                        Text(
                            text = "已管理账本账套总人数${managerCount}人",
                            modifier = Modifier.fillMaxSize().wrapContentHeight(Alignment.CenterVertically),
                            color = Color.White,
                            fontSize = displayService.getFontSize(12f).sp,
                            textAlign = TextAlign.Center,
                            lineHeight = displayService.getFontSize(12f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                        )
                    }
                }
            }
        }
    }
}
