/*
 * Shows a horizontal strip on the shop home page with a photo-taking entry tile, today's posters,
 * and a "more posters" link that requires identity verification. ShopPosters keeps its data in a
 * ShopPostersState, which stores the bound shop id, the scroll offset, the poster list and a load
 * version. It reloads when the shop id changes, when refreshSignal changes, or when the
 * "shop.posters.reload" event fires. loadPosters bumps the load version so that only the newest
 * request for the still-bound shop can write posters, and it retries with fixed delays. Every tap
 * leaves through onNavigate as a route string plus a parameter map.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.shop.R
import cn.valrorio.shop.services.shopPosterService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wait times between fetch attempts. The array size also sets the retry count: three delays allow
 * up to four fetches, waiting 700, 1800, then 4000 ms between them.
 */
private val SHOP_POSTERS_RETRY_DELAYS_MS = longArrayOf(700L, 1800L, 4000L)

private const val POSTER_LIST_ROUTE = "pages/shop/popularize/poster/poster/poster"
private const val POSTER_PREVIEW_ROUTE = "pages/shop/popularize/poster/preview/preview"
private const val TAKE_POSTER_CAMERA_ROUTE = "pages/shop/popularize/poster/takephoto/takephoto"

@Composable
fun rememberShopPostersState(): ShopPostersState {
    // A plain remember with no keys, not rememberSaveable, so the state lasts only while this call
    // site stays in composition.
    return remember {
        ShopPostersState()
    }
}

@Composable
fun ShopPosters(
    currentShopId: Long,
    refreshSignal: Long = 0L,
    state: ShopPostersState = rememberShopPostersState(),
    onNavigate: (url: String, params: Map<String, Any?>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // The scroll starts from the saved offset, so the strip returns to its old position when
    // ShopPosters re-enters composition with the same state.
    val scrollState = rememberScrollState(state.scrollValue)

    // 店铺或 refreshSignal 变化时重新加载；切换店铺时滚动位置归零。
    LaunchedEffect(currentShopId, refreshSignal) {
        // This must be read before boundShopId is overwritten below, or a shop switch could never
        // be detected.
        val shopChanged = state.boundShopId != currentShopId
        state.initialized = true
        // The new shop id is bound before loading, because loadPosters compares against
        // boundShopId to drop results meant for a previous shop.
        state.boundShopId = currentShopId
        if (shopChanged) {
            state.scrollValue = 0
            scrollState.scrollTo(0)
        }
        loadPosters(
            shopId = currentShopId,
            state = state,
            scope = scope,
        )
    }

    // Keyed on the scroll value, so the effect restarts on each offset change and copies the
    // offset into state.
    LaunchedEffect(scrollState.value) {
        state.scrollValue = scrollState.value
    }

    // Keyed on the shop id so the listener captures the current id. onDispose unregisters the old
    // listener before a new one is added, so handlers for earlier shops do not pile up.
    DisposableEffect(currentShopId) {
        val id = EventUtil.on("shop.posters.reload") {
            loadPosters(
                shopId = currentShopId,
                state = state,
                scope = scope,
            )
        }
        onDispose {
            EventUtil.off("shop.posters.reload", id)
        }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(119.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 第一块不是海报，而是拍照上传入口；Fit 保持图片不被裁切。
        Box(
            modifier = Modifier
                .padding(start = 15.dp, end = 12.5.dp)
                .size(75.dp, 100.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable { openTakePosterCamera(onNavigate, currentShopId) },
        ) {
            Image(
                painter = painterResource(R.drawable.take_poster),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }

        // 海报列表：先铺 image_boxshadow，再叠海报封面，形成底部阴影效果。
        state.posters.forEachIndexed { index, item ->
            Box(
                modifier = Modifier
                    .padding(end = 12.5.dp)
                    .size(61.5.dp, 119.dp)
                    .clickable {
                        // The index is the item's position in state.posters, and that same list is
                        // serialized alongside it, so the preview receives an index that matches
                        // the "posters" array.
                        onNavigate(
                            POSTER_PREVIEW_ROUTE,
                            mapOf(
                                "poster" to item.toJsonText(),
                                "posters" to state.posters.toJsonText(),
                                "index" to index,
                            ),
                        )
                    },
            ) {
                Image(
                    painter = painterResource(R.drawable.image_boxshadow),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .size(61.5.dp, 111.dp),
                )
                // The cover sits 3 dp in and 10 dp down, inside the shadow drawn from 4 dp. The
                // grey background shows while the image is loading or if it fails to load.
                AsyncImage(
                    model = item.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 3.dp, top = 10.dp)
                        .size(56.25.dp, 100.dp)
                        .background(colorResource(R.color.color_F0F0F0)),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        // 更多海报依赖实名认证，未认证时弹窗询问是否跳转身份认证页。
        Text(
            text = "更多海报 >",
            modifier = Modifier
                .padding(end = 15.dp)
                .clickable { onMorePosterClick(scope, onNavigate) },
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(13f).sp,
            textDecoration = TextDecoration.Underline,
        )
    }
}

private fun loadPosters(
    shopId: Long,
    state: ShopPostersState,
    scope: CoroutineScope,
) {
    // Bumping the version invalidates any older load still running. For example, if load 1 is
    // waiting in a delay when a reload event sets the version to 2, load 1 sees 2 != 1 at its next
    // check and stops.
    val requestVersion = state.loadVersion + 1
    state.loadVersion = requestVersion

    scope.launch {
        val maxAttempts = SHOP_POSTERS_RETRY_DELAYS_MS.size

        // Attempts run from 0 to 3. Each failed attempt except the last waits for the delay at its
        // own index, so attempt 0 waits 700 ms.
        repeat(maxAttempts + 1) { attempt ->
            if (state.loadVersion != requestVersion || state.boundShopId != shopId) return@launch

            val result = withContext(Dispatchers.IO) {
                shopPosterService.getTodayPostersResult()
            }

            // This check is repeated after the IO fetch, because a newer load or a shop switch may
            // have happened while the request was running.
            if (state.loadVersion != requestVersion || state.boundShopId != shopId) return@launch

            // On failure, posters are left untouched, so the previously shown list stays visible
            // during retries and after they give up.
            if (result.success) {
                state.posters = result.list
                return@launch
            }

            // The last attempt has no delay entry after it, so a final failure simply ends the
            // load.
            if (attempt == maxAttempts) return@launch

            delay(SHOP_POSTERS_RETRY_DELAYS_MS[attempt])
        }
    }
}

private fun openTakePosterCamera(
    onNavigate: (url: String, params: Map<String, Any?>) -> Unit,
    storeId: Long,
) {
    // The shop id is passed under the key "storeId".
    onNavigate(TAKE_POSTER_CAMERA_ROUTE, mapOf("storeId" to storeId))
}

private fun onMorePosterClick(
    scope: CoroutineScope,
    onNavigate: (url: String, params: Map<String, Any?>) -> Unit,
) {
    // The coroutine is launched in the composition's scope, so the check and the navigation are
    // cancelled if the strip leaves composition first.
    scope.launch {
        val user = userService.getUser()
        // Verification requires both a positive userId and an exact match on the status string.
        val verified = user.userId > 0L && user.identity.status == "已实名"

        if (!verified) {
            // Only the confirm button leads to the identity page. Cancelling closes the modal
            // without navigating.
            Uni.showModal(
                content = "请先实名认证之后再操作，认证之后解锁更多功能。",
                cancelText = "取消",
                confirmText = "去认证",
                success = { result: UniShowModalResult ->
                    if (result.confirm) {
                        onNavigate("pages/payment/idcard/idcard", emptyMap())
                    }
                },
            )
            return@launch
        }

        // Navigation happens first, and the behaviour log is then sent on the IO dispatcher after
        // it.
        onNavigate(POSTER_LIST_ROUTE, emptyMap())
        withContext(Dispatchers.IO) {
            systemService.reportBehaviorLog("点击", "店铺全部海报推广")
        }
    }
}

internal fun ShopPosterItem.toJsonText(): String {
    // Builds one JSON object from the item's fields under the same key names. The preview route
    // receives this as text.
    return JSONObject(
        mapOf(
            "id" to id,
            "icon" to icon,
            "url" to url,
            "posterType" to posterType,
            "name" to name,
            "isOld" to isOld,
            "mirror" to mirror,
        ),
    ).toString()
}

internal fun List<ShopPosterItem>.toJsonText(): String {
    val array = JSONArray()

    // Each item goes through its own string form, so a single poster and the poster list share one
    // encoding.
    forEach { array.put(JSONObject(it.toJsonText())) }
    return array.toString()
}
