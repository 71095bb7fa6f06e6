package cn.valrorio.book.pages.book.manage.contacts.date_range

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// Clickable date-range selector card: the scope name and suffix on the left,
// the display value, note and icon on the right.
@Composable
private fun DateRangeSelectorRow(
    scopeName: String,
    suffix: String,
    display: String,
    note: String,
    redColor: Color,
    textColor: Color,
    subTextColor: Color,
    cardBg: Color,
    onClick: () -> Unit
) {
    // The Box has a fixed 55.dp height, and each child positions itself with align, so the left
    // and right groups overlap rather than sharing width.
    Box(
        Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The 120.dp end padding keeps this row clear of the right-aligned group, so only suffix
        // ellipsizes when the width runs short.
        Row(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                // Leaves room for the right-aligned group
                .padding(end = 120.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Every font size goes through getDisplayService().getFontSize, so text scales by the
            // same rule as the rest of the app.
            Text(
                "查看",
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                color = textColor,
                maxLines = 1
            )

            Text(
                scopeName, fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                color = redColor,
                maxLines = 1
            )

            // Only suffix carries an ellipsis overflow, so a long scope name stays whole and the
            // suffix is trimmed instead.
            Text(
                suffix,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                color = textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Row(
            Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Aligned to End so the display value and note line up flush against the icon.
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Center
            ) {
                // Shown in redColor whenever display is anything other than "不限制", so only that
                // exact string gets the plain text colour.
                Text(
                    display,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    lineHeight = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    color = if (display != "不限制") redColor else textColor,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
                Text(
                    note,
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    lineHeight = getDisplayService().getFontSize(11f).sp,
                    color = subTextColor,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
            Spacer(Modifier.width(7.5.dp))
            // The icon sits in a fixed 14.dp box so the text column ends at the same place
            // whatever the glyph's width.
            Box(Modifier.width(14.dp), contentAlignment = Alignment.Center) {
                Icon("\uEAB5", 14f, textColor)
            }
        }
    }
}
