package cn.valrorio.shop.pages.shop.share.shop.components.link

import android.graphics.Color
import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

@Composable
private fun ShareShopLinkContent(
    state: ShareShopLinkState,
    modifier: Modifier,
    onShopTitleChange: (String) -> Unit,
    onIntroduceChange: (String) -> Unit,
    onSetIntroduce: (Int) -> Unit,
    onModifyIntroduce: (Int) -> Unit,
    onPrice: () -> Unit,
    onShop: () -> Unit,
    onIntroduce: () -> Unit,
    onCopyIntroduce: () -> Unit
) {
    // Each horizontal row keeps its own scroll state, so scrolling one row does not move the other
    // or the page.
    val verticalScrollState = rememberScrollState()
    val mainNavScrollState = rememberScrollState()
    val introduceNavScrollState = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(color = colorResource(R.color.color_FFFFFF))
            .verticalScroll(verticalScrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .padding(start = 15.dp, top = 15.dp, end = 15.dp)
                .fillMaxWidth()
                .heightIn(66.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            ImageThumb(
                model = state.currentShop?.storePortrait?.takeIf { it.isNotBlank() } ?: R.drawable.empty,
                Modifier
                    .padding(start = 10.dp),
                45.dp,
                45.dp,
                4.dp,
                ContentScale.Crop,
                colorResource(R.color.color_FFFFFF),
            )
            // minLines and maxLines are both 2, so the title always takes two lines inside a fixed
            // 45.dp height.
            LinkTextField(
                text = state.shopTitle,
                onValueChange = onShopTitleChange,
                hint = "店铺标题...",
                fontSize = 14f,
                color = R.color.color_000000,
                minLines = 2,
                maxLines = 2,
                alignment = Alignment.CenterStart,
                modifier = Modifier
                    .weight(1f)
                    .height(45.dp)
                    .padding(start = 10.dp, end = 12.dp)
            )
        }
        // Padding comes after horizontalScroll, so it sits inside the scrolled content and scrolls
        // with the buttons.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(mainNavScrollState)
                .padding(start = 10.dp, top = 10.dp, end = 10.dp),
            Arrangement.End,
            Alignment.Bottom
        ) {
            // Slots 1 and 2 are title templates and 3 and 4 are introduction templates. One
            // callback pair serves all four, and the Int picks the slot, so these numbers must
            // stay distinct.
            LinkActionGroup(
                title = "自定义标题1",
                subtitle = "长按可自定义模板",
                width = getDisplayService().getFontSize(82f).dp,
                onClick = {
                    onSetIntroduce(1)
                },
                onLongClick = {
                    onModifyIntroduce(1)
                }
            )
            LinkActionGroup(
                title = "自定义标题2",
                subtitle = "长按可自定义模板",
                width = getDisplayService().getFontSize(82f).dp,
                modifier = Modifier.padding(start = 5.dp),
                onClick = {
                    onSetIntroduce(2)
                },
                onLongClick = {
                    onModifyIntroduce(2)
                }
            )
            // isMarketShop is false when currentShop is null, so the price toggle is shown both
            // for non-market shops and before a shop is loaded.
            if (!state.currentShop.isMarketShop()) {
                LinkActionGroup(
                    title = "点击切换标价",
                    modifier = Modifier.padding(start = 5.dp),
                    onClick = onPrice,
                )
            }
            LinkActionGroup(
                title = "预览店铺",
                modifier = Modifier.padding(start = 5.dp, end = 5.dp),
                onClick = onShop,
            )
        }
        Column(
            Modifier
                .padding(start = 15.dp, top = 25.dp, end = 15.dp)
                .fillMaxWidth()
                .heightIn(min = 225.dp)
                .background(
                    color = colorResource(R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                ),
            Arrangement.Top,
            Alignment.Start
        ) {
            // The line count is unbounded, but the field keeps a fixed 130.dp height within a
            // column at least 225.dp tall.
            LinkTextField(
                text = state.introduce,
                onValueChange = onIntroduceChange,
                hint = "填写店铺介绍...",
                fontSize = 14f,
                color = R.color.color_000000,
                maxLines = Int.MAX_VALUE,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(130.dp)
                    .padding(start = 7.dp, top = 7.dp, end = 7.dp, bottom = 7.dp)
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(introduceNavScrollState)
                .padding(start = 15.dp, top = 14.dp, end = 15.dp),
            Arrangement.End,
            Alignment.Bottom
        ) {
            LinkActionGroup(
                title = "自定义文案1",
                subtitle = "长按可自定义模板",
                onClick = {
                    onSetIntroduce(3)
                },
                onLongClick = {
                    onModifyIntroduce(3)
                }
            )
            LinkActionGroup(
                title = "自定义文案2",
                subtitle = "长按可自定义模板",
                modifier = Modifier.padding(start = 10.dp),
                onClick = {
                    onSetIntroduce(4)
                },
                onLongClick = {
                    onModifyIntroduce(4)
                }
            )
            LinkActionGroup(
                title = "更换文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onIntroduce,
            )
            LinkActionGroup(
                title = "复制文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onCopyIntroduce,
            )
        }
        // Leaves 100.dp of blank space after the last row, so it can be scrolled clear of the
        // bottom edge.
        Spacer(modifier = Modifier.height(100.dp))
    }
}

@Composable
private fun LinkActionGroup(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    width: Dp? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    // Starts at IntSize.Zero, so on the first composition the touch shape below is an empty
    // rectangle. It gets the real bounds only after onSizeChanged reports a size and triggers a
    // recomposition.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    Column(
        modifier
            .clip(RoundedCornerShape(4.dp))
            .let {
                // A null width leaves the modifier unchanged, so the group wraps its content. Only
                // the two custom-title groups pass a fixed width.
                width?.let { w -> it.width(w) } ?: it
            }.let {
                // With no long-press handler the plain touch modifier is used. Passing one
                // switches to the combined click and long-click variant.
                if (onLongClick == null) {
                    it.onTouch(
                        color = Color.BLACK,
                        shape = RectF(0f, 0f, size.width.toFloat(), size.height.toFloat()).toPath(),
                        radius = with(density) {
                            // Converts 4.dp to pixels so the touch radius matches the 4.dp corner
                            // used by clip and background.
                            4.dp.toPx()
                        },
                        onClick = onClick
                    )
                } else {
                    it.onLongCombinedTouch(
                        color = Color.BLACK,
                        shape = RectF(0f, 0f, size.width.toFloat(), size.height.toFloat()).toPath(),
                        radius = with(density) {
                            4.dp.toPx()
                        },
                        onClick = onClick,
                        onLongClick = onLongClick
                    )
                }
            }
            .onSizeChanged {
                // The size is taken after the optional width and before the padding, so it covers
                // the whole padded box. The touch path drawn from it matches the clipped area.
                size = it
            }
            .background(
                color = colorResource(R.color.color_F0F0F0),
                shape = RoundedCornerShape(4.dp)
            )
            .padding(top = 6.dp, bottom = 3.dp, start = 9.dp, end = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(26.dp)
                .background(color = colorResource(R.color.color_007AAA), shape = CircleShape)
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            title,
            modifier = Modifier.width(densityFont(72f)),
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = defaultFontSize(14f),
                fontWeight = FontWeight.W400,
                lineBreak = LineBreak.Heading,
            )
        )
        // A null or blank subtitle skips both the spacer and the text, so single-title groups are
        // shorter.
        if (!subtitle.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                subtitle,
                modifier = Modifier.width(densityFont(82f)),
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = defaultFontSize(10f),
                    fontWeight = FontWeight.W400,
                    lineBreak = LineBreak.Heading,
                )
            )
        }
    }
}

@Composable
private fun LinkTextField(
    text: String,
    onValueChange: (String) -> Unit,
    hint: String,
    fontSize: Float,
    color: Int,
    minLines: Int = 1,
    maxLines: Int,
    alignment: Alignment = Alignment.TopStart,
    modifier: Modifier = Modifier
) {
    BasicTextField(
        value = text,
        onValueChange = { onValueChange(it) },
        textStyle = TextStyle(
            color = colorResource(color),
            fontSize = defaultFontSize(fontSize),
            fontWeight = FontWeight.W400
        ),
        minLines = minLines,
        maxLines = maxLines,
        modifier = modifier
    ) { innerTextField ->
        Box(
            contentAlignment = alignment,
            modifier = Modifier.fillMaxSize()
        ) {
            // The hint is shown for blank text, so whitespace-only input still shows it. It shares
            // the Box with innerTextField, so the cursor is drawn on top of the hint.
            if (text.isBlank()) {
                Text(
                    text = hint,
                    style = TextStyle(
                        color = colorResource(R.color.color_666666),
                        fontSize = defaultFontSize(fontSize),
                        fontWeight = FontWeight.W400
                    )
                )
            }
            innerTextField()
        }
    }
}

/**
 * Only a marketShop value of exactly 1 counts as a market shop. A null receiver or any other
 * value, including 0, returns false.
 */
private fun Shop?.isMarketShop(): Boolean {
    return this != null && status.marketShop == 1L
}
