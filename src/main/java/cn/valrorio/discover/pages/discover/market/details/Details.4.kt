package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.discover.R

private val MarketRed = Color(0xFFC40000)

// Header bar of the market detail page: days left, publish date, publisher avatar,
// name, identity badge and the private-chat action.
@Composable
private fun MarketHeader(
    ui: MarketDetailUi,
    onPrivateChatTap: () -> Unit,
) {
    // SpaceBetween pins the days/date group to the start and the publisher/chat group to the end
    // of the fixed 55dp bar.
    Row(Modifier.fillMaxWidth().height(55.dp).background(colorResource(R.color.color_FFFFFF)).padding(start = 15.dp, end = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painter = painterResource(R.drawable.buy), contentDescription = null, modifier = Modifier.size(35.dp))
            Column(modifier = Modifier.padding(start = 15.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("剩余", color = colorResource(R.color.color_000000), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // remainDays is shown as-is with the day suffix; zero or negative values are
                    // not clamped here.
                    Text("${ui.remainDays}天", color = MarketRed, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 6.dp))
                }
                Text(ui.publishDate, color = colorResource(R.color.color_A9A9A9), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
        // The whole publisher block, avatar and name through the chat label, is one tap target, so
        // tapping the avatar or name also opens private chat.
        Row(Modifier.clickable { onPrivateChatTap() }, verticalAlignment = Alignment.CenterVertically) {
            MarketAvatar(ui.publisher)
            // Caps the name column at 120dp so a long nickname ellipsizes on one line instead of
            // pushing the chat action off the row.
            Column(modifier = Modifier.padding(start = 8.dp).widthIn(max = 120.dp), horizontalAlignment = Alignment.Start) {
                Text(ui.publisher.nickname, color = colorResource(R.color.color_000000), fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Image(
                    painter = painterResource(
                        if (ui.publisher.identityStatus == "已实名") R.drawable.ucenter_realname else R.drawable.ucenter_no_realname
                    ),
                    contentDescription = null,
                    modifier = Modifier.padding(top = 6.dp).width(49.dp).height(17.5.dp),
                )
            }
            Row(modifier = Modifier.padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("私聊", color = colorResource(R.color.color_000000), fontSize = 15.sp, modifier = Modifier.padding(end = 6.dp))
                // Icon takes a glyph string, size and tint; this glyph sits after the chat label
                // as its trailing marker.
                Icon("\ueac3", 14.dp, colorResource(R.color.color_000000))
            }
        }
    }
}
