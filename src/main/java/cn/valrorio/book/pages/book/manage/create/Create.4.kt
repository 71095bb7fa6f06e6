package cn.valrorio.book.pages.book.manage.create

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.displayService

/**
 * One selectable book card: icon, name, optional bookset line, role/contact/stock badges, and a
 * toggle showing whether it is selected. The whole card is the click target.
 */
@Composable
private fun OverviewBookRow(
    book: Book,
    selected: Boolean,
    cardBg: Color,
    titleColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    redColor: Color,
    onClick: () -> Unit
) {
    // Books linked to a bookset get an extra line with the bookset name
    val linked = (book.bookset?.bsId ?: 0L) > 0L

    // Height is fixed rather than wrapping, so the linked variant needs 20dp more (96 vs 76) to
    // fit the bookset line; changing the content rows without adjusting these numbers clips or
    // pads the card.
    Column(
        Modifier
            .fillMaxWidth()
            .height(if (linked) 96.dp else 76.dp)
            .background(cardBg)
            .clickable { onClick() }
    ) {
        // weight(1f) gives this row all height left after the 0.5dp divider, so the divider always
        // sits at the bottom edge.
        Row(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp, top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon sits right-aligned in a 39dp box, so rows line up at the text column
            // whatever the icon's width.
            Box(
                Modifier
                    .width(39.dp)
                    .height(24.dp)
                    .padding(end = 5.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Only the exact bookType string "总览账本" gets the overview icon; any other value,
                // including a variant spelling, falls back to the plain book icon.
                Image(
                    painter = painterResource(
                        if (book.bookType == "总览账本")
                            R.drawable.book_overview else R.drawable.book
                    ),
                    contentDescription = null,
                    modifier = Modifier.width(23.dp).height(14.dp),
                    contentScale = ContentScale.Fit
                )
            }
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 5.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Font sizes go through displayService.getFontSize, so the 17/12/11 values are
                // base sizes, not final ones.
                Text(
                    book.bookName,
                    color = titleColor,
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Shown only when bsId is positive; a bookset with bsId 0 or null counts as
                // unlinked even if it has a name.
                if (linked) {
                    Row(
                        Modifier.padding(top = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.link),
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            contentScale = ContentScale.Fit
                        )
                        // bookset cannot be null here because linked implies it exists; the empty
                        // fallback only satisfies the type.
                        Text(
                            book.bookset?.booksetName ?: "",
                            Modifier.padding(start = 6.dp),
                            color = secondaryTextColor,
                            fontSize = displayService.getFontSize(12f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                Row(
                    Modifier.padding(top = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RoleMark(book, secondaryTextColor)
                    Box(
                        Modifier
                            .height(18.dp)
                            .border(1.dp, redColor, RoundedCornerShape(4.dp))
                            .padding(horizontal = 3.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Contact count is always shown, including "0人".
                        Text(
                            "${book.contactCount}人",
                            color = redColor,
                            fontSize = displayService.getFontSize(11f).sp
                        )
                    }
                    // Stock is hidden at zero or below, so negative counts never render.
                    if (book.stockCount > 0) {
                        Text(
                            "库存${book.stockCount}辆",
                            Modifier.padding(start = 8.dp),
                            color = secondaryTextColor,
                            fontSize = displayService.getFontSize(12f).sp
                        )
                    }
                }
            }
            // toggle2 is the selected image and toggle1 the unselected one.
            Image(
                painter = painterResource(
                    if (selected) R.drawable.toggle2 else R.drawable.toggle1
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .width(38.dp)
                    .height(23.dp),
                contentScale = ContentScale.Fit
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}
