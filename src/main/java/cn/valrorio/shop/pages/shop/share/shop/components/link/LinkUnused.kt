/*
 * Builds the form for sharing a shop link, plus a tile-shaped action button.
 * ShareShopLinkComponent binds two text fields directly to the mutable state object. While it is
 * in composition, it gives the controller its reload and share callbacks. Every async action
 * (reload, share, poster selection, save) is launched in one scope tied to the composition.
 * LinkActionGroup draws a rounded tile with a circle, a title and an optional subtitle, and feeds
 * its measured size back into its own touch shape.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import android.graphics.Color
import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.ui.text.PlatformTextStyle
import cn.valrorio.common.services.ShareMiniProgramConfig
import cn.valrorio.common.services.getUserService
import org.json.JSONObject

/**
 * The controller callbacks capture shop and the key and URL strings from the composition that
 * started the effect. Since the effect is keyed only on controller, new values for those
 * parameters reach the callbacks only when a different controller is passed.
 */
@Composable
fun ShareShopLinkComponent(
    controller: ShareShopLinkController,
    state: ShareShopLinkState,
    shop: Shop,
    shareShopLinkWithIntroduceKey: String,
    shareShopLinkUrl: String,
    shopLinkFunction: suspend (Shop) -> ShareShopLink?
) {
    // The scope is cancelled when this component leaves composition, so any reload, share or save
    // still running is cancelled with it.
    val scope = rememberCoroutineScope()

    // 注册控制器的刷新与分享回调
    DisposableEffect(controller) {
        controller.reload = {
            scope.launch { reloadShareShopLink(shop, state, shareShopLinkWithIntroduceKey) }
        }
        // The value handed to toShare is passed through as the first argument. The scope is passed
        // along too, so the callee can launch further work that ends with this component.
        controller.toShare = {
            scope.launch {
                shareShopLinkWithIntroduce(it, state, scope, shareShopLinkWithIntroduceKey, shareShopLinkUrl, shop)
            }
        }
        // Runs when the controller key changes or the component leaves composition, giving
        // shareShopLinkDisposer the controller whose callbacks were set above.
        onDispose {
            shareShopLinkDisposer(controller)
        }
    }

    // Edits are written straight into state. take() truncates rather than rejects, so pasting 150
    // characters into the name keeps the first 100, and the introduction keeps at most 2000
    // characters.
    Column {
        // 店铺名称
        ColorInputField(
            value = state.shopTitle,
            onValueChange = {
                state.shopTitle = it.take(100)
            },
            label = { Text("店铺名称") }
        )

        // 一采介绍
        ColorInputField(
            value = state.introduce,
            onValueChange = {
                state.introduce = it.take(2000)
            },
            label = { Text("一采介绍") },
            maxLines = 5
        )

        // 海报列表
        ShareShopLinkPosterList(
            state = state,
            onSelect = {
                scope.launch {
                    // Selecting a poster launches shareShopLinkAfterSave with the selected value,
                    // the same state, the key and the shop.
                    shareShopLinkAfterSave(it, state, shareShopLinkWithIntroduceKey, shop)
                }
            }
        )

        // Save runs asynchronously in the scope. Copy runs synchronously inside the click handler
        // and passes true as copyIntroduce's second argument.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // 保存按钮
            Button(onClick = {
                scope.launch {
                    // shopLinkFunction may return null; handling its result is left to
                    // runShopLinkFunction.
                    runShopLinkFunction(state, shopLinkFunction, shop)
                }
            })
            { Text("保存", color = Color.Unspecified) }

            // 复制按钮
            Button(onClick = {
                copyIntroduce(state, true)
            })
            { ColorTextView(text = "复制") }
        }
    }
}


/**
 * A null width lets the tile size itself to its content. Whether onLongClick is present decides
 * which of the two touch modifiers is attached.
 */
@Composable
private fun LinkActionGroup(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    width: Dp? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    // Starts at IntSize.Zero, so the touch shape is a 0×0 rectangle until the first layout.
    // Writing the measured size, such as 90×70 px, triggers recomposition, which rebuilds the
    // shape at full size.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Used to turn 4.dp into pixels for the touch radius, matching the 4.dp clip and background
    // corners.
    val density = LocalDensity.current
    Column(
        modifier
            .clip(RoundedCornerShape(4.dp))
            .let {
                // The fixed width is applied before the touch modifier and onSizeChanged, so the
                // measured size and touch rectangle follow it.
                width?.let { w -> it.width(w) } ?: it
            }.let {
                // Without a long-click handler, only a plain click is wired. Otherwise both the
                // click and the long click go to the combined touch modifier.
                if (onLongClick == null) {
                    it.onTouch(
                        color = Color.BLACK,
                        shape = RectF(0f, 0f, size.width.toFloat(), size.height.toFloat()).toPath(),
                        radius = with(density) {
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
                // This sits before background and padding in the chain, so the reported size
                // includes the 6/3/9/9 dp padding. The touch rectangle therefore covers the whole
                // tile.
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
        // A 26 dp filled circle drawn above the text.
        Box(
            Modifier
                .size(26.dp)
                .background(color = colorResource(R.color.color_007AAA), shape = CircleShape)
        )
        Spacer(modifier = Modifier.height(3.dp))
        // The title's width comes from densityFont(72f), and its font size from
        // defaultFontSize(14f).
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
        // The subtitle and its 2 dp spacer are drawn only for non-blank text, so tiles without a
        // subtitle are shorter.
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

