package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import kotlin.text.isBlank

@Composable
private fun InvestmentFormRow(
    title: String,
    value: String,
    titleColor: Color,
    showArrow: Boolean = true,
    arrowDown: Boolean = false,
    showPortrait: Boolean = false,
    portrait: String = "",
    onTap: () -> Unit
) {
    // The whole 56dp row, divider included, is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .investmentBottomDivider()
            .clickable(onClick = onTap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 15.dp),
            color = titleColor,
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
        // Takes all spare width, pushing the value and arrow to the right end.
        Spacer(Modifier.weight(1f))
        // When showPortrait is true but portrait is blank, no thumbnail or background is drawn.
        val hasPortrait = showPortrait && !portrait.isBlank()
        if (hasPortrait) {
            // Circular thumbnail laid over the portrait background
            Box(
                modifier = Modifier.size(31.dp),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.portrait_bg),
                    contentDescription = null,
                    modifier = Modifier.size(31.dp)
                )
                // A 28dp thumbnail centred in the 31dp background leaves a 1.5dp ring on each
                // side.
                ImageThumb(
                    portrait,
                    Modifier.clip(CircleShape),
                    28.dp,
                    28.dp,
                    28.dp
                )
            }
        }
        // Start padding repeats the hasPortrait test so the 8dp gap appears only when a thumbnail
        // is drawn. Blank values show a fixed placeholder, and long values end in an ellipsis on
        // one line within 180dp.
        Text(
            text = if (value.isBlank()) "\u672a\u9009\u62e9" else value,
            modifier = Modifier
                .padding(start = if (showPortrait && !portrait.isBlank()) 8.dp else 0.dp)
                .widthIn(max = 180.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        if (showArrow) {
            Icon(
                if (arrowDown) "\ueab5" else "\ueac3",
                13f,
                colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 8.dp, end = 15.dp)
            )
        } else {
            // Matches the arrow's 15dp end padding, so the value keeps the same right edge whether
            // or not the arrow shows.
            Spacer(Modifier.width(15.dp))
        }
    }
}
