/*
 * Shows one shop poster as a full-screen image on black, with a favorite toggle in the nav bar and
 * four buttons below that share or save it. The poster comes from the route params: a poster list
 * with an index, or a single poster. It is exported once to an image file, with the store's code
 * fetched first unless skipCompose is 1. That file path then drives both the displayed image and
 * every share button. A busy flag keeps share taps from overlapping.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.preview.download.HideLoadingDisposable
import cn.valrorio.shop.pages.shop.share.shop.components.poster.exportShopPosterImage
import cn.valrorio.shop.pages.shop.share.shop.components.poster.shareShopPosterImageByAction
import cn.valrorio.shop.services.asInt
import cn.valrorio.shop.services.asMap
import cn.valrorio.shop.services.asMapList
import cn.valrorio.shop.services.asString
import cn.valrorio.shop.services.shopPosterService
import cn.valrorio.shop.services.toShopPosterItem
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The scene is the share action of shareShopPosterImageByAction: 0 friend, 1 moments, 2 system
// share (WeCom hint), 3 album.
private val posterPreviewActions = listOf(
    PosterPreviewAction(key = "wechat_friend", iconRes = R.drawable.wx, text = "微信好友", scene = "0"),
    PosterPreviewAction(key = "moments", iconRes = R.drawable.pyq, text = "朋友圈", scene = "1"),
    PosterPreviewAction(key = "wxwork", iconRes = R.drawable.wxwork, text = "企业微信", scene = "2"),
    PosterPreviewAction(key = "download", iconRes = R.drawable.download_btn, text = "下载海报", scene = "3"),
)

/**
 * The shop poster preview. The home poster strip sends the tapped poster with the whole list and
 * its index; the edit-photo pages send the uploaded poster with type 自定义 and skipCompose 1, its
 * code already drawn in. Other posters get the shop's code drawn on before they are shown, shared
 * or saved.
 */
@Composable
fun ShopPopularizePosterPreviewPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // Captured during composition so the export coroutine below can write the poster image with
    // it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on params, so the list is rebuilt only when a new params map arrives. A non-empty
    // posters list wins; otherwise the single poster map becomes a one-item list. With neither,
    // the list is empty.
    val posters = remember(params) {
        params["posters"].asMapList().map { it.toShopPosterItem() }
            .ifEmpty { listOfNotNull(params["poster"].asMap()?.toShopPosterItem()) }
    }
    // The index is clamped into the list. With 3 posters, index 7 picks the third and -1 picks the
    // first. For an empty list the range is 0..0, so getOrNull yields null. The coerceAtLeast(0)
    // is needed because coerceIn(0, -1) would throw when the maximum is below the minimum.
    val poster: ShopPosterItem? = posters.getOrNull(params["index"].asInt().coerceIn(0, (posters.size - 1).coerceAtLeast(0)))
    // A non-blank type param overrides the poster's own type; the result is sent with the favorite
    // and share requests.
    val posterType = params["type"].asString().ifBlank { poster?.posterType.orEmpty() }
    // Only the exact value 1 skips fetching the code; any other or missing value fetches it.
    val skipCompose = params["skipCompose"].asInt() == 1
    // Blank means the export has not finished or has failed; both the image and the share buttons
    // wait on this.
    val imagePath = remember { mutableStateOf("") }
    // True while a share coroutine runs, so further button taps are ignored until it ends.
    val busy = remember { mutableStateOf(false) }

    // Keyed on Unit, so this is set up once for the page's life in composition and disposed when
    // the page leaves.
    DisposableEffect(Unit) { HideLoadingDisposable() }

    // Keyed on the chosen poster; a different poster from new params re-runs the export.
    LaunchedEffect(poster) {
        if (poster == null) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // The loading hint stays up across the code request and the export, and is hidden before
        // any failure toast.
        Uni.showLoading("生成海报...")
        // With no current shop the store id falls back to 0.
        val storeId = loadCurrentShop()?.storeId?.toLong() ?: 0L
        // With skipCompose the code request is skipped and an empty string is passed to the
        // export.
        val qrcode = if (skipCompose) "" else shopPosterService.getShopPosterQrcode(storeId = storeId)
        // The export runs on the IO dispatcher; the returned path is assigned back on the
        // composition's scope.
        imagePath.value = withContext(Dispatchers.IO) { exportShopPosterImage(context, poster, qrcode) }
        Uni.hideLoading()
        // A blank path from the export counts as failure; the page stays open with no image and
        // inert buttons.
        if (imagePath.value.isBlank()) Uni.showFailToast("生成海报失败")
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The title falls back to 海报预览 when the name is null or blank. The favorite text is given
        // only to posters with a positive id.
        NavBar(
            title = poster?.name?.ifBlank { null } ?: "海报预览",
            navBackgroundColor = Color.Black,
            titleColor = Color.White,
            backIconColor = Color.White,
            rightText = if ((poster?.id ?: 0) > 0) "收藏" else "",
            rightTextColor = Color.White,
            onBackClick = onBack,
            onRightClick = {
                val current = poster ?: return@NavBar
                scope.launch {
                    // The result maps three ways: true means now favorited, false means now
                    // removed, and null means the request failed.
                    when (requestFavoritePoster(current.id, posterType)) {
                        true -> Uni.showSuccessToast("已收藏")
                        false -> Uni.showSuccessToast("已取消收藏")
                        null -> Uni.showFailToast("操作失败")
                    }
                }
            },
        )
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(15.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The image is drawn only once a path exists; Fit keeps the whole poster visible
            // inside the padded box.
            if (imagePath.value.isNotBlank()) {
                AsyncImage(
                    model = imagePath.value,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // One tappable column per entry in posterPreviewActions, in list order.
            posterPreviewActions.forEach { action ->
                Column(
                    modifier = Modifier
                        .width(64.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .clickable {
                            val current = poster ?: return@clickable
                            // Taps are dropped while another share runs or before the exported
                            // image exists.
                            if (busy.value || imagePath.value.isBlank()) return@clickable
                            busy.value = true
                            scope.launch {
                                try {
                                    // The scene strings "0" to "3" become the action number passed
                                    // to the share helper.
                                    val scene = action.scene.toInt()
                                    // Shares are counted on the poster; saving to the album is not a share.
                                    if (scene != 3 && current.id > 0) sharePosterRequest(current.id, posterType)
                                    // Every action, saving to the album included, hands over the
                                    // same exported file path.
                                    shareShopPosterImageByAction(scene, imagePath.value)
                                } finally {
                                    // Clearing busy in finally re-enables the buttons even when
                                    // the request or the share throws.
                                    busy.value = false
                                }
                            }
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // An action's icon is clipped to a circle when its roundIcon is set, and left
                    // square otherwise.
                    Image(
                        painter = painterResource(action.iconRes),
                        contentDescription = null,
                        modifier = Modifier
                            .size(38.dp)
                            .clip(if (action.roundIcon) CircleShape else RoundedCornerShape(0.dp)),
                    )
                    // The label under the icon is the action's text, in white on the black
                    // background.
                    Text(text = action.text, color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}
