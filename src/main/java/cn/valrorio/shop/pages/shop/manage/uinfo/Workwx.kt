/*
 * Builds a settings screen with a navigation bar and a white card holding two tappable setting
 * rows split by a thin grey divider. The page composable sets up the layout, and WorkwxSettingRow
 * draws each row with its title on the left and a grey value and icon pushed to the right. Text
 * sizes go through getDisplayService().getFontSize before they become sp values.
 */
package cn.valrorio.shop.pages.shop.manage.uinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * 企业微信客服设置页面
 */
@Composable
fun ShopManageUinfoWorkwxPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // The outer column fills the screen with the grey background, so the space below the white
    // card stays grey.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "企业微信客服设置",
            onBackClick = onBack
        )
        // weight(1f) lets this column take all the height left under the NavBar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only the width is filled here, so the white card is just as tall as its two rows and
            // divider.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                WorkwxSettingRow(
                    title = "设置企业ID",
                    value = "",
                    onClick = { }
                )
                // The box is 92% wide like the rows, and the 15dp start padding keeps the grey
                // line out of its first 15dp, so the divider starts indented under the row titles.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .padding(start = 15.dp)
                        .height(1.dp)
                        .background(colorResource(R.color.color_F0F0F0))
                )
                WorkwxSettingRow(
                    title = "设置客服链接",
                    value = "",
                    onClick = { }
                )
            }
        }
    }
}

/**
 * Draws one row 53dp tall that runs onClick when tapped anywhere on it.
 */
@Composable
private fun WorkwxSettingRow(
    title: String,
    value: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .height(53.dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The weighted spacer takes all free width, which pushes the value and icon group to the
        // row's right end.
        Spacer(Modifier.weight(1f))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 10dp end padding leaves a gap between the value and the icon, and a long value
            // is cut to one line with an ellipsis.
            Text(text = value,
                modifier = Modifier.padding(end = 10.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Draws the icon glyph at size 13 in the same grey as the value text.
            Icon("\uEAC3", 13f, colorResource(R.color.color_A9A9A9))
        }
    }
}
