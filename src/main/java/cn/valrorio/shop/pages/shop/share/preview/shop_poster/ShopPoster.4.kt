package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

// Moves the preview forward by one poster.
private fun shopSharePreviewShopPosterPageSwitchOne(
    scope: CoroutineScope,
    posterPayload: MutableState<ShopPosterPreviewPayload?>,
    posterShareData: MutableState<PosterCssData?>,
    currentIndex: MutableIntState,
    targetIndex: MutableIntState,
    loadingText: MutableState<String?>,
    pendingIndex: MutableIntState,
    posterQrUrl: MutableState<String>,
    switchMode: MutableIntState
) {
    // A step of 1 moves forward; all shared state is handed on so the switch request can update
    // it.
    shopSharePreviewShopPosterPageRequestSwitch(scope, posterPayload, posterShareData, currentIndex, targetIndex, loadingText, pendingIndex, posterQrUrl, switchMode, 1)
}

private fun shopSharePreviewShopPosterPageUpdateQr(
    scope: CoroutineScope,
    posterPayload: MutableState<ShopPosterPreviewPayload?>,
    posterShareData: MutableState<PosterCssData?>,
    posterQrUrl: MutableState<String>,
    autoLanguage: MutableState<String>,
    manualLanguage: MutableIntState
) {
    shopSharePreviewShopPosterPageUpdateQrForLanguage(scope, posterPayload, posterShareData, posterQrUrl, autoLanguage, manualLanguage)
}

// Opens the manager page on its language settings tab.
private fun shopSharePreviewShopPosterPageOpenManager(navigateTo: (String, Map<String, Any>) -> Unit) {
    navigateTo(
        "pages/manager/manager",
        mapOf(
            "index" to 1,
            "setLang" to true
        )
    )
}

private fun shopSharePreviewShopPosterPageShareCurrent(
    scope: CoroutineScope,
    loadingText: MutableState<String?>,
    context: Context,
    renderCssData: PosterCssData,
    posterPayload: MutableState<ShopPosterPreviewPayload?>,
    currentIndex: MutableIntState,
    switchMode: MutableIntState,
    index: Int
) {
    shopSharePreviewShopPosterPageShareCurrentPoster(scope, loadingText, context, renderCssData, posterPayload, currentIndex, switchMode, index)
}

@Composable
private fun ShopPosterPreviewCard(
    payload: ShopPosterPreviewPayload,
    renderCssData: PosterCssData,
    width: Dp,
    height: Dp
) {
    val backgroundColor = colorResource(R.color.color_FFFFFF)
    val placeholderColor = colorResource(R.color.color_F0F0F0)
    val titleColor = colorResource(R.color.color_333333)

    // The card's size is fixed here and every branch fills it, so the template renderer and the
    // image always get exactly width by height.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        // Branch order matters: template data wins even when an image URL is also present, and the
        // placeholder column shows only when there is neither template data nor a non-blank image
        // URL.
        if (payload.hasTemplateData) {
            // Width and height are passed as well as fillMaxSize, so the renderer gets the card's
            // exact size, not only the space it is laid out in.
            SharePosterTemplateRenderComponent(
                renderCssData,
                width,
                height,
                Modifier.fillMaxSize()
            )
        } else if (payload.imageUrl.isNotBlank()) {
            // Loading, load failure and a null model all show the same empty drawable, so a broken
            // URL looks the same as one still loading. Fit keeps the whole image inside the card,
            // leaving white bands where the aspect ratio differs.
            AsyncImage(
                model = payload.imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
                contentScale = ContentScale.Fit
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(placeholderColor)
                    .padding(18.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.poster_album),
                    contentDescription = null,
                    modifier = Modifier.size(54.dp)
                )
                // A blank name falls back to the default title; long names stop at two lines with
                // an ellipsis.
                Text(
                    text = payload.name.ifBlank { "店铺海报" },
                    modifier = Modifier.padding(top = 14.dp),
                    color = titleColor,
                    fontSize = displayService.getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "模板渲染数据已接收",
                    modifier = Modifier.padding(top = 8.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        }
    }
}

@Composable
private fun ShopPosterSwitchButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // "上一张" sits on the left edge, so it is rounded on its right side; the other button mirrors it.
    val shape = if (text == "上一张") {
        // The shape depends on the exact label text, so any other label, including a reworded
        // "上一张", gets the left-rounded shape.
        RoundedCornerShape(topEnd = 30.dp, bottomEnd = 30.dp)
    } else {
        RoundedCornerShape(topStart = 30.dp, bottomStart = 30.dp)
    }
    // Modifier order matters: clip comes before background so the fill follows the rounded shape,
    // and clickable comes before padding so the padded area also takes taps.
    Text(
        text = text,
        modifier = modifier
            .clip(shape)
            .background(Color(0x99000000))
            .border(0.5.dp, Color(0xFFDCDCDC), shape)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 15.dp),
        color = Color.White,
        fontSize = displayService.getFontSize(11f).sp,
        maxLines = 1
    )
}
