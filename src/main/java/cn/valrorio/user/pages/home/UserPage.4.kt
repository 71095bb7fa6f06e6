package cn.valrorio.user.pages.home

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.displayService
import cn.valrorio.user.R
import coil.compose.AsyncImage

/**
 * Unlike UserFunctionItem there is no id, so order-card clicks are reported by position in the
 * list.
 */
private data class UserOrderCardItem(
    val text: String,
    @DrawableRes val icon: Int
)

private data class UserFunctionItem(
    val id: String,
    val text: String,
    @DrawableRes val icon: Int
)

// Header row: avatar with VIP frame, nickname, real-name badge, phone line and settings icon.
@Composable
private fun UserHeader(info: UserInfo, hideTrade: Boolean, onSettingClick: () -> Unit) {
    /**
     * The whole header row is the tap target, not only the settings icon, so tapping the avatar or
     * name also calls onSettingClick. indication = null means there is no ripple on press.
     */
    Row(
        modifier = Modifier
            .padding(start = 20.dp, top = 40.dp, end = 25.dp)
            .fillMaxWidth()
            .height(65.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onSettingClick
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(60.dp),
            contentAlignment = Alignment.Center
        ) {
            // Placeholder and error use the same drawable, so a failed load looks the same as one
            // still in progress.
            AsyncImage(
                model = portraitImageSource(info),
                contentDescription = null,
                modifier = Modifier
                    .size(58.dp)
                    .clip(CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop
            )
            // Box children draw in order, so this frame sits over the 58dp avatar. The 1dp margin
            // on each side of the 60dp box leaves the frame's edge around the circle. The frame is
            // drawn whatever the VIP state.
            Image(
                painter = painterResource(R.drawable.ucenter_vip_c),
                contentDescription = null,
                modifier = Modifier.size(60.dp),
                contentScale = ContentScale.FillBounds
            )
            // The corner badge needs both a true vipStatus and a visible trade section. When
            // hideTrade is set, even VIP users get only the plain frame.
            if (vipStatus(info) && !hideTrade) {
                Image(
                    painter = painterResource(R.drawable.ucenter_vip),
                    contentDescription = null,
                    modifier = Modifier
                        .size(21.dp)
                        .align(Alignment.BottomEnd)
                        .padding(end = 0.dp, bottom = 0.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // weight(1f) lets this column take all width the avatar and icon leave, which keeps the
        // settings icon at the end of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank nickname falls back to a fixed default label. The phone line below falls
                // back to its own label in the same way.
                Text(
                    text = info.nickname.ifBlank { "车商记用户" },
                    color = Color.White,
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = displayService.getFontSize(16f).sp
                )
                // Only an exact match on this status string shows the verified badge. Any other
                // value, including an empty one, shows the unverified badge.
                Image(
                    painter = painterResource(if (info.identity.status == "已实名") R.drawable.ucenter_realname else R.drawable.ucenter_no_realname),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 9.dp)
                        .width(45.dp)
                        .height(16.dp),
                    contentScale = ContentScale.FillBounds
                )
            }
            Text(
                text = info.phone.ifBlank { "未绑定手机号" },
                modifier = Modifier.padding(top = 2.5.dp),
                color = Color.White,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold
            )
        }

        // This icon has no click handler of its own. Taps on it reach onSettingClick through the
        // clickable header row.
        Image(
            painter = painterResource(R.drawable.ucenter_setting),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun OrderCard(
    items: List<UserOrderCardItem>,
    counts: List<Int>,
    onItemClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .mobileRatioHeight(45f, 49f)
            .background(Color.White),
        verticalArrangement = Arrangement.Center
    ) {
        // The count row has no click handling. Only the icon row below reports taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .mobileRatioHeight(45f, 42f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEachIndexed { index, item ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Counts pair with items by index. A missing count shows 0, and counts past
                    // the end of items are never shown.
                    Text(
                        text = (counts.getOrNull(index) ?: 0).toString(),
                        color = UserColor,
                        fontSize = displayService.getFontSize(mobileFontSize(11f)).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(mobileFontSize(11f)).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = item.text,
                        modifier = Modifier.padding(top = 5.dp),
                        color = UserTextGray,
                        fontSize = displayService.getFontSize(12f).sp,
                        lineHeight = displayService.getFontSize(12f).sp
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .mobileRatioHeight(360f, 1f)
        ) {
            // The index passed to onItemClick is the position in items. Callers must keep their
            // handling in the same order as the list.
            items.forEachIndexed { index, item ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(Color.White)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onItemClick(index) }
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(item.icon),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text = item.text,
                        modifier = Modifier.padding(top = 4.dp),
                        color = UserColor,
                        fontSize = displayService.getFontSize(14f).sp,
                        lineHeight = displayService.getFontSize(14f).sp
                    )
                }
            }
        }
    }
}

@Composable
private fun FunctionMenu(menu: String, onMenuClick: (String) -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .padding(top = 15.dp)
            .fillMaxWidth()
            .background(Color.White)
    ) {
        // Rows come from FunctionMenuText and are drawn in its order, each 56dp high.
        FunctionMenuText.forEachIndexed { index, item ->
            val borderDp = if (index < FunctionMenuText.size - 1) 1.dp else 0.dp
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .background(Color.White)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onMenuClick(item.id) }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.width(24.dp))
                Image(
                    painter = painterResource(item.icon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = item.text,
                    modifier = Modifier.padding(start = 8.dp),
                    color = UserColor,
                    fontSize = displayService.getFontSize(16f).sp,
                    lineHeight = displayService.getFontSize(16f).sp
                )
            }

        }
    }
}
