/*
 * Shows and edits a bill's mileage record, which is either a list of pictures or a single link (a
 * PDF or a web page). Route values are parsed once into MileagerecordPageParams, and the form
 * lives in remembered states that navigateChild copies into MileagerecordPageStateCache before a
 * child page opens, so on return the page is rebuilt from that snapshot instead of from the route.
 * Opening without a snapshot settles the overview permission and whether the record opens as a
 * preview, and only after that do finished uploads from ReliableImageUploadCoordinator join the
 * picture list. Saving rebuilds the record from the current tab, posts it when a bill id exists,
 * fires it to the callback event and closes the page, while sharing fetches share data and opens
 * the share drawer.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.book.R
import cn.valrorio.book.components.CoordinatedImageUploadCell
import cn.valrorio.book.pages.book.car.maintenance.maintenanceDataOf
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.CarSystemHeader
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.getShareService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.rememberLongImageRequest
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import coil.compose.AsyncImage
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Red for the selected tab's label and underline and for the save button.
 */
private val MileageRed = Color(0xFFC40000)
/**
 * Green used only for the uploaded label in the PDF editor.
 */
private val MileageGreen = Color(0xFF00C400)

/**
 * 页面：里程记录
 *
 * 路由带入 type（查看 / 修改）/ billId / bookId / carSystem / mileagerecord（{name: link|img, value}）/ canModifyInfo /
 * modifyMileagerecord / overviewAuth / target / callbackId。编辑区分里程图片 / PDF文件 / 里程链接三栏，以 bill/modify/mileagerecord
 * 保存（未保存的车辆只交回车辆页），再以 callbackId 把新的里程记录交回车辆页；已存的记录打开即预览，可分享、修改。
 */
@Composable
fun BookCarMileagerecordMileagerecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Parsed once. Defaults: type falls back to 查看 (view only), canModifyInfo to true,
    // modifyMileagerecord to the modifyMaintenance value and then to true, and callbackId to the
    // event value. hasOverviewAuthOverride uses containsKey, so the key counts as an override even
    // when its value is null.
    val pageParams = remember {
        MileagerecordPageParams(
            type = asString(params["type"], "查看"),
            billId = asLong(params["billId"]),
            bookId = asLong(params["bookId"]),
            carSystem = asString(params["carSystem"]),
            isXny = asBoolean(params["isXny"]),
            mileagerecord = mileagerecordDataOf(params["mileagerecord"]),
            canModifyInfo = asBoolean(params["canModifyInfo"], true),
            modifyMileagerecord = asBoolean(params["modifyMileagerecord"], asBoolean(params["modifyMaintenance"], true)),
            callbackId = asString(params["callbackId"], asString(params["event"])),
            closed = asBoolean(params["closed"]),
            targetName = asString((params["target"] as? Map<*, *>)?.get("name")),
            hasTarget = params["target"] != null,
            hasOverviewAuthOverride = params.containsKey("overviewAuth"),
            overviewAuthOverride = asBoolean(params["overviewAuth"], true)
        )
    }
    // Key of the cached snapshot, built from book, bill, callback and type. For example, bookId 5,
    // billId 12, callback cb and type 修改 give mileagerecord:5:12:cb:修改, so pages for different
    // bills keep separate state.
    val pageCacheKey = remember { "mileagerecord:${pageParams.bookId}:${pageParams.billId}:${pageParams.callbackId}:${pageParams.type}" }
    // Adds the prefix once more, giving mileagerecord:mileagerecord:5:12:cb:修改 for the example
    // above. Enqueue, retry and consume below all use this same string, so uploads are looked up
    // under it again when the page is rebuilt with the same key.
    val uploadNamespace = "mileagerecord:$pageCacheKey"
    // Read on every recomposition. The list holds both running and finished uploads, and it keys
    // the effect that moves finished ones into imgList.
    val uploads = ReliableImageUploadCoordinator.items(uploadNamespace)
    // Non-null only when navigateChild stored the state under this key before a child page opened.
    // Every state below prefers it over the route values.
    val snapshot = remember { MileagerecordPageStateCache.take(pageCacheKey) }
    // Runs the save, share and PDF upload coroutines, which are tied to this composition.
    val scope = rememberCoroutineScope()
    // Owns the share drawer that is drawn last in the Box and opened by openShareDrawer.
    val controller = remember { ShareDrawerController() }

    // Tab 1 is pictures, 2 is PDF and 3 is link. Without a snapshot the page starts on pictures
    // until the opening effect calls showRecord.
    val currentTab = remember { mutableIntStateOf(snapshot?.currentTab ?: 1) }
    // Holds the record last opened or saved. The cancel button restores the form from it, and save
    // replaces it only after a successful or skipped post.
    val mileagerecord = remember { mutableStateOf(snapshot?.mileagerecord ?: pageParams.mileagerecord) }
    // link, pdfUrl and imgList are the per-tab form fields, and save reads only the field of the
    // current tab.
    val link = remember { mutableStateOf(snapshot?.link.orEmpty()) }
    val pdfUrl = remember { mutableStateOf(snapshot?.pdfUrl.orEmpty()) }
    val imgList = remember { mutableStateOf(snapshot?.imgList.orEmpty()) }
    // isSave marks a stored record and isModify the edit mode entered from preview. The page
    // previews exactly when isSave is true and isModify is false.
    val isSave = remember { mutableStateOf(snapshot?.isSave ?: false) }
    val isModify = remember { mutableStateOf(snapshot?.isModify ?: false) }
    // Names the parts offered when sharing and is handed to requestShareToken. Defaults to the
    // single item 里程记录.
    val shareItems = remember { mutableStateOf(snapshot?.shareItems ?: defaultShareItems()) }
    val shareSelectorConfirmed = remember { mutableStateOf(snapshot?.shareSelectorConfirmed ?: false) }
    // Id of the share selector callback event. unregisterShareSelectorCallback turns it off and
    // clears it, and the dispose effect receives this state.
    val shareSelectorCallbackId = remember { mutableStateOf(snapshot?.shareSelectorCallbackId.orEmpty()) }
    // Starts true and is settled by the opening effect. Together with closed, it decides whether
    // edits, uploads and the modify button react.
    val overviewAuth = remember { mutableStateOf(snapshot?.overviewAuth ?: true) }
    // Set true only after the opening effect has filled the form. It gates the upload effect, so
    // showRecord cannot overwrite pictures that were already appended.
    val formInitialized = remember { mutableStateOf(snapshot?.formInitialized ?: false) }
    // Not part of the snapshot. The preview's WebView factory fills it so the view can be reached
    // when the page is disposed.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Called with a route and arguments for child pages. It receives every form state listed here.
    val navigate = remember {
        MileagerecordChildNavigator(
            onNavigate, pageCacheKey, currentTab, mileagerecord, link, pdfUrl, imgList, isSave, isModify, shareItems,
            shareSelectorConfirmed, shareSelectorCallbackId, overviewAuth, formInitialized
        )
    }
    // Recomputed on each recomposition. A closed book or a denied overview check makes every edit
    // handler below do nothing.
    val editable = !pageParams.closed && overviewAuth.value

    // A "link" record holds one PDF or web link, any other holds images: each on its own tab.
    fun showRecord(data: MileagerecordData) {
        // Only the first value matters for a link record, and a missing or blank value gives an
        // empty string.
        val first = data.value.firstOrNull().orEmpty().trim()
        imgList.value = if (data.name == "link") emptyList() else data.value
        // Example: name link with value a.PDF gives pdfUrl a.PDF because the check ignores case,
        // leaves link empty and selects tab 2. Value b gives link b and tab 3. Any name other than
        // link, blank included, puts all values into imgList and selects tab 1.
        pdfUrl.value = if (data.name == "link" && first.contains(".pdf", ignoreCase = true)) first else ""
        link.value = if (data.name == "link" && pdfUrl.value.isBlank()) first else ""
        currentTab.intValue = if (data.name != "link") 1 else if (pdfUrl.value.isNotBlank()) 2 else 3
    }

    LaunchedEffect(Unit) {
        // A snapshot (back from a child page) already holds the edits.
        if (snapshot != null) return@LaunchedEffect
        // A closed book or a route target always denies editing. An explicit overviewAuth route
        // value comes next. Otherwise overviewAuthCheck decides, and a thrown error falls back to
        // allowing.
        overviewAuth.value = when {
            pageParams.closed || pageParams.hasTarget -> false
            pageParams.hasOverviewAuthOverride -> pageParams.overviewAuthOverride
            else -> runCatching { overviewAuthCheck(pageParams) }.getOrDefault(true)
        }
        // A record with content opens saved (previewed).
        val data = mileagerecord.value
        // isSave comes from the first value, so a record whose first value is blank opens in edit
        // mode. An empty record is replaced by an empty picture record, which cancel later
        // restores as the picture tab.
        val first = data.value.firstOrNull().orEmpty().trim()
        isSave.value = first.isNotBlank()
        if (first.isBlank()) mileagerecord.value = MileagerecordData(name = "img")
        // showRecord receives the record as it arrived, not the replacement made above.
        showRecord(data)
        // Set last, after the form holds the record, so the upload effect starts merging only from
        // here.
        formInitialized.value = true
    }

    // Finished uploads join the picture list (at most 30) once the record is loaded, and are released.
    LaunchedEffect(uploads, formInitialized.value) {
        // Runs whenever the upload list changes or the form becomes ready. Until then, finished
        // uploads wait in the coordinator.
        if (!formInitialized.value) return@LaunchedEffect
        val done = uploads.filter { it.success }
        // URLs already in the list are skipped, but their uploads are still consumed below, so a
        // duplicate picture is dropped.
        val newUrls = done.map { it.url }.filter { it !in imgList.value }
        // Example: 28 pictures plus 3 new URLs make 31, and take(30) keeps the first 30, losing
        // the last new URL.
        if (newUrls.isNotEmpty()) imgList.value = (imgList.value + newUrls).take(30)
        // Every successful upload is consumed once merged. Pending and failed ones stay for the
        // editor to show.
        done.forEach { ReliableImageUploadCoordinator.consume(uploadNamespace, it.uploadId) }
    }

    DisposableEffect(Unit) {
        // Receives the share selector callback id and web view states. The DisposableEffect body
        // must return a dispose result, which runs when the page leaves composition.
        MileagerecordScreenDisposeEffect(shareSelectorCallbackId, webView)
    }

    fun finishPage() {
        // Clears the cached snapshot before leaving, so reopening with the same key starts from
        // the route values.
        MileagerecordPageStateCache.clear(pageCacheKey)
        onBack()
    }

    fun save() {
        // Only the view type refuses to save. Any other type value may save.
        if (pageParams.type == "查看") {
            Uni.showToast("预览模式下不可保存")
            return
        }
        // The record is rebuilt from the current tab, so the edits are what is saved.
        val data = when (currentTab.intValue) {
            // An empty PDF path or a blank link gives an empty value list, which is sent as an
            // empty string below. The picture tab likewise gives an empty string when no pictures
            // remain.
            2 -> MileagerecordData("link", listOf(pdfUrl.value).filter { it.isNotBlank() })
            3 -> MileagerecordData("link", listOf(link.value.trim()).filter { it.isNotBlank() })
            else -> MileagerecordData("img", imgList.value)
        }
        // The saved text puts name before value. For example, pictures a and b give
        // {"name":"img","value":["a","b"]}. The same text is both posted and fired.
        val value = if (data.value.isEmpty()) "" else JSONObject(linkedMapOf("name" to data.name, "value" to JSONArray(data.value))).toString()
        scope.launch {
            // Without a bill id nothing is posted, and the record goes back to the caller only
            // through the callback event.
            if (pageParams.billId > 0L) {
                Uni.showLoading("请稍候...")
                // A thrown request and a non-200 code both end here with the server msg or a
                // default text, and the page stays open with the edits.
                val response = runCatching { postMileagerecordUpdate(pageParams, value) }.getOrNull()
                Uni.hideLoading()
                if (response == null || responseCode(response) != 200) {
                    Uni.showFailToast(asString(response?.get("msg"), "保存里程记录失败"))
                    return@launch
                }
            }
            // mileagerecord changes only after the post succeeded or was skipped.
            mileagerecord.value = data
            if (pageParams.callbackId.isNotBlank()) {
                // The same text goes under both the mileagerecord and value keys.
                EventUtil.fire(pageParams.callbackId, mapOf("mileagerecord" to value, "value" to value))
            }
            Uni.showSuccessToast("保存里程记录成功")
            // Closing through finishPage also clears the cached snapshot.
            finishPage()
        }
    }

    fun share() {
        // A bill without an id cannot be shared, and the tap does nothing, with no message.
        if (pageParams.billId <= 0L) return
        scope.launch {
            try {
                Uni.showLoading("请稍候...")
                // Receives the share items state. A thrown error falls into the catch block below.
                val response = requestShareToken(pageParams, shareItems)
                Uni.hideLoading()
                if (responseCode(response) != 200) {
                    Uni.showFailToast(asString(response["msg"], "分享失败"))
                    return@launch
                }
                // The response data may be a JSON object, a map or text, and
                // mileagerecordShareInfoOf turns any of them into share info.
                openShareDrawer(controller, scope, mileagerecordShareInfoOf(response["data"]))
            } catch (e: Exception) {
                // Hiding the loading indicator first means it is also removed on failure,
                // cancellation included.
                Uni.hideLoading()
                // Cancellation is rethrown so the coroutine still ends as cancelled instead of
                // showing a network error.
                if (e is CancellationException) throw e
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }

    // A saved record outside edit mode. This also switches the page background from the grey
    // resource to white.
    val preview = isSave.value && !isModify.value
    Box(modifier = Modifier.fillMaxSize().background(colorResource(if (preview) R.color.color_FFFFFF else R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = "里程记录",
                onBackClick = ::finishPage,
                rightButton = {
                    if (preview) {
                        // Share and modify show only in preview. Modify enters edit mode only when
                        // editable, and otherwise the tap is ignored.
                        Row(modifier = Modifier.padding(end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            NavText("分享", onClick = ::share)
                            NavText("修改", Modifier.padding(start = 14.dp)) { if (editable) isModify.value = true }
                        }
                    }
                }
            )
            if (preview) {
                // A PDF path takes priority over the link as the address loaded. Tapping a picture
                // opens the image preview at its first index in the list.
                MileagerecordPreview(
                    mileagerecord.value.name, pdfUrl.value.ifBlank { link.value }, imgList.value, webView,
                    { url -> navigate("pages/common/image_preview/image_preview", mapOf("urls" to imgList.value, "index" to imgList.value.indexOf(url))) },
                    Modifier.fillMaxWidth().weight(1f)
                )
            } else {
                // Edit mode stacks an optional car system header, the three tabs and the selected
                // tab's editor above the button row.
                Column(modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_FFFFFF))) {
                    if (pageParams.carSystem.isNotBlank()) CarSystemHeader(text = pageParams.carSystem, closed = pageParams.closed)
                    MileagerecordTabs(currentTab)
                    when (currentTab.intValue) {
                        // Shows only unfinished uploads, since finished ones move into imgList
                        // through the merge effect.
                        1 -> MileagerecordImageEditor(
                            imgList.value, uploads.filter { !it.success },
                            { url -> navigate("pages/common/image_preview/image_preview", mapOf("urls" to imgList.value, "index" to imgList.value.indexOf(url))) },
                            { index -> if (editable) imgList.value = imgList.value.filterIndexed { i, _ -> i != index } },
                            {
                                // The pick limit subtracts every upload the coordinator still
                                // holds, so 25 pictures and 2 uploads leave 3. Picked URIs are
                                // queued under this page's namespace.
                                if (editable) Uni.chooseImage(30 - imgList.value.size - uploads.size) { uris ->
                                    ReliableImageUploadCoordinator.enqueue(uploadNamespace, uris)
                                }
                            },
                            { uploadId -> if (editable) ReliableImageUploadCoordinator.retry(uploadNamespace, uploadId) },
                            Modifier.weight(1f)
                        )
                        // Picks one file of type application/pdf and starts uploadPdf in the page
                        // scope with the pdfUrl state.
                        2 -> MileagerecordPdfEditor(
                            pdfUrl.value,
                            {
                                if (editable) Uni.chooseFile(1, "application/pdf") { files ->
                                    val path = files.firstOrNull().orEmpty()
                                    // An empty selection gives a blank path and starts no upload.
                                    if (path.isNotBlank()) scope.launch { uploadPdf(path, pdfUrl) }
                                }
                            },
                            { if (editable) pdfUrl.value = "" },
                            Modifier.weight(1f)
                        )
                        else -> MileagerecordLinkEditor(link.value, { if (editable) pasteLink(link) }, Modifier.weight(1f))
                    }
                }
                // The button row stays at least 74dp tall under the editor.
                Row(
                    modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).heightIn(min = 74.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel exists only in modify mode. It restores all three fields and the tab
                    // from the last opened or saved record, then returns to preview.
                    if (isModify.value) {
                        MileagerecordButton("取消", colorResource(R.color.color_A9A9A9)) {
                            showRecord(mileagerecord.value)
                            isModify.value = false
                        }
                        Spacer(Modifier.width(36.dp))
                    }
                    // Offered both when editing a new record and in modify mode. save itself
                    // rejects the view type.
                    MileagerecordButton("保存", MileageRed, ::save)
                }
            }
        }
        // Drawn after the Column so the drawer lies over the page.
        ShareDrawer(controller = controller)
    }
}

/** 里程记录：与维保记录同样的 {name, value} 对象或其 JSON 文本 */
internal fun mileagerecordDataOf(raw: Any?): MileagerecordData = maintenanceDataOf(raw).let { MileagerecordData(it.name, it.value) }

/**
 * The single default share item, used when no snapshot exists.
 */
internal fun defaultShareItems(): List<String> = listOf("里程记录")

/**
 * Plain reads and writes of the given states.
 */
internal fun readShareItems(state: MutableState<List<String>>): List<String> = state.value

internal fun readWebView(state: MutableState<WebView?>): WebView? = state.value

/**
 * Stores the created web view so that the dispose effect, which receives the same state, can reach
 * it.
 */
internal fun writeWebView(state: MutableState<WebView?>, value: WebView?) {
    state.value = value
}

internal fun unregisterShareSelectorCallback(state: MutableState<String>) {
    // A blank id means nothing is registered, so nothing is turned off. Clearing the id afterwards
    // makes a second call do nothing.
    if (state.value.isBlank()) return
    EventUtil.off(state.value)
    state.value = ""
}

/**
 * Forwards to revealWebViewAfterFirstVisualFrame with the given callback. The receiver is
 * nullable, so it may be called without a web view.
 */
internal fun WebView?.revealMileagerecordWebView(onReady: () -> Unit) = revealWebViewAfterFirstVisualFrame(onReady = onReady)

/** Keeps the page's state (MileagerecordPageStateCache) for its return, then opens the child page. */
internal fun navigateChild(
    onNavigate: (String, Map<String, Any>) -> Unit,
    pageCacheKey: String,
    currentTabDelegate: MutableIntState,
    mileagerecordDelegate: MutableState<MileagerecordData>,
    linkDelegate: MutableState<String>,
    pdfUrlDelegate: MutableState<String>,
    imgListDelegate: MutableState<List<String>>,
    isSaveDelegate: MutableState<Boolean>,
    isModifyDelegate: MutableState<Boolean>,
    shareItemsDelegate: MutableState<List<String>>,
    shareSelectorConfirmedDelegate: MutableState<Boolean>,
    shareSelectorCallbackIdDelegate: MutableState<String>,
    overviewAuthDelegate: MutableState<Boolean>,
    formInitializedDelegate: MutableState<Boolean>,
    route: String,
    args: Map<String, Any>
) {
    // The snapshot is stored before onNavigate, so it is already in the cache when the page is
    // composed again. The arguments are positional and must stay in MileagerecordPageSnapshot's
    // constructor order.
    MileagerecordPageStateCache.save(
        pageCacheKey,
        MileagerecordPageSnapshot(
            currentTabDelegate.intValue, mileagerecordDelegate.value, linkDelegate.value, pdfUrlDelegate.value, imgListDelegate.value,
            isSaveDelegate.value, isModifyDelegate.value, shareItemsDelegate.value, shareSelectorConfirmedDelegate.value,
            shareSelectorCallbackIdDelegate.value, overviewAuthDelegate.value, formInitializedDelegate.value
        )
    )
    onNavigate(route, args)
}

private fun pasteLink(link: MutableState<String>) {
    // A failing clipboard read counts as empty.
    val text = runCatching { Uni.getClipboardData().trim() }.getOrDefault("")
    if (text.isBlank()) {
        Uni.showToast("暂无粘贴内容")
        return
    }
    // The modal shows the raw text before any check. The scheme test runs only after the user
    // confirms.
    Uni.showModal(content = "里程记录链接\n$text", showCancel = true, cancelText = "取消", confirmText = "粘贴") { result ->
        if (!result.confirm) return@showModal
        // Both schemes match without regard to case. Anything else leaves the current link
        // unchanged.
        if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) link.value = text
        else Uni.showToast("您粘贴的不是里程记录链接")
    }
}

private fun mileagerecordShareInfoOf(raw: Any?): MileagerecordShareInfo {
    // A JSONObject is used as is and a map is wrapped. Text that does not parse as JSON becomes
    // the share link itself. Any other type, null included, gives empty share info.
    val map = when (raw) {
        is JSONObject -> raw
        is Map<*, *> -> JSONObject(raw)
        is String -> runCatching { JSONObject(raw.trim()) }.getOrNull() ?: return MileagerecordShareInfo(href = raw.trim())
        else -> null
    } ?: return MileagerecordShareInfo()
    // Missing keys read as empty strings. summary falls back to desc and imageUrl to img when
    // blank, and showItems defaults to false.
    return MileagerecordShareInfo(
        href = map.optString("href"),
        title = map.optString("title"),
        summary = map.optString("summary").ifBlank { map.optString("desc") },
        imageUrl = map.optString("imageUrl").ifBlank { map.optString("img") },
        showItems = map.optBoolean("showItems")
    )
}

/** 微信好友 / 朋友圈 / 企业微信 (the system share sheet) / 复制链接 on the share's link. */
private fun openShareDrawer(controller: ShareDrawerController, scope: CoroutineScope, info: MileagerecordShareInfo) {
    // A blank link stops here with a toast, so the drawer never opens without a link.
    val href = info.href.trim()
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    // The friend item passes 0 and the moments item passes 1 as the share type. The log is
    // reported only when shareWeb returns true.
    fun wechat(scene: Int) = scope.launch {
        if (weChatService.shareWeb(href, MessageConfig(title = info.title, description = info.summary, thumb = info.imageUrl, shareType = scene))) {
            reportWechatShareLog()
        } else {
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
    // Every item acts on the same trimmed link. The work item goes through the system share sheet
    // and reports its log in the page scope, ignoring any error.
    controller.open(
        ShareDrawerOptions(
            items = listOf(
                ShareDrawerItem(id = "wechat_friend", label = "微信好友", iconRes = R.drawable.wx, onClick = { wechat(0) }),
                ShareDrawerItem(id = "wechat_moments", label = "朋友圈", iconRes = R.drawable.pyq, onClick = { wechat(1) }),
                ShareDrawerItem(id = "wechat_work", label = "企业微信", iconRes = R.drawable.wxwork, onClick = {
                    getShareService().share(
                        SharePlatform.SYSTEM,
                        ShareContent(type = ShareType.LINK, title = info.title, summary = info.summary, href = href, imageUrl = info.imageUrl)
                    )
                    scope.launch { runCatching { reportSystemShareLog() } }
                }),
                ShareDrawerItem(id = "copy", label = "复制链接", iconRes = R.drawable.copy, onClick = {
                    Uni.setClipboardData(href)
                    Uni.showToast("已复制到剪贴板")
                })
            )
        )
    )
}

@Composable
private fun NavText(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Bold nav bar action text, sized through displayService.
    Text(
        text = text,
        color = colorResource(R.color.color_333333),
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier.clickable(onClick = onClick)
    )
}

@Composable
private fun MileagerecordButton(text: String, background: Color, onClick: () -> Unit) {
    // The 21dp corner radius is half the 42dp height, which gives round ends.
    Box(
        Modifier.width(150.dp).height(42.dp).clip(RoundedCornerShape(21.dp)).background(background).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun MileagerecordTabs(currentTab: MutableIntState) {
    // Fixed 88dp tab cells. The selected one gets red text and a 68dp underline.
    Row(modifier = Modifier.fillMaxWidth().height(50.dp), verticalAlignment = Alignment.CenterVertically) {
        listOf(1 to "里程图片", 2 to "PDF文件", 3 to "里程链接").forEach { (index, label) ->
            Box(
                modifier = Modifier.width(88.dp).height(50.dp).clickable { currentTab.intValue = index },
                contentAlignment = Alignment.BottomCenter
            ) {
                // The label is centred in the cell, while the underline sits at the bottom through
                // the Box's BottomCenter alignment.
                Text(
                    label,
                    color = if (currentTab.intValue == index) MileageRed else colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.align(Alignment.Center)
                )
                if (currentTab.intValue == index) {
                    Box(Modifier.width(68.dp).height(3.dp).clip(RoundedCornerShape(4.dp)).background(MileageRed))
                }
            }
        }
    }
}

/** Pictures, uploads and the add cell, five to a row. */
@Composable
private fun MileagerecordImageEditor(
    imgList: List<String>,
    pending: List<cn.valrorio.book.services.CoordinatedImageUpload>,
    onPreview: (String) -> Unit,
    onDelete: (Int) -> Unit,
    onChoose: () -> Unit,
    onRetry: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Cell order is saved pictures, then unfinished uploads, then the add cell while fewer than 30
    // are shown. For example, 12 pictures and 1 upload make 14 cells.
    val cells = buildList {
        imgList.forEachIndexed { index, url -> add(ImageCell.Existing(index, url)) }
        addAll(pending.map { ImageCell.Pending(it) })
        if (imgList.size + pending.size < 30) add(ImageCell.Upload)
    }
    Column(modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        // Rows of five, so 14 cells give rows of 5, 5 and 4. The first row has larger top padding.
        cells.chunked(5).forEachIndexed { rowIndex, row ->
            Row(modifier = Modifier.fillMaxWidth(0.88f).padding(top = if (rowIndex == 0) 17.dp else 5.dp)) {
                row.forEachIndexed { cellIndex, cell ->
                    Box(contentAlignment = Alignment.TopEnd, modifier = Modifier.padding(start = if (cellIndex == 0) 0.dp else 5.dp).size(62.dp)) {
                        when (cell) {
                            is ImageCell.Existing -> {
                                // The thumbnail loads the URL with a fixed query suffix, while
                                // preview uses the bare URL.
                                AsyncImage(
                                    model = cell.url + "?x-oss-process=style/suoluetu",
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)).clickable { onPreview(cell.url) }
                                )
                                // Delete passes the list index, so only that position is removed
                                // even if a URL repeats.
                                Image(
                                    painter = painterResource(R.drawable.delete_red),
                                    contentDescription = null,
                                    modifier = Modifier.size(17.5.dp).clickable { onDelete(cell.index) }
                                )
                            }
                            is ImageCell.Pending -> CoordinatedImageUploadCell(upload = cell.upload, modifier = Modifier.fillMaxSize(), onRetry = onRetry)
                            ImageCell.Upload -> Image(
                                painter = painterResource(R.drawable.upload_img),
                                contentDescription = null,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.fillMaxSize().clickable { onChoose() }
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun MileagerecordPdfEditor(pdfUrl: String, onUpload: () -> Unit, onDelete: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.padding(top = 38.dp)) {
            // The whole card reacts to taps and uploads again even when a file exists.
            Column(
                modifier = Modifier.fillMaxWidth(0.47f).height(175.dp).clip(RoundedCornerShape(5.dp))
                    .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(5.dp))
                    .background(colorResource(R.color.color_F0F0F0)).clickable { onUpload() },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (pdfUrl.isNotBlank()) {
                    Image(painter = painterResource(R.drawable.pdf_icon), contentDescription = null, modifier = Modifier.padding(bottom = 10.dp).size(55.dp))
                    Text("已上传", color = MileageGreen, fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                    Text("点击重新上传", modifier = Modifier.padding(top = 8.dp), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold)
                } else {
                    Image(painter = painterResource(R.drawable.add), contentDescription = null, modifier = Modifier.size(30.dp))
                    Text("上传里程记录", modifier = Modifier.padding(top = 15.dp), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold)
                }
            }
            // The delete mark shows only when a file exists.
            if (pdfUrl.isNotBlank()) {
                Image(
                    painter = painterResource(R.drawable.delete_red),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopEnd).size(33.dp).padding(5.dp).clickable { onDelete() }
                )
            }
        }
    }
}

@Composable
private fun MileagerecordLinkEditor(link: String, onPaste: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.fillMaxWidth(0.88f).padding(top = 25.dp).clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0)).clickable { onPaste() }.heightIn(min = 180.dp).padding(20.dp),
            contentAlignment = Alignment.Center
        ) {
            // The grey placeholder shows until a link is pasted. A tap anywhere in the box starts
            // pasting.
            Text(
                text = link.ifBlank { "把此车在其他软件里查到的里程记录，复制链接后粘贴到此处即可随时查看" },
                modifier = Modifier.fillMaxWidth(),
                color = if (link.isBlank()) Color(0xFFA9A9A9) else colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(17f).sp
            )
        }
    }
}

/** A saved record: its link (a PDF through the PDF viewer page) in a web view, else its pictures one under another. */
@Composable
private fun MileagerecordPreview(
    name: String,
    linkPath: String,
    imgList: List<String>,
    webView: MutableState<WebView?>,
    onPreviewImage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Link records load in a web view. Any other name shows the pictures in a column.
    if (name == "link") {
        val contentReady = remember { mutableStateOf(false) }
        // A path containing .pdf, ignoring case, is URL-encoded with UTF-8 and passed as the url
        // parameter of a PDF viewer page. Other links load directly.
        val url = if (linkPath.contains(".pdf", ignoreCase = true)) "https://www.app.example/pdf/pdf.html?url=" + URLEncoder.encode(linkPath, "UTF-8") else linkPath
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            // The loading text stays until the web view client sets contentReady. The view itself
            // starts fully transparent.
            if (!contentReady.value) Text("加载中...", color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(14f).sp)
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        alpha = 0f
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        // Mixed content is always allowed, so http resources also load inside
                        // https pages.
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        webViewClient = ContentReadyWebViewClient(contentReady)
                        loadUrl(url)
                        // The factory runs once per view, so the state holds this preview's single
                        // web view.
                        writeWebView(webView, this)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        // Returns so the picture column is not drawn for link records.
        return
    }
    Column(modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        // Each picture fills the width at its natural height and opens the image preview on tap.
        imgList.forEach { url ->
            AsyncImage(
                model = rememberLongImageRequest(url, true),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().clickable { onPreviewImage(url) },
                contentScale = ContentScale.FillWidth
            )
        }
    }
}
