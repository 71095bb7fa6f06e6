/*
 * Shows one tutorial in a Compose screen. The course arrives in params as a map or as JSON text,
 * is normalized into a map of fixed shape held in state, and is drawn as a nav bar over a
 * scrolling list of answer blocks with text and media thumbnails. A "course-modify" event can
 * replace that state while the screen is open, and each positive id shown is reported as viewed
 * over HTTP. Tapping media opens an image gallery or a video route through onNavigate, and the
 * share button opens a drawer that shares to WeChat, shares through the system share service, or
 * copies the link.
 */
package cn.valrorio.user.pages.user.course.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getSystemShareService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.services.getWeChatService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.asLongValue
import cn.valrorio.user.pages.user.asMapListValue
import cn.valrorio.user.pages.user.asMapValue
import cn.valrorio.user.pages.user.asTextListValue
import cn.valrorio.user.pages.user.asTextValue
import cn.valrorio.user.pages.user.jsonObjectString
import cn.valrorio.user.pages.user.toMapValue
import coil.compose.AsyncImage
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Routes passed to onNavigate. The add route gets the course as a JSON string, and the preview
 * routes get a url or a list of urls.
 */
private const val ADD_ROUTE = "pages/user/course/add/add"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
private const val VIDEO_ROUTE = "pages/common/video/video"
/**
 * Logo image sent with both the WeChat share and the system share.
 */
private const val SHARE_LOGO_URL = "https://download.sample.example/app/logo.png"
private val logger = Logger("CourseDetails")

@Composable
fun CourseDetailsPage(
    params: Map<String, Any?> = mapOf(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val shareController = remember { ShareDrawerController() }
    // The user id is read once for each params value, not on every recomposition.
    val userId = remember(params) { getUserService().getUser().userId }
    // Rebuilt from params whenever params change, and replaced in place by the "course-modify"
    // subscription below.
    var course by remember(params) { mutableStateOf(resolveCourse(params["course"])) }
    // Only these accounts may edit tutorials
    val isAdmin = userId == 100004L || userId == 100005L
    // Editing also needs a positive id, so a course that failed to parse or has no id shows no
    // edit action.
    val canEdit = isAdmin && course["id"].asLongValue() > 0L
    val title = course["title"].asTextValue("教程详情").ifBlank { "教程详情" }
    // A blank title falls back to a fixed share title. The nav bar title uses its own fallback in
    // title above.
    val shareTitle = course["title"].asTextValue().trim().ifBlank { "示例App使用教程" }
    val shareSummary = "戳我 -> 查看示例App使用教程"
    // The share link carries only the course id, so the WeChat share, the system share, the copy
    // action and the drawer all point at the same page for this id.
    val link = "https://h5.sample.example/h5/course/index.html?id=${course["id"].asLongValue()}"
    // normalizeCourse already adds one blank answer, but resolveCourse can return an empty map for
    // blank or unparseable input, so this fallback still yields one answer. That block draws
    // nothing, since its content is blank and it has no images.
    val answers = course["answers"].asMapListValue().ifEmpty { listOf(mapOf("content" to "", "imgList" to emptyList<String>())) }
    val bg = colorResource(R.color.color_F0F0F0)
    val white = colorResource(R.color.color_FFFFFF)
    val black = colorResource(R.color.color_000000)
    val grey = colorResource(R.color.color_C4C4C4)

    // Only a missing "course" key triggers the toast and back navigation. A key that is present
    // but unparseable leaves the page open with an empty course.
    LaunchedEffect(params) {
        if (!params.containsKey("course")) {
            Uni.showFailToast("参数错误")
            onBack()
        }
    }

    // Subscribed once for each params value and removed on dispose. A payload that is not a map
    // is ignored.
    DisposableEffect(params) {
        val subscription = EventUtil.on("course-modify") { value ->
            value.asMapValue()?.let { course = normalizeCourse(it) }
        }
        onDispose { EventUtil.off(subscription) }
    }

    // Reports that this tutorial was viewed
    fun markLook() {
        // Ids of zero or below are never reported, which covers an empty or unparsed course.
        val id = course["id"].asLongValue()
        if (id <= 0L) return
        // The request runs on the IO dispatcher. A failure is only logged and shows the user
        // nothing.
        scope.launch(Dispatchers.IO) {
            runCatching {
                getHttpManager().post<Map<String, Any?>>(
                    "app/look/tutorial",
                    mapOf("id" to id)
                )
            }.onFailure { error ->
                logger.warn("[CourseDetails] mark look failed", error.message)
            }
        }
    }

    // Keyed on the id, so the view is reported again only when params or a "course-modify" event
    // change the id, not on each recomposition.
    LaunchedEffect(course["id"].asLongValue()) {
        markLook()
    }

    // answerIndex and imageIndex are positions in the raw imgList, which may hold videos. Any
    // source that is not an image goes straight to the video route with only its own url.
    fun previewMedia(answerIndex: Int, imageIndex: Int, source: String) {
        Uni.hideKeyboard()
        if (!isImageSource(source)) {
            onNavigate(VIDEO_ROUTE, mapOf("url" to source))
            return
        }

        // The gallery holds only image sources, so the tapped position is mapped to its rank among
        // images. Example: answers [[a.mp4, b.png], [c.jpg]] and a tap on (1, 0) give urls [b.png,
        // c.jpg] and index 1.
        val urls = mutableListOf<String>()
        var current = 0
        // imageCounter counts images added so far across all answers. If no entry matches the
        // tapped position, current stays 0.
        var imageCounter = 0
        answers.forEachIndexed { answerIndex0, item ->
            item["imgList"].asTextListValue().forEachIndexed { imageIndex0, url ->
                if (!isImageSource(url)) return@forEachIndexed
                urls.add(url)
                if (answerIndex0 == answerIndex && imageIndex0 == imageIndex) {
                    current = imageCounter
                }
                imageCounter += 1
            }
        }
        // With no image sources at all there is nothing to preview, so nothing opens.
        if (urls.isEmpty()) return
        onNavigate(IMAGE_PREVIEW_ROUTE, mapOf("urls" to urls, "index" to current))
    }

    // scene comes from the drawer: 0 for the friend item and 1 for the moments item.
    fun shareWechat(scene: Int) {
        if (!link.trim().isNotEmpty()) {
            Uni.showFailToast("分享链接为空")
            return
        }
        // runCatching separates a thrown error from a false result. Both end in the same failure
        // toast, and only the thrown error is logged.
        scope.launch {
            runCatching {
                getWeChatService().shareWeb(
                    link,
                    MessageConfig(
                        shareTitle,
                        shareSummary,
                        SHARE_LOGO_URL,
                        scene
                    )
                )
            }.onSuccess { ok ->
                if (!ok) Uni.showFailToast("分享失败，请稍后再试")
            }.onFailure { error ->
                logger.error("[CourseDetails] shareWechat error", error.message)
                Uni.showFailToast("分享失败，请稍后再试")
            }
        }
    }

    fun shareWxWork() {
        if (!link.trim().isNotEmpty()) {
            Uni.showFailToast("分享链接为空")
            return
        }
        // The drawer's WeChat Work item goes through the system share service as a LINK share,
        // using the same title, summary, link and logo as the WeChat share.
        scope.launch {
            runCatching {
                getSystemShareService().share(
                    ShareContent(
                        ShareType.LINK,
                        shareTitle,
                        shareSummary,
                        link,
                        SHARE_LOGO_URL
                    )
                )
            }.onFailure { error ->
                logger.error("[CourseDetails] shareWxWork error", error.message)
                Uni.showFailToast("分享失败，请稍后再试")
            }
        }
    }

    fun copyShareLink() {
        if (!link.trim().isNotEmpty()) {
            Uni.showFailToast("分享链接为空")
            return
        }
        // Runs on the calling thread with no coroutine. The success toast is skipped if setting
        // the clipboard throws.
        runCatching {
            Uni.setClipboardData(link)
            Uni.showSuccessToast("已复制到剪贴板")
        }.onFailure { error ->
            logger.error("[CourseDetails] copyShareLink error", error.message)
            Uni.showFailToast("复制失败，请稍后再试")
        }
    }

    fun openShareDrawer() {
        if (!link.trim().isNotEmpty()) {
            Uni.showFailToast("分享链接为空")
            return
        }
        // Each drawer item pairs an id, a label, an icon and the action run when it is tapped.
        shareController.open(
            ShareDrawerOptions(
                items = listOf(
                    ShareDrawerItem("wechat_friend", "微信好友", R.drawable.wx, { shareWechat(0) }),
                    ShareDrawerItem("wechat_moments", "朋友圈", R.drawable.pyq, { shareWechat(1) }),
                    ShareDrawerItem("wechat_work", "企业微信", R.drawable.wxwork, { shareWxWork() }),
                    ShareDrawerItem("copy", "复制链接", R.drawable.copy, { copyShareLink() })
                )
            )
        )
    }

    fun editCourse() {
        // This guard repeats the check that decides whether the edit button appears.
        if (!canEdit) return
        // The course is sent as JSON text. resolveCourse accepts that form, so the same shape can
        // come back through params.
        onNavigate(
            ADD_ROUTE,
            mapOf("course" to jsonObjectString(course))
        )
    }

    // The Box stacks the page and the share drawer. ShareDrawer is placed last so it draws over
    // the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(white),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(white),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                title = title,
                navBackgroundColor = white,
                titleColor = black,
                backIconColor = black,
                onBackClick = onBack,
                rightButton = {
                    CourseDetailsRightButton(
                        canEdit = canEdit,
                        textColor = black,
                        onEdit = { editCourse() },
                        onShare = { openShareDrawer() }
                    )
                }
            )

            // weight(1f) lets the scrolling area take all the height below the nav bar. The fixed
            // footer text scrolls with the answers.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(bg)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .padding(bottom = 25.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Each block reports only its image index and source, and the answer index is
                    // added here from the list position.
                    answers.forEachIndexed { index, item ->
                        CourseAnswerBlock(
                            answer = item,
                            textColor = black,
                            onPreview = { imageIndex, source -> previewMedia(index, imageIndex, source) }
                        )
                    }
                }

                Text(
                    text = "- 没有更多了 -",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 30.dp, bottom = 75.dp),
                    color = grey,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        ShareDrawer(controller = shareController)
    }
}

@Composable
private fun CourseDetailsRightButton(
    canEdit: Boolean,
    textColor: Color,
    onEdit: () -> Unit,
    onShare: () -> Unit
) {
    // Share always shows. Edit and its 8 dp spacer show only when canEdit is true.
    Row(
        modifier = Modifier.padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (canEdit) {
            Text(
                text = "修改",
                modifier = Modifier.clickable { onEdit() },
                color = textColor,
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.size(8.dp))
        }
        Text(
            text = "分享",
            modifier = Modifier.clickable { onShare() },
            color = textColor,
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun CourseAnswerBlock(
    answer: Map<String, Any?>,
    textColor: Color,
    onPreview: (Int, String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Blank content draws no text, so an answer with only media shows just its thumbnails.
        val content = answer["content"].asTextValue()
        if (content.isNotBlank()) {
            Text(
                text = content,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 15.dp),
                color = textColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start
            )
        }

        // imageIndex is the position in the raw imgList, including videos, which is what
        // previewMedia expects.
        answer["imgList"].asTextListValue().forEachIndexed { imageIndex, source ->
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.86f)
                    .padding(top = 15.dp)
                    .clickable { onPreview(imageIndex, source) },
                contentAlignment = Alignment.Center
            ) {
                // The model is a processed thumbnail URL, not the original source.
                AsyncImage(
                    model = thumbSource(source),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth
                )
                // Sources that are not images get a play icon drawn over their snapshot thumbnail.
                if (!isImageSource(source)) {
                    Image(
                        painter = painterResource(id = R.drawable.audio_play),
                        contentDescription = null,
                        modifier = Modifier.size(50.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

/**
 * A map is normalized directly. Otherwise the value is read as text and parsed as a JSON object,
 * and blank text or a parse failure gives an empty map, with the failure logged.
 */
private fun resolveCourse(value: Any?): Map<String, Any?> {
    value.asMapValue()?.let { return normalizeCourse(it) }
    val text = value.asTextValue()
    if (text.isBlank()) return emptyMap()
    return runCatching { normalizeCourse(JSONObject(text).toMap()) }
        .onFailure { error -> logger.warn("[CourseDetails] parse params failed", error.message) }
        .getOrDefault(emptyMap())
}

/**
 * Keeps only six keys and coerces each to a fixed type, dropping any other fields. An empty answer
 * list becomes one blank answer, so a normalized course always has at least one answer.
 */
private fun normalizeCourse(map: Map<String, Any?>): Map<String, Any?> {
    val answers = map["answers"].asMapListValue().ifEmpty { listOf(mapOf("content" to "", "imgList" to emptyList<String>())) }
    return mapOf(
        "id" to map["id"].asLongValue(),
        "type" to map["type"].asTextValue(),
        "types" to map["types"].asTextListValue(),
        "title" to map["title"].asTextValue(),
        "tags" to map["tags"].asTextListValue(),
        "answers" to answers.map { item ->
            mapOf(
                "content" to item["content"].asTextValue(),
                "imgList" to item["imgList"].asTextListValue()
            )
        }
    )
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return toMapValue()
}

/**
 * Uses a case-insensitive substring test, not the file extension, so "a.PNG" and "a.png.mp4" both
 * count as images. Every other source is treated as a video.
 */
private fun isImageSource(source: String): Boolean {
    val lower = source.lowercase()
    return lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains(".png") || lower.contains(".webp")
}

/**
 * Appends a query string for server-side processing. Images get a thumbnail style, and every other
 * source gets a snapshot frame rendered as JPG to use as its thumbnail.
 */
private fun thumbSource(source: String): String {
    return if (isImageSource(source)) "$source?x-oss-process=style/suoluetu"
    else "$source?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
}
