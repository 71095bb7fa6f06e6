package cn.valrorio.discover.pages.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R
import coil.compose.AsyncImage

// The DiscoverCell composable draws one tappable list row with an icon, a title, an optional
// badge and hot mark, and right-hand text, icon and tip.
@Composable
private fun DiscoverCell(
    icon: Int,
    iconSize: androidx.compose.ui.unit.Dp = 22.dp,
    text: String,
    navigationPressed: Boolean = false,
    showHot: Boolean = false,
    hotIcon: Int = R.drawable.hot,
    badgeCount: Int = 0,
    rightText: String = "",
    rightTextWidth: androidx.compose.ui.unit.Dp = 0.dp,
    rightTextMarginRight: androidx.compose.ui.unit.Dp = 8.dp,
    rightTextAlign: TextAlign = TextAlign.End,
    rightIconUrl: String = "",
    rightIconRes: Int? = null,
    rightIconWidth: androidx.compose.ui.unit.Dp = 34.dp,
    rightIconHeight: androidx.compose.ui.unit.Dp = 25.5.dp,
    rightIconContainerWidth: androidx.compose.ui.unit.Dp = 39.dp,
    rightIconContainerHeight: androidx.compose.ui.unit.Dp = 30.5.dp,
    rightIconMarginRight: androidx.compose.ui.unit.Dp = 8.dp,
    showRightRedDot: Boolean = false,
    showRightPlay: Boolean = false,
    tip: String = "",
    itemHeight: androidx.compose.ui.unit.Dp = 60.dp,
    onTap: () -> Unit
) {
    // This source is shared with clickable below, so isPressed follows real touches on the row.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    
    // navigationPressed forces the pressed color without a touch. Because clickable uses
    // indication = null, this color change is the only press feedback.
    val backgroundColor = if (isPressed || navigationPressed) {
        colorResource(R.color.color_pressed)
    } else {
        colorResource(R.color.color_FFFFFF)
    }
    
    // A Box rather than a Row lets the tip overlay the bottom-left of the row without taking
    // horizontal space.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(itemHeight)
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) { onTap() },
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧区域
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 17.5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(
                    model = icon,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = text,
                    modifier = Modifier
                        .padding(start = 15.dp, bottom = 1.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    maxLines = 1
                )
                // A count of zero or below shows no badge. The bottom padding lifts the badge
                // above the centered title.
                if (badgeCount > 0) {
                    BadgeText(
                        count = badgeCount,
                        modifier = Modifier.padding(start = 5.dp, bottom = 25.dp)
                    )
                }
                // The 20dp bottom padding raises the hot mark above the title's center line.
                if (showHot) {
                    Image(
                        painter = painterResource(hotIcon),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 5.dp, bottom = 20.dp)
                            .size(30.dp, 15.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            // 右侧区域,不使用flex: 1
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 文字容器
                if (rightText.isNotBlank()) {
                    Text(
                        text = rightText,
                        modifier = Modifier
                            .then(
                                if (rightTextWidth > 0.dp) {
                                    // A positive width fixes the text to one ellipsized line. A
                                    // width of zero or less leaves the text unconstrained, with up
                                    // to two lines.
                                    Modifier.width(rightTextWidth)
                                } else Modifier
                            )
                            .padding(end = rightTextMarginRight),
                        color = Color(0xFFA9A9A9),
                        fontSize = displayService.getFontSize(14f).sp,
                        textAlign = rightTextAlign,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (rightTextWidth > 0.dp) 1 else 2
                    )
                }
                // 图片容器
                if (rightIconUrl.isNotBlank() || rightIconRes != null) {
                    // 图层定位容器
                    Box(
                        modifier = Modifier
                            .padding(end = rightIconMarginRight)
                            .size(rightIconContainerWidth, rightIconContainerHeight),
                        contentAlignment = Alignment.Center
                    ) {
                        // 缩略图
                        if (rightIconRes != null) {
                            // A resource id takes precedence over rightIconUrl when both are set.
                            // The URL is loaded only when rightIconRes is null.
                            Image(
                                painter = painterResource(rightIconRes),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(rightIconWidth, rightIconHeight)
                                    .clip(RoundedCornerShape(2.dp)),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            // The loading placeholder and the error image are the same drawable,
                            // so a failed load looks the same as one still in progress.
                            AsyncImage(
                                model = rightIconUrl,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(rightIconWidth, rightIconHeight)
                                    .clip(RoundedCornerShape(2.dp)),
                                placeholder = painterResource(R.drawable.empty),
                                error = painterResource(R.drawable.empty),
                                contentScale = ContentScale.Crop
                            )
                        }
                        // 小喇叭
                        if (showRightPlay) {
                            // The play icon is centered in the container and drawn after the
                            // thumbnail, so it overlays the image.
                            Image(
                                painter = painterResource(R.drawable.audio_play),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                        // 红点（右上角）
                        if (showRightRedDot) {
                            // The dot is drawn last, so it sits on top at the container's top-end
                            // corner. The container is 5dp larger than the default thumbnail (39
                            // vs 34, 30.5 vs 25.5), which leaves a 2.5dp margin per side. The 10dp
                            // dot therefore overlaps the thumbnail's corner rather than sitting
                            // inside it.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(top = 0.dp, end = 0.dp)
                                    .size(10.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFFFF0000))
                            )
                        }
                    }
                }
                // The trailing glyph is always drawn, whatever right-hand content is shown.
                Icon(
                    text = "\ueac3",
                    size = 14f,
                    color = colorResource(R.color.color_A9A9A9),
                    modifier = Modifier.padding(end = 15.dp)
                )
            }
        }

        // tip 提示（底部左侧）
        if (tip.isNotBlank()) {
            // The 55dp start roughly lines the tip up under the title. With the default 22dp icon,
            // the title starts at 17.5 + 22 + 15 = 54.5dp. A different iconSize moves the title
            // but not the tip.
            Text(
                text = tip,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 55.dp, bottom = 2.dp),
                color = Color(0xFFA9A9A9),
                fontSize = displayService.getFontSize(11f).sp,
                maxLines = 1
            )
        }
    }
}
