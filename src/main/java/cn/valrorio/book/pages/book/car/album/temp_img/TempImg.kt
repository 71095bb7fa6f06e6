/*
 * Lets a phone add photos and one video in each of three categories under a token from the route,
 * and keeps the server copy for that token in step. On entry loadTempImages fills three image
 * lists, their parallel upload-state lists and three video URLs from tempImg/get. New images enter
 * their list as local paths marked uploading, and uploadTempImage swaps each for its remote URL
 * before calling uploadTempImages, which posts to tempImg/upload. Overlapping posts are merged
 * through the tempUploading and pendingTempUpload flags. Every add, delete and retry must change
 * an image list and its state list together so indices stay aligned, and the preview and video
 * pages report deletions back through EventUtil events named with a shared sequence number.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState
import cn.valrorio.book.services.apiMessage
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asStringList
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.services.reliableOssUploadService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.io.File

/**
 * Tab order is car, certificates, other, and every listOf(car, cert, other) lookup in this file
 * uses the same index.
 */
private val tempImgTabs = listOf("车辆照片", "证件照片", "其他照片")
/**
 * 20 × 1024 × 1024 = 20,971,520 bytes; filterUris keeps a file of exactly this size.
 */
private const val TEMP_IMG_MAX_BYTES = 20L * 1024 * 1024
/**
 * One file-level counter for both preview and video callbacks, so each event name is unique; it is
 * pre-incremented, so the first id is 1 and 0 can mean no listener is registered.
 */
private var tempImgCallbackSeq = 0

/**
 * 页面：扫码传图（电脑端展示的二维码带 token；手机按车辆/证件/其他三类上传图片和视频，每传完一张即把已传好的
 * 地址按 token 交给服务端，电脑端据此取图）
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun BookCarAlbumTempImgTempImgPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty token makes loadTempImages show a toast and load nothing.
    val token = remember { mutableStateOf(params["token"]?.toString().orEmpty()) }
    val currentTab = remember { mutableIntStateOf(0) }
    val carImgs = remember { mutableStateOf<List<ImageItem>>(emptyList()) }
    val certImgs = remember { mutableStateOf<List<ImageItem>>(emptyList()) }
    val otherImgs = remember { mutableStateOf<List<ImageItem>>(emptyList()) }
    val carUploadStates = remember { mutableStateOf<List<AlbumUploadState>>(emptyList()) }
    val certUploadStates = remember { mutableStateOf<List<AlbumUploadState>>(emptyList()) }
    val otherUploadStates = remember { mutableStateOf<List<AlbumUploadState>>(emptyList()) }
    val carVideo = remember { mutableStateOf("") }
    val certVideo = remember { mutableStateOf("") }
    val otherVideo = remember { mutableStateOf("") }
    // Set when a sync is asked for while one is already posting, so the running loop posts once
    // more.
    val pendingTempUpload = remember { mutableStateOf(false) }
    val tempUploading = remember { mutableStateOf(false) }
    val isDeleteMode = remember { mutableStateOf(false) }
    // Holds positions in the list of the current tab, not ids, so they only make sense against
    // that tab's list as it stands.
    val selectedKeys = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Keeps the running tab scroll so a new tab tap can cancel the previous one before starting
    // its own.
    val tabSwitchJob = remember { mutableStateOf<Job?>(null) }
    val previewCallbackId = remember { mutableStateOf(0) }
    val videoCallbackId = remember { mutableStateOf(0) }
    val pagerState = rememberPagerState(pageCount = { tempImgTabs.size })
    // Every delete path calls this after editing the lists, so the server gets the lists as they
    // are after the edit.
    val sync = {
        uploadTempImages(scope, token, pendingTempUpload, tempUploading, carVideo, certVideo, otherVideo, carImgs, certImgs, otherImgs)
    }

    // Runs once when the page enters composition and uses the token value held at that time.
    LaunchedEffect(Unit) {
        loadTempImages(token.value, carImgs, certImgs, otherImgs, carUploadStates, certUploadStates, otherUploadStates, carVideo, certVideo, otherVideo)
    }
    LaunchedEffect(pagerState) {
        // Emits the page on every change, whether from a swipe or from the tab-tap scroll, so
        // currentTab follows the pager rather than the tap.
        snapshotFlow { pagerState.currentPage }.collect(TempImgTabCollector(currentTab, isDeleteMode, selectedKeys))
    }
    DisposableEffect(Unit) {
        // Receives the scroll job and both callback ids and runs when the page leaves composition.
        val disposer = TempImgDisposer(tabSwitchJob, previewCallbackId, videoCallbackId)
        onDispose { disposer.dispose() }
    }

    val tab = currentTab.intValue
    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        NavBar(
            title = "上传图片",
            rightText = if (isDeleteMode.value) "取消" else "删除",
            onBackClick = onBack,
            onRightClick = {
                if (isDeleteMode.value) exitDeleteMode(isDeleteMode, selectedKeys) else isDeleteMode.value = true
            }
        )
        Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF))) {
            tempImgTabs.forEachIndexed { index, title ->
                Text(
                    text = title,
                    fontSize = 15.sp,
                    color = colorResource(id = if (index == tab) R.color.color_1890FF else R.color.color_333333),
                    modifier = Modifier.weight(1f).clickable {
                        // A tap only starts a scroll; the highlighted tab changes when the pager
                        // collector reports the new page.
                        tabSwitchJob.value?.cancel()
                        tabSwitchJob.value = scope.launch { scrollToPage(pagerState, index) }
                    }.padding(15.dp)
                )
            }
        }
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            val images = listOf(carImgs, certImgs, otherImgs)[page]
            val states = listOf(carUploadStates, certUploadStates, otherUploadStates)[page]
            val video = listOf(carVideo, certVideo, otherVideo)[page]
            FlowRow(modifier = Modifier.fillMaxSize().padding(10.dp)) {
                images.value.forEachIndexed { index, item ->
                    val state = states.value.getOrNull(index) ?: AlbumUploadState()
                    val selected = index in selectedKeys.value
                    Box(
                        modifier = Modifier.padding(5.dp).size(100.dp).clickable {
                            // Branch order matters: delete mode wins over retry and preview, and
                            // tapping an item that is still uploading does nothing.
                            when {
                                isDeleteMode.value -> selectedKeys.value = if (selected) selectedKeys.value - index else selectedKeys.value + index
                                state.status == "uperr" -> scope.launch {
                                    // The holders go in cert, other, car order, the order the
                                    // per-tab helpers in this file take them, together with the
                                    // page index.
                                    retryFailedUploadsForTab(page, certImgs, otherImgs, carImgs, certUploadStates, otherUploadStates, carUploadStates, scope, token, pendingTempUpload, tempUploading, carVideo, certVideo, otherVideo)
                                }
                                state.status == "ok" -> {
                                    // Drops the listener from the previous preview before
                                    // registering one under a new id.
                                    clearPreviewCallback(previewCallbackId)
                                    previewCallbackId.value = ++tempImgCallbackSeq
                                    val setImages = PreviewImageSetImagesSecond(certImgs, otherImgs, carImgs)
                                    val setStates = PreviewImageSetUploadStates(certUploadStates, otherUploadStates, carUploadStates)
                                    // The listener stays registered until the next preview or
                                    // disposal, and it finds the item by URL because the list may
                                    // have changed while the preview was open.
                                    EventUtil.on("temp_img_preview_${previewCallbackId.value}") { action ->
                                        val payload = action.asMap() ?: return@on
                                        if (payload["type"] != "delete") return@on
                                        val at = images.value.indexOfFirst { it.url == payload["url"] }
                                        // A URL that is no longer in the list, for example one
                                        // already deleted, is ignored.
                                        if (at < 0) return@on
                                        // Removes the same index from the image list and the state
                                        // list, then syncs.
                                        setImages(page, images.value.filterIndexed { i, _ -> i != at })
                                        setStates(page, states.value.filterIndexed { i, _ -> i != at })
                                        sync()
                                    }
                                    onNavigate("pages/common/image_preview/image_preview", mapOf(
                                        "urls" to images.value.map { it.url }, "index" to index, "showDelete" to true,
                                        "callbackId" to "temp_img_preview_${previewCallbackId.value}"
                                    ))
                                }
                            }
                        }
                    ) {
                        AsyncImage(model = item.url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        // The label shows delete-mode selection first, then failure, then upload
                        // progress; a finished image has no label.
                        val mark = when {
                            isDeleteMode.value -> if (selected) "已选" else "选择"
                            state.status == "uperr" -> "上传失败，点击重试"
                            state.status != "ok" -> state.percentText
                            else -> ""
                        }
                        if (mark.isNotEmpty()) {
                            Text(text = mark, fontSize = 12.sp, color = colorResource(id = R.color.color_FFFFFF),
                                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(colorResource(id = R.color.color_333333)))
                        }
                    }
                }
                // A blank URL means no video, and uploadTempImages then posts an empty string for
                // it.
                if (video.value.isNotBlank()) {
                    Text(text = "视频", fontSize = 15.sp, modifier = Modifier.padding(5.dp).size(100.dp).background(colorResource(id = R.color.color_FFFFFF)).clickable {
                        clearVideoCallback(videoCallbackId)
                        videoCallbackId.value = ++tempImgCallbackSeq
                        // The video page fires this id with an "action" of "delete"; the tile is
                        // cleared and the change is synced.
                        EventUtil.on("temp_img_video_${videoCallbackId.value}") { action ->
                            if (action.asMap()?.get("action") != "delete") return@on
                            video.value = ""
                            sync()
                        }
                        // The title is built from the tab name, for example "车辆照片" minus "照片" plus
                        // "视频" gives "车辆视频", and the video page removes "视频" again when it reads
                        // the title.
                        onNavigate("pages/book/car/album/video/video", mapOf(
                            "url" to video.value, "title" to "${tempImgTabs[page].removeSuffix("照片")}视频",
                            "callbackId" to "temp_img_video_${videoCallbackId.value}"
                        ))
                    }.padding(35.dp))
                }
                // The add tile is hidden while deleting, so indices in selectedKeys cannot shift
                // under new items.
                if (!isDeleteMode.value) {
                    Text(text = "+", fontSize = 30.sp, modifier = Modifier.padding(5.dp).size(100.dp).background(colorResource(id = R.color.color_FFFFFF)).clickable {
                        Uni.showActionSheet(listOf("拍照", "从相册选择", "选择视频")) { result ->
                            when (result.tapIndex) {
                                // A blank path means no photo was taken, so nothing is added.
                                0 -> Uni.takePhoto { path ->
                                    if (path.isNotBlank()) scope.launch {
                                        takePhotoAppendImages(page, path, context, certImgs, otherImgs, carImgs, certUploadStates, otherUploadStates, carUploadStates, scope, token, pendingTempUpload, tempUploading, carVideo, certVideo, otherVideo)
                                    }
                                }
                                // The picker allows up to 9 images, and the same limit is passed
                                // on.
                                1 -> Uni.chooseImage(9) { uris ->
                                    scope.launch {
                                        appendChosenImages(context, page, uris, 9, certImgs, otherImgs, carImgs, certUploadStates, otherUploadStates, carUploadStates, scope, token, pendingTempUpload, tempUploading, carVideo, certVideo, otherVideo)
                                    }
                                }
                                // Only one video is requested, and onVideoChosen uses just the
                                // first URI anyway.
                                2 -> Uni.chooseVideo(1, onSuccess = TempImgChooseVideoLambda(scope, page, certVideo, otherVideo, carVideo, token, pendingTempUpload, tempUploading, carImgs, certImgs, otherImgs))
                            }
                        }
                    }.padding(35.dp))
                }
            }
        }
        if (isDeleteMode.value) {
            Text(
                text = "删除所选(${selectedKeys.value.size})",
                fontSize = 15.sp,
                color = colorResource(id = R.color.color_FFFFFF),
                modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_1890FF)).clickable {
                    // With nothing selected the button does nothing.
                    if (selectedKeys.value.isEmpty()) return@clickable
                    val keys = selectedKeys.value
                    // Filters both lists of the tab read at composition by the selected indices,
                    // for example [a, b, c, d] with {1, 3} becomes [a, c].
                    val images = listOf(carImgs, certImgs, otherImgs)[tab].value
                    val states = listOf(carUploadStates, certUploadStates, otherUploadStates)[tab].value
                    setImagesByTab(certImgs, otherImgs, carImgs, tab, images.filterIndexed { i, _ -> i !in keys })
                    setUploadStatesByTab(certUploadStates, otherUploadStates, carUploadStates, tab, states.filterIndexed { i, _ -> i !in keys })
                    // Leaves delete mode and clears the selection before the sync.
                    exitDeleteMode(isDeleteMode, selectedKeys)
                    sync()
                }.padding(15.dp)
            )
        }
    }
}

// 已按 token 交过的图片（再次扫同一二维码时接着传）
internal suspend fun loadTempImages(
    token: String,
    carImgs: MutableState<List<ImageItem>>,
    certImgs: MutableState<List<ImageItem>>,
    otherImgs: MutableState<List<ImageItem>>,
    carUploadStates: MutableState<List<AlbumUploadState>>,
    certUploadStates: MutableState<List<AlbumUploadState>>,
    otherUploadStates: MutableState<List<AlbumUploadState>>,
    carVideo: MutableState<String>,
    certVideo: MutableState<String>,
    otherVideo: MutableState<String>
) {
    // A blank token stops here with every list left as it was.
    if (token.isBlank()) {
        Uni.showFailToast("链接丢失")
        return
    }
    // Any exception from the request, as well as a null result, ends in the network toast.
    val response = runCatching { httpManager.post<Map<String, Any?>>("tempImg/get", mapOf("token" to token)) }.getOrNull() ?: run {
        Uni.showFailToast("网络异常，请稍后再试")
        return
    }
    if (response.responseCode() != 200) {
        Uni.showFailToast(response.apiMessage("读取失败"))
        return
    }
    // The data may be one object or a list of objects, and only the first object is used; anything
    // else returns quietly.
    val data = response["data"].asMap() ?: response["data"].asMapList().firstOrNull() ?: return
    // Only the certificate key differs from the local name ("certificatesImgs" for certImgs);
    // sortIndex is the position the server sent.
    listOf(carImgs to "carImgs", certImgs to "certificatesImgs", otherImgs to "otherImgs").forEach { (images, key) ->
        images.value = data[key].asStringList().mapIndexed { index, url -> ImageItem(sortIndex = index, url = url) }
    }
    // Gives every loaded image a default state, treating it as uploaded and keeping the lists
    // aligned.
    carUploadStates.value = List(carImgs.value.size) { AlbumUploadState() }
    certUploadStates.value = List(certImgs.value.size) { AlbumUploadState() }
    otherUploadStates.value = List(otherImgs.value.size) { AlbumUploadState() }
    // A missing video key becomes an empty string, which the page treats as no video.
    carVideo.value = data["carVideo"]?.toString().orEmpty()
    certVideo.value = data["certificatesVideo"]?.toString().orEmpty()
    otherVideo.value = data["otherVideo"]?.toString().orEmpty()
}

// 把三类已上传好的图片和视频按 token 交给服务端；交的过程中又有变化时，交完再交一次
internal fun uploadTempImages(
    scope: CoroutineScope,
    token: MutableState<String>,
    pendingTempUpload: MutableState<Boolean>,
    tempUploading: MutableState<Boolean>,
    carVideo: MutableState<String>,
    certVideo: MutableState<String>,
    otherVideo: MutableState<String>,
    carImgs: MutableState<List<ImageItem>>,
    certImgs: MutableState<List<ImageItem>>,
    otherImgs: MutableState<List<ImageItem>>
) {
    // While a post is running, a new call only raises the pending flag, and the running loop posts
    // again with the latest lists.
    if (tempUploading.value) {
        pendingTempUpload.value = true
        return
    }
    // The flag is set before launching, so a second call in the same frame already sees a post in
    // progress.
    tempUploading.value = true
    scope.launch {
        try {
            do {
                // Cleared at the start of each pass, so only requests made during this post cause
                // another pass; three uploads finishing during one post lead to one more post, not
                // three.
                pendingTempUpload.value = false
                // Keeps only http URLs, so local paths that are still uploading or that failed are
                // left out of what the server stores.
                val uploaded = { images: MutableState<List<ImageItem>> -> JSONArray(images.value.map { it.url }.filter { it.startsWith("http") }).toString() }
                val response = runCatching {
                    httpManager.post<Map<String, Any?>>("tempImg/upload", mapOf(
                        "token" to token.value,
                        "carImgs" to uploaded(carImgs), "certificatesImgs" to uploaded(certImgs), "otherImgs" to uploaded(otherImgs),
                        "carVideo" to carVideo.value, "certificatesVideo" to certVideo.value, "otherVideo" to otherVideo.value
                    ))
                }.getOrNull()
                // A null response, caused by an exception, shows the network message, while a
                // non-200 code shows the server message; either way the loop goes on if a pass is
                // pending.
                if (response?.responseCode() != 200) Uni.showFailToast(response?.apiMessage("同步失败") ?: "网络异常，请稍后再试")
            } while (pendingTempUpload.value)
        } finally {
            // Runs even on cancellation, so later calls are not shut out by a flag left set.
            tempUploading.value = false
        }
    }
}

// 超过 20M 的图片不传
private fun filterUris(context: Context, uris: List<String>): UriFilterResult {
    // Strings containing "://" are sized through the content resolver and others as file paths; a
    // size that can't be read counts as 0 and passes the filter.
    val (accepted, oversize) = uris.partition { uri ->
        val size = runCatching {
            if (uri.contains("://")) context.contentResolver.openAssetFileDescriptor(Uri.parse(uri), "r")?.use { it.length } ?: 0L else File(uri).length()
        }.getOrDefault(0L)
        size <= TEMP_IMG_MAX_BYTES
    }
    // Returns the kept URIs and only the number of rejected ones.
    return UriFilterResult(accepted, oversize.size)
}

// 选好的图片先以本地地址占位（上传中），逐张上传；传好的换成网络地址并同步，失败的留本地地址以便重试
internal fun appendImagesFromUris(
    context: Context,
    certImgs: MutableState<List<ImageItem>>,
    otherImgs: MutableState<List<ImageItem>>,
    carImgs: MutableState<List<ImageItem>>,
    certUploadStates: MutableState<List<AlbumUploadState>>,
    otherUploadStates: MutableState<List<AlbumUploadState>>,
    carUploadStates: MutableState<List<AlbumUploadState>>,
    scope: CoroutineScope,
    token: MutableState<String>,
    pendingTempUpload: MutableState<Boolean>,
    tempUploading: MutableState<Boolean>,
    carVideo: MutableState<String>,
    certVideo: MutableState<String>,
    otherVideo: MutableState<String>,
    tab: Int,
    uris: List<String>
) {
    val filtered = filterUris(context, uris)
    // Oversize images get one toast with their count; the others are still added.
    if (filtered.oversizeCount > 0) Uni.showToast("${filtered.oversizeCount}张图片超过20M，已忽略")
    val images = listOf(carImgs, certImgs, otherImgs)[tab]
    val states = listOf(carUploadStates, certUploadStates, otherUploadStates)[tab]
    // The local path is the item's URL until its upload finishes, and uploadTempImage finds the
    // item by that path.
    images.value = images.value + filtered.accepted.map { ImageItem(sortIndex = images.value.size, url = it) }
    // One uploading state per kept path, appended in the same order so indices line up with the
    // new images.
    states.value = states.value + filtered.accepted.map { AlbumUploadState("uploading", 0f, "0%") }
    // Each image uploads in its own coroutine, and each success asks for a sync, which
    // uploadTempImages merges.
    filtered.accepted.forEach { source ->
        uploadTempImage(source, images, states, scope) {
            uploadTempImages(scope, token, pendingTempUpload, tempUploading, carVideo, certVideo, otherVideo, carImgs, certImgs, otherImgs)
        }
    }
}

/**
 * Re-uploads every item in the tab whose state is "uperr"; a failed item still holds its local
 * path as URL, so that path is sent again.
 */
internal fun retryFailedUploads(
    certImgs: MutableState<List<ImageItem>>,
    otherImgs: MutableState<List<ImageItem>>,
    carImgs: MutableState<List<ImageItem>>,
    certUploadStates: MutableState<List<AlbumUploadState>>,
    otherUploadStates: MutableState<List<AlbumUploadState>>,
    carUploadStates: MutableState<List<AlbumUploadState>>,
    scope: CoroutineScope,
    token: MutableState<String>,
    pendingTempUpload: MutableState<Boolean>,
    tempUploading: MutableState<Boolean>,
    carVideo: MutableState<String>,
    certVideo: MutableState<String>,
    otherVideo: MutableState<String>,
    tab: Int
) {
    val images = listOf(carImgs, certImgs, otherImgs)[tab]
    val states = listOf(carUploadStates, certUploadStates, otherUploadStates)[tab]
    // Iterates the list as it was when the call started, while each match replaces states.value
    // with an updated copy.
    states.value.forEachIndexed { index, state ->
        if (state.status != "uperr") return@forEachIndexed
        val source = images.value[index].url
        // Marks the item uploading at once, so it no longer counts as failed and a repeated tap
        // won't start a second upload of it.
        states.value = states.value.toMutableList().also { it[index] = AlbumUploadState("uploading", 0f, "0%") }
        uploadTempImage(source, images, states, scope) {
            uploadTempImages(scope, token, pendingTempUpload, tempUploading, carVideo, certVideo, otherVideo, carImgs, certImgs, otherImgs)
        }
    }
}

/**
 * Uploads one local path in a new coroutine and writes its progress and result back at whatever
 * index that path has when each update arrives.
 */
private fun uploadTempImage(
    source: String,
    images: MutableState<List<ImageItem>>,
    states: MutableState<List<AlbumUploadState>>,
    scope: CoroutineScope,
    onUploaded: () -> Unit
) {
    // 按本地地址找位置：上传期间删掉的图片不再写回
    val update = { url: String, state: AlbumUploadState ->
        val at = images.value.indexOfFirst { it.url == source }
        if (at >= 0) {
            // The URL and the state are changed at the same index; during progress the URL stays
            // the local path.
            images.value = images.value.toMutableList().also { it[at] = it[at].copy(url = url) }
            states.value = states.value.toMutableList().also { it[at] = state }
        }
    }
    scope.launch {
        // Progress arrives as a percent, for example 45 becomes 0.45f and "45%".
        val result = reliableOssUploadService.uploadOriginalImage(source, false) { progress ->
            update(source, AlbumUploadState("uploading", progress / 100f, "$progress%"))
        }
        // On success the item gets its remote URL and the default state, and only then is the sync
        // requested, so the new URL is in the post.
        if (result.success) {
            update(result.url, AlbumUploadState())
            onUploaded()
        } else {
            // On failure the local path stays as the URL, which is what retryFailedUploads
            // re-uploads.
            update(source, AlbumUploadState("uperr", 0f, "上传失败"))
        }
    }
}

internal fun onVideoChosen(
    scope: CoroutineScope,
    tab: Int,
    certVideo: MutableState<String>,
    otherVideo: MutableState<String>,
    carVideo: MutableState<String>,
    token: MutableState<String>,
    pendingTempUpload: MutableState<Boolean>,
    tempUploading: MutableState<Boolean>,
    carImgs: MutableState<List<ImageItem>>,
    certImgs: MutableState<List<ImageItem>>,
    otherImgs: MutableState<List<ImageItem>>,
    uris: List<String>
) {
    // An empty list of URIs does nothing.
    val uri = uris.firstOrNull() ?: return
    scope.launch {
        uploadChosenVideo(tab, uri, certVideo, otherVideo, carVideo, scope, token, pendingTempUpload, tempUploading, carImgs, certImgs, otherImgs)
    }
}

internal suspend fun uploadVideoForTab(
    certVideo: MutableState<String>,
    otherVideo: MutableState<String>,
    carVideo: MutableState<String>,
    scope: CoroutineScope,
    token: MutableState<String>,
    pendingTempUpload: MutableState<Boolean>,
    tempUploading: MutableState<Boolean>,
    carImgs: MutableState<List<ImageItem>>,
    certImgs: MutableState<List<ImageItem>>,
    otherImgs: MutableState<List<ImageItem>>,
    tab: Int,
    uri: String
) {
    // The loading overlay covers the whole upload and is hidden before the result is checked.
    Uni.showLoading("视频上传中")
    val result = reliableOssUploadService.uploadVideo(uri)
    Uni.hideLoading()
    // A failed upload keeps the video URL the tab had before.
    if (!result.success) {
        Uni.showFailToast("视频上传失败")
        return
    }
    // Replaces the tab's video URL, then syncs so the server gets it.
    listOf(carVideo, certVideo, otherVideo)[tab].value = result.url
    uploadTempImages(scope, token, pendingTempUpload, tempUploading, carVideo, certVideo, otherVideo, carImgs, certImgs, otherImgs)
}

/**
 * The parameters come in cert, other, car order, but the index goes through car, cert, other, so
 * tab 0 sets carImgs.
 */
internal fun setImagesByTab(
    certImgs: MutableState<List<ImageItem>>,
    otherImgs: MutableState<List<ImageItem>>,
    carImgs: MutableState<List<ImageItem>>,
    tab: Int,
    list: List<ImageItem>
) {
    listOf(carImgs, certImgs, otherImgs)[tab].value = list
}

internal fun setUploadStatesByTab(
    certUploadStates: MutableState<List<AlbumUploadState>>,
    otherUploadStates: MutableState<List<AlbumUploadState>>,
    carUploadStates: MutableState<List<AlbumUploadState>>,
    tab: Int,
    list: List<AlbumUploadState>
) {
    listOf(carUploadStates, certUploadStates, otherUploadStates)[tab].value = list
}

/**
 * Leaving delete mode always clears the selection too, so stale indices never survive into the
 * next selection.
 */
internal fun exitDeleteMode(isDeleteMode: MutableState<Boolean>, selectedKeys: MutableState<Set<Int>>) {
    isDeleteMode.value = false
    selectedKeys.value = emptySet()
}

/**
 * An id of 0 means nothing is registered; otherwise the old event is removed before the id is
 * reset.
 */
internal fun clearPreviewCallback(previewCallbackId: MutableState<Int>) {
    if (previewCallbackId.value > 0) EventUtil.off("temp_img_preview_${previewCallbackId.value}")
    previewCallbackId.value = 0
}

/**
 * Works the same way as clearPreviewCallback, for the video event name.
 */
internal fun clearVideoCallback(videoCallbackId: MutableState<Int>) {
    if (videoCallbackId.value > 0) EventUtil.off("temp_img_video_${videoCallbackId.value}")
    videoCallbackId.value = 0
}
