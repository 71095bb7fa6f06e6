/*
 * Shows the user's current portrait as a large circular image on a black page and runs the flow
 * for replacing it. Tapping the "更换" button opens an action sheet, and the camera or album picker
 * supplies an image that is sent to the cropper route along with EVENT_ID. The cropped result
 * comes back either through a live EventUtil listener or, if it was fired while no listener was
 * attached, through the sticky event read when the page starts. Both paths go to updatePortrait.
 * It shows the new URL at once, saves it through userService, rolls back on failure and broadcasts
 * user.info.updated on success.
 */
package cn.valrorio.user.pages.user.uinfo.portrait

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.ocrService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.R
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

private val logger = Logger("UinfoPortrait")

/**
 * The cropper receives this id and reports its result under it. The page both listens for it and
 * consumes it as a sticky event, so the two sides must use the same string.
 */
private const val EVENT_ID = "uinfo-portrait-modify"
private const val CROPPER_ROUTE = "pages/common/cropper/cropper"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
private const val DEFAULT_PORTRAIT_URL =
    "https://download.assets.example/app/46aeda5af72f44ba818423c6cb54799a.png"
private const val PORTRAIT_CAMERA_PERMISSION_PURPOSE = "拍摄并上传我的头像"
private const val PORTRAIT_ALBUM_PERMISSION_PURPOSE = "从手机相册选择并上传我的头像"

/**
 * 用户中心 - 头像查看页面
 *
 * 标题为“我的头像”：
 * 1. 顶部固定 nav_bar，左侧后退、标题“我的头像”、右侧白色“更换”按钮
 * 2. 页面黑色背景，中间显示头像大图
 * 3. 点击“更换”后弹出操作框，提供“拍摄”和“从手机相册选择”
 * 4. 拍摄/相册回图后打开裁剪页，裁剪结果通过 sticky 事件回到当前页
 * 5. 更换成功后调用接口更新头像，并发布 user.info.updated 事件
 */
@Composable
public fun UcenterUinfoPortraitPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new params map makes a fresh state that starts from userService's
    // stored portrait.
    val portraitUrl = remember(params) { mutableStateOf(userService.user.portraitUrl) }

    // The key is the remembered state object, so the listener is re-registered only when params
    // change. onDispose removes that registration by its id, which keeps listeners from piling up
    // across recompositions.
    DisposableEffect(portraitUrl) {
        val subscriptionId = EventUtil.on(EVENT_ID) { payload ->
            val nextUrl = payload.asPortraitUrl()
            if (nextUrl.isNotBlank()) {
                updatePortrait(scope, portraitUrl, nextUrl)
            }
        }
        onDispose {
            EventUtil.off(EVENT_ID, subscriptionId)
        }
    }

    // This picks up a crop result that was fired as sticky while no listener was attached. Reading
    // userService first means a stale local value is replaced before any pending result is
    // applied.
    LaunchedEffect(params) {
        portraitUrl.value = userService.user.portraitUrl
        EventUtil.consumeSticky(EVENT_ID)
            .asPortraitUrl()
            .takeIf { it.isNotBlank() }
            ?.let { nextUrl ->
                updatePortrait(scope, portraitUrl, nextUrl)
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "我的头像",
            onBackClick = onBack,
            backIconColor = Color.White,
            titleColor = Color.White,
            navBackgroundColor = Color.Black,
            rightButton = {
                Text(
                    text = "更换",
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .clickable {
                            // Only the action sheet is opened here; picking and cropping run later
                            // in coroutines on the page's scope.
                            onChangePortraitClick(
                                scope = scope,
                                onNavigate = onNavigate,
                            )
                        },
                    color = Color.White,
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                )
            },
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.Black),
            contentAlignment = Alignment.TopCenter,
        ) {
            // placeholder, error and fallback all use the bundled portrait drawable, so a loading
            // or broken URL still shows a default face. portraitImageSource already replaces a
            // blank URL.
            AsyncImage(
                model = portraitImageSource(portraitUrl.value),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 100.dp)
                    .fillMaxWidth(0.72f)
                    .aspectRatio(1f)
                    .clip(CircleShape)
                    .clickable {
                        // Preview opens the same source the image shows, including the default URL
                        // when the user has none.
                        onPreview(
                            onNavigate = onNavigate,
                            portraitUrl = portraitUrl,
                        )
                    },
                placeholder = painterResource(id = R.drawable.portrait),
                error = painterResource(id = R.drawable.portrait),
                fallback = painterResource(id = R.drawable.portrait),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

private fun onChangePortraitClick(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // tapIndex 0 maps to the first label (camera) and 1 to the album. Any other index, such as the
    // cancel button, falls through the when and does nothing.
    Uni.showActionSheet(
        listOf("拍摄", "从手机相册选择"),
        "取消",
    ) { result ->
        when (result.tapIndex) {
            0 -> handleCamera(scope, onNavigate)
            1 -> handleAlbum(scope, onNavigate)
        }
    }
}

private fun onPreview(
    onNavigate: (String, Map<String, Any>) -> Unit,
    portraitUrl: MutableState<String>,
) {
    val current = portraitImageSource(portraitUrl.value)
    if (current.isEmpty()) {
        return
    }
    onNavigate(
        IMAGE_PREVIEW_ROUTE,
        mapOf(
            "urls" to listOf(current),
            "index" to 0,
            "mode" to "full",
        ),
    )
}

/**
 * The picker is forced onto Dispatchers.Main. A blank result is treated as the user backing out
 * and ends silently. Any exception is logged by message only and shown as a generic failure toast.
 */
private fun handleCamera(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    scope.launch {
        try {
            val cameraResult = withContext(Dispatchers.Main) {
                ocrService.pickImage(onlyTake = true)
            }
            if (cameraResult.isBlank()) {
                return@launch
            }
            openCropper(
                onNavigate = onNavigate,
                url = cameraResult,
            )
        } catch (e: Exception) {
            logger.error("[UinfoPortrait] handleCamera failed", e.message)
            Uni.showFailToast("处理失败，请稍后再试")
        }
    }
}

private fun handleAlbum(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    scope.launch {
        try {
            val picked = chooseOneImage(PORTRAIT_ALBUM_PERMISSION_PURPOSE)
            if (picked.isBlank()) {
                return@launch
            }
            openCropper(
                onNavigate = onNavigate,
                url = picked,
            )
        } catch (e: Exception) {
            logger.error("[UinfoPortrait] handleAlbum failed", e.message)
            Uni.showFailToast("处理失败，请稍后再试")
        }
    }
}

/**
 * The url is trimmed, and a blank one never reaches the cropper. The 1080×1080 frame and output
 * match the square, circle-clipped display.
 */
private fun openCropper(
    onNavigate: (String, Map<String, Any>) -> Unit,
    url: String,
) {
    val sourceUrl = url.trim()
    if (sourceUrl.isEmpty()) {
        return
    }
    // 裁剪结果通过 EVENT_ID 事件回传到当前页
    onNavigate(
        CROPPER_ROUTE,
        mapOf(
            "url" to sourceUrl,
            "event" to EVENT_ID,
            "width" to 1080,
            "height" to 1080,
            "imgW" to 1080,
            "imgH" to 1080,
            "showWholeImage" to true,
        ),
    )
}

/**
 * Suspends until Uni.chooseImage calls onSuccess with the picked URIs, restricted to one album
 * image. An empty list resumes with "". The isActive check avoids resuming a continuation that was
 * already cancelled.
 */
private suspend fun chooseOneImage(permissionPurpose: String): String {
    return suspendCancellableCoroutine { cont ->
        Uni.chooseImage(
            count = 1,
            sourceType = listOf("album"),
            onSuccess = { uris: List<String> ->
                if (cont.isActive) {
                    cont.resume(uris.firstOrNull().orEmpty())
                }
            },
        )
    }
}

/**
 * Optimistic update: the new URL is shown at once and previousUrl is kept for rollback. For
 * example, with "a.png" shown and nextUrl " b.png ", the page shows "b.png". If modifyPortrait
 * returns false it shows "a.png" again and a toast appears.
 */
private fun updatePortrait(
    scope: CoroutineScope,
    portraitUrl: MutableState<String>,
    nextUrl: String,
) {
    val sourceUrl = nextUrl.trim()
    if (sourceUrl.isEmpty()) {
        return
    }
    val previousUrl = portraitUrl.value
    // 本地先回显新头像，接口失败时再回滚旧头像。
    portraitUrl.value = sourceUrl
    scope.launch {
        // The network save runs on Dispatchers.IO. The state writes after it resume on the scope's
        // own dispatcher.
        val success = withContext(Dispatchers.IO) {
            userService.modifyPortrait(sourceUrl)
        }
        if (!success) {
            portraitUrl.value = previousUrl
            Uni.showFailToast("头像更新失败，请稍后重试")
            return@launch
        }
        // Read only after a successful save, so it reflects whatever userService holds after
        // modifyPortrait.
        val refreshedUrl = userService.user.portraitUrl.trim()
        // 优先使用服务端刷新后的头像地址，为空时沿用本次提交的地址。
        portraitUrl.value = if (refreshedUrl.isBlank()) sourceUrl else refreshedUrl
        // 成功后广播 user.info.updated，携带最新用户信息。
        EventUtil.fireSticky(
            "user.info.updated",
            mapOf(
                "source" to "portrait",
                "portraitUrl" to portraitUrl.value,
                "nickname" to userService.user.nickname,
                "phone" to userService.user.phone,
                "contactPhone" to userService.user.contactPhone,
                "token" to System.currentTimeMillis(),
            ),
        )
    }
}

/**
 * Normalises an event payload into a URL string. A String is trimmed. A Map is searched in the
 * order url, portraitUrl, path, temp, and the first non-blank trimmed value wins: {"url":"
 * ","path":"/x.png"} gives "/x.png". Numbers and booleans are turned into text, and anything else,
 * including null, gives "", which the callers ignore.
 */
private fun Any?.asPortraitUrl(): String {
    return when (val value = this) {
        is String -> value.trim()
        is Map<*, *> -> listOf("url", "portraitUrl", "path", "temp")
            .firstNotNullOfOrNull { key ->
                value[key]?.toString()?.trim().orEmpty().takeIf { it.isNotBlank() }
            }
            .orEmpty()
        is Number,
        is Boolean,
            -> value.toString()
        else -> ""
    }
}

/**
 * Trims the stored URL and uses DEFAULT_PORTRAIT_URL when the result is blank, so the image loader
 * always gets a non-empty address.
 */
private fun portraitImageSource(portraitUrl: String): String {
    return portraitUrl.trim().ifBlank { DEFAULT_PORTRAIT_URL }
}
