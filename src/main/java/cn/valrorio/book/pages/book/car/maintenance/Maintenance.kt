/*
 * Shows or edits a car's maintenance record, which is either a list of picture URLs or a single
 * link that may point to a PDF or a web page. The route map is parsed once into
 * MaintenancePageParams, and every form value lives in a Compose state holder keyed by pageKey.
 * Each holder is restored from a MaintenancePageStateCache snapshot when the page returns from a
 * child page; otherwise it is filled by a first-open LaunchedEffect. Saving builds a {name, value}
 * JSON string from the current tab, posts it when the bill exists, fires the callback event and
 * clears the cache. Sharing fetches share info and opens the ShareDrawer; picking items goes
 * through a selector page whose event sets a flag that runs the share again.
 */
package cn.valrorio.book.pages.book.car.maintenance

import android.view.ViewGroup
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import cn.valrorio.book.services.CoordinatedImageUpload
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
import cn.valrorio.common.components.ShareDrawerTopSlot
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
import cn.valrorio.core.utils.Logger
import coil.compose.AsyncImage
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Route of the item selector page; the page passes its callback id to it under the "event" key.
 */
private const val SHARE_SELECTOR_ROUTE = "pages/book/common/muti_selector/muti_selector"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
/**
 * Colour of the selected tab's label and underline and of the save button.
 */
private val MaintenanceRed = Color(0xFFC40000)
private val MaintenanceGreen = Color(0xFF00C400)

internal val logger = Logger("BookCarMaintenance")

/**
 * 页面：车况维保记录
 *
 * 路由带入 type（查看 / 修改）/ billId / bookId / carSystem / maintenanceUrl（{name: link|img, value}）/ canModifyInfo /
 * modifyMaintenance / overviewAuth / target / callbackId。已存的记录打开即预览（图片，或 PDF / 链接的网页），右上角
 * 分享（以 bill/get/share/maintenanceToken 取分享链接，打开分享面板）与 修改；新记录或修改时按 tab 传图片、PDF 或粘贴
 * 链接，以 bill/modify/maintenance 保存（未保存的车辆只交回车辆页），再以 callbackId 把新的维保记录交回车辆页。
 */
@Composable
fun BookCarMaintenanceMaintenancePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Remembered with no key, so the route params are read once for the composable's lifetime.
    // Defaults: type "查看", canModifyInfo and modifyMaintenance true, and callbackId falls back to
    // the "event" param. The record comes from maintenanceUrl, or from maintenance when
    // maintenanceUrl is absent.
    val pageParams = remember {
        MaintenancePageParams(
            type = asString(params["type"], "查看"),
            billId = asLong(params["billId"]),
            bookId = asLong(params["bookId"]),
            carSystem = asString(params["carSystem"]),
            isXny = asBoolean(params["isXny"]),
            maintenance = maintenanceDataOf(params["maintenanceUrl"] ?: params["maintenance"]),
            canModifyInfo = asBoolean(params["canModifyInfo"], true),
            modifyMaintenance = asBoolean(params["modifyMaintenance"], true),
            callbackId = asString(params["callbackId"], asString(params["event"])),
            closed = asBoolean(params["closed"]),
            hasTarget = params["target"] != null,
            hasOverviewAuthOverride = params.containsKey("overviewAuth"),
            overviewAuthOverride = asBoolean(params["overviewAuth"], true)
        )
    }
    val scope = rememberCoroutineScope()
    val isDarkMode by displayService.isDarkMode.collectAsState()
    val controller = remember { ShareDrawerController() }
    // Joins bookId, billId, callbackId and type; for example bookId 12, billId 345, callbackId
    // "cb" and type "修改" give "maintenance:12:345:cb:修改". Uploads and the state cache are both
    // looked up under this key, so the same four values reach the same uploads and snapshot.
    val pageKey = remember(pageParams) { "maintenance:${pageParams.bookId}:${pageParams.billId}:${pageParams.callbackId}:${pageParams.type}" }
    // Uploads queued under pageKey; the merge effect below is keyed on this list, so it reruns
    // when the list changes.
    val uploads = ReliableImageUploadCoordinator.items(pageKey)
    // Back from a child page (image preview, share selector) the page takes up its state where it left it.
    val snapshot = remember(pageKey) { MaintenancePageStateCache.take(pageKey) }
    // Tab 1 is pictures, 2 is PDF and 3 is link; the same numbers are used by save, showRecord and
    // the editor tabs.
    val currentTab = remember(pageKey) { mutableIntStateOf(snapshot?.currentTab ?: 1) }
    val maintenance = remember(pageKey) { mutableStateOf<MaintenanceData?>(snapshot?.maintenance ?: pageParams.maintenance) }
    // orEmpty gives an empty string rather than null when there is no snapshot, even though the
    // holder type is nullable.
    val link = remember(pageKey) { mutableStateOf<String?>(snapshot?.link.orEmpty()) }
    val pdfUrl = remember(pageKey) { mutableStateOf<String?>(snapshot?.pdfUrl.orEmpty()) }
    val imgList = remember(pageKey) { mutableStateOf<List<String>?>(snapshot?.imgList.orEmpty()) }
    val isSave = remember(pageKey) { mutableStateOf(snapshot?.isSave ?: false) }
    val isModify = remember(pageKey) { mutableStateOf(snapshot?.isModify ?: false) }
    val shareItems = remember(pageKey) { mutableStateOf(snapshot?.shareItems ?: defaultShareItems()) }
    val shareSelectorConfirmed = remember(pageKey) { mutableStateOf(snapshot?.shareSelectorConfirmed ?: false) }
    val shareSelectorCallbackId = remember(pageKey) { mutableStateOf<String?>(snapshot?.shareSelectorCallbackId.orEmpty()) }
    val overviewAuth = remember(pageKey) { mutableStateOf(snapshot?.overviewAuth ?: true) }
    val formInitialized = remember(pageKey) { mutableStateOf(snapshot?.formInitialized ?: false) }
    // webView and saving are not in the snapshot and are not keyed by pageKey, so they restart
    // empty after a return from a child page.
    val webView = remember { mutableStateOf<WebView?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Built once per pageKey from all the state holders; it is later called with just a route and
    // its params.
    val navigateChild = remember(pageKey) {
        NavigateChild(
            onNavigate, pageKey, currentTab, maintenance, link, pdfUrl, imgList, isSave, isModify, shareItems,
            shareSelectorConfirmed, shareSelectorCallbackId, overviewAuth, formInitialized
        )
    }
    // Example: type "修改", canModifyInfo false, modifyMaintenance true, not closed and overviewAuth
    // true gives editable. Type "查看", a closed car or a failed overview check always gives false.
    val editable = pageParams.type == "修改" && (pageParams.canModifyInfo || pageParams.modifyMaintenance) && !pageParams.closed && overviewAuth.value
    // A saved record is previewed until 修改; a page that may not edit only previews.
    val preview = (isSave.value && !isModify.value) || !editable

    // Clears the cached snapshot first, so a later open of the same key starts fresh instead of
    // restoring stale state. Both back and a successful save go through here.
    fun finishPage() {
        MaintenancePageStateCache.clear(pageKey)
        onBack()
    }

    // The record is rebuilt from the current tab (1 pictures, 2 PDF, 3 link), so that tab's content is what is saved.
    fun save() {
        // Stops a second tap while a save is running; saving is reset on failure and after
        // success.
        if (saving.value) return
        // Tabs 2 and 3 both produce a "link" record, and a blank URL is filtered out, leaving an
        // empty value list.
        val data = when (currentTab.intValue) {
            2 -> MaintenanceData("link", listOf(pdfUrl.value.orEmpty()).filter { it.isNotBlank() })
            3 -> MaintenanceData("link", listOf(link.value.orEmpty()).filter { it.isNotBlank() })
            else -> MaintenanceData("img", imgList.value.orEmpty())
        }
        // An empty record is sent as "". Otherwise two pictures u1 and u2 become
        // {"name":"img","value":["u1","u2"]}.
        val value = if (data.value.isEmpty()) "" else JSONObject(mapOf("name" to data.name, "value" to JSONArray(data.value))).toString()
        saving.value = true
        scope.launch {
            // A billId of 0 or less skips the request, and the value goes only to the callback.
            if (pageParams.billId > 0L) {
                Uni.showLoading("请稍候...")
                // runCatching turns a thrown request into null, so an exception and a non-200 code
                // both show the server msg or the fallback text and unlock saving.
                val response = runCatching { saveMaintenance(pageParams, value) }.getOrNull()
                Uni.hideLoading()
                if (response == null || responseCode(response) != 200) {
                    Uni.showFailToast(asString(response?.get("msg"), "保存维保记录失败"))
                    saving.value = false
                    return@launch
                }
            }
            // The value is sent under both "maintenanceUrl" and "value", and it is sent even when
            // it is "".
            if (pageParams.callbackId.isNotBlank()) {
                EventUtil.fire(pageParams.callbackId, mapOf("maintenanceUrl" to value, "value" to value))
            }
            Uni.showSuccessToast("保存维保记录成功")
            saving.value = false
            finishPage()
        }
    }

    // 选择项目: the selector page answers under a callback id of its own, the previous one dropped first.
    fun openShareSelector() {
        controller.close()
        UnregisterShareSelector(shareSelectorCallbackId).invoke()
        // The current time in milliseconds makes each selector opening answer under a fresh id.
        val callbackId = "maintenance-share-items-${System.currentTimeMillis()}"
        EventUtil.on(callbackId) { selected ->
            shareItems.value = (selected as? List<*>)?.map { it.toString() }.orEmpty().ifEmpty { defaultShareItems() }
            // Raising this flag triggers the LaunchedEffect keyed on it, which asks for the share
            // again with the new items.
            shareSelectorConfirmed.value = true
        }
        // Kept in state so it goes into the snapshot and can be unregistered on the next opening.
        shareSelectorCallbackId.value = callbackId
        // "item" carries the current selection so the selector opens with it checked, and "list"
        // carries the items allowed for this car.
        navigateChild(
            SHARE_SELECTOR_ROUTE,
            mapOf(
                "title" to "选择项目", "event" to callbackId, "hideNoLimit" to true, "item" to shareItems.value,
                "list" to shareSelectorList(pageParams.isXny).map { it.toRouteMap() }
            )
        )
    }

    fun openShareDrawer(info: MaintenanceShareInfo) {
        // The link is trimmed once here, and the same trimmed value is copied; an empty link stops
        // with a toast before the drawer opens.
        val href = info.href.trim()
        if (href.isBlank()) {
            Uni.showToast("分享链接为空")
            return
        }
        // The item row appears only when the server sets showItems; for example items 维保记录 and
        // 出险记录 show as "维保记录、出险记录".
        val topSlot = if (info.showItems) {
            ShareDrawerTopSlot("选择项目", shareItems.value.ifEmpty { defaultShareItems() }.joinToString("、"), ::openShareSelector)
        } else null
        controller.open(
            ShareDrawerOptions(
                topSlot = topSlot,
                items = listOf(
                    ShareDrawerItem("wechat_friend", "微信好友", R.drawable.wx, { shareWechat(scope, info, 0) }),
                    ShareDrawerItem("wechat_moments", "朋友圈", R.drawable.pyq, { shareWechat(scope, info, 1) }),
                    ShareDrawerItem("wechat_work", "企业微信", R.drawable.wxwork, { doSystemShare(scope, info) }),
                    ShareDrawerItem("copy", "复制链接", R.drawable.copy, {
                        Uni.setClipboardData(href)
                        Uni.showToast("已复制到剪贴板")
                    })
                )
            )
        )
    }

    // 分享 asks the server for the record's share link (for the chosen items) and opens the share sheet on it.
    fun share() {
        // An unsaved bill (billId 0 or less) has nothing to share, so the call does nothing.
        if (pageParams.billId <= 0L) return
        scope.launch {
            Uni.showLoading("请稍候...")
            // The request runs on the IO dispatcher, and any exception becomes null and is handled
            // like a failed response.
            val response = runCatching { withContext(Dispatchers.IO) { ShareTokenRequest(pageParams, shareItems).invoke(this) } }.getOrNull()
            Uni.hideLoading()
            if (response == null || responseCode(response) != 200) {
                Uni.showFailToast(asString(response?.get("msg"), "分享失败"))
                return@launch
            }
            // A data field that is neither a JSONObject nor a Map gives empty share info, whose
            // blank href is then stopped by openShareDrawer.
            openShareDrawer(response["data"].toMaintenanceShareInfo())
        }
    }

    fun pasteLink() {
        // A failed clipboard read is treated as empty.
        val text = runCatching { Uni.getClipboardData().trim() }.getOrDefault("")
        if (text.isBlank()) {
            Uni.showToast("暂无粘贴内容")
            return
        }
        // The cancel button, labelled 删除, just closes the modal and leaves link unchanged.
        Uni.showModal(content = "维保记录链接\n$text", cancelText = "删除", confirmText = "粘贴") { result ->
            if (!result.confirm) return@showModal
            if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) {
                link.value = text
            } else {
                Uni.showToast("您粘贴的不是维保记录链接")
            }
        }
    }

    // A "link" record holds one PDF or web link, any other holds pictures: each on its own tab.
    fun showRecord(data: MaintenanceData) {
        val first = data.value.firstOrNull().orEmpty()
        val isPdf = data.name == "link" && first.contains(".pdf", ignoreCase = true)
        imgList.value = if (data.name == "link") emptyList() else data.value
        link.value = if (data.name == "link" && !isPdf) first else ""
        pdfUrl.value = if (isPdf) first else ""
        currentTab.intValue = if (isPdf) 2 else if (data.name == "link") 3 else 1
    }

    // With a snapshot the restored state is kept as it is, so returning from a child page neither
    // reruns the overview check nor resets the form.
    LaunchedEffect(pageKey) {
        if (snapshot != null) return@LaunchedEffect
        // A closed car or a target param denies editing outright, an overviewAuth param is used as
        // given, and otherwise the check runs; a failed check counts as allowed.
        overviewAuth.value = when {
            pageParams.closed || pageParams.hasTarget -> false
            pageParams.hasOverviewAuthOverride -> pageParams.overviewAuthOverride
            else -> runCatching { OverviewAuthCheck(pageParams).invoke(this) }.getOrDefault(true)
        }
        // A record with content opens saved (previewed).
        val data = pageParams.maintenance
        // maintenanceDataOf already drops blank values, so in practice any value at all marks the
        // record as saved.
        isSave.value = data.value.firstOrNull().orEmpty().isNotBlank()
        showRecord(data)
        formInitialized.value = true
    }

    // Finished uploads join the pictures (at most 30) once the record is loaded, and are released.
    LaunchedEffect(pageKey, uploads, formInitialized.value) {
        // Waits for the first load; otherwise showRecord would overwrite images merged before it
        // ran.
        if (!formInitialized.value) return@LaunchedEffect
        val done = uploads.filter { it.success }
        // URLs already in the list are skipped. Example: 29 pictures and 3 new URLs give 32, and
        // take(30) keeps the first 30.
        val newUrls = done.map { it.url }.filter { it !in imgList.value.orEmpty() }
        if (newUrls.isNotEmpty()) imgList.value = (imgList.value.orEmpty() + newUrls).take(30)
        // Every finished upload is consumed, including duplicates and any cut by the limit, so
        // none of them is merged again.
        done.forEach { ReliableImageUploadCoordinator.consume(pageKey, it.uploadId) }
    }

    // Items chosen on the selector page: the share is asked again for them.
    LaunchedEffect(shareSelectorConfirmed.value) {
        // The flag is reset before sharing, so the next confirmation changes the key from false to
        // true and fires again.
        if (!shareSelectorConfirmed.value) return@LaunchedEffect
        shareSelectorConfirmed.value = false
        share()
    }

    // Keyed on Unit, so the disposer is set up once and its work runs when the page leaves
    // composition.
    DisposableEffect(Unit) { WebViewDisposer(shareSelectorCallbackId, webView) }

    // White behind the preview, grey behind the editor.
    Box(modifier = Modifier.fillMaxSize().background(colorResource(if (preview) R.color.color_FFFFFF else R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = "车况维保记录",
                onBackClick = ::finishPage,
                rightButton = {
                    if (preview && isSave.value) {
                        Row(modifier = Modifier.padding(end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("分享", modifier = Modifier.clickable { share() }, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.color_333333))
                            if (editable) {
                                Text("修改", modifier = Modifier.padding(start = 14.dp).clickable { isModify.value = true }, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.color_333333))
                            }
                        }
                    }
                }
            )
            // For a link record, a PDF URL takes precedence over a web link as the page to load.
            if (preview) {
                MaintenancePreview(
                    maintenance.value?.name.orEmpty(), pdfUrl.value.orEmpty().ifBlank { link.value.orEmpty() }, imgList.value.orEmpty(), isDarkMode, webView,
                    { index -> navigateChild(ROUTE_IMAGE_PREVIEW, mapOf("urls" to imgList.value.orEmpty(), "index" to index)) },
                    Modifier.fillMaxWidth().weight(1f)
                )
            } else {
                MaintenanceEditor(
                    pageParams, currentTab, imgList.value.orEmpty(), uploads.filter { !it.success }, pdfUrl.value.orEmpty(), link.value.orEmpty(),
                    { index -> navigateChild(ROUTE_IMAGE_PREVIEW, mapOf("urls" to imgList.value.orEmpty(), "index" to index)) },
                    { index -> imgList.value = imgList.value.orEmpty().filterIndexed { i, _ -> i != index } },
                    {
                        // The pick limit counts every upload still listed, finished or not; for
                        // example 20 pictures and 3 uploads allow 7 more.
                        Uni.chooseImage(30 - imgList.value.orEmpty().size - uploads.size) { uris ->
                            ReliableImageUploadCoordinator.enqueue(pageKey, uris)
                        }
                    },
                    { uploadId -> ReliableImageUploadCoordinator.retry(pageKey, uploadId) },
                    {
                        // Picks one PDF; a blank path is ignored, and otherwise the upload runs in
                        // the page scope.
                        Uni.chooseFile(1, "application/pdf") { files ->
                            val path = files.firstOrNull().orEmpty()
                            if (path.isNotBlank()) scope.launch { uploadPdf(path, pdfUrl) }
                        }
                    },
                    { pdfUrl.value = "" },
                    ::pasteLink,
                    Modifier.fillMaxWidth().weight(1f)
                )
                Row(
                    modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).navigationBarsPadding().heightIn(min = 74.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel appears only when editing a saved record; it redraws the tabs from
                    // the stored record, discarding edits, and returns to preview.
                    if (isModify.value) {
                        MaintenanceButton("取消", colorResource(R.color.color_A9A9A9)) {
                            showRecord(maintenance.value ?: pageParams.maintenance)
                            isModify.value = false
                        }
                        Spacer(Modifier.width(36.dp))
                    }
                    MaintenanceButton("保存", MaintenanceRed, ::save)
                }
            }
        }
        ShareDrawer(controller = controller)
    }
}

internal fun defaultShareItems(): List<String> = listOf("维保记录")

/** The items a share may carry: 维保记录 always, the battery report only for a new-energy car. */
private fun shareSelectorList(isXny: Boolean): List<MaintenanceShareSelectorItem> = listOfNotNull(
    MaintenanceShareSelectorItem("维保记录", always = true),
    MaintenanceShareSelectorItem("出险记录"),
    MaintenanceShareSelectorItem("里程记录"),
    MaintenanceShareSelectorItem("电池报告").takeIf { isXny },
    MaintenanceShareSelectorItem("检测报告")
)

/** Keeps the page's state in MaintenancePageStateCache before the child page opens, so it is taken up again on return. */
internal fun navigateChild(
    onNavigate: (String, Map<String, Any>) -> Unit,
    pageCacheKey: String,
    currentTab: MutableIntState,
    maintenance: MutableState<MaintenanceData?>,
    link: MutableState<String?>,
    pdfUrl: MutableState<String?>,
    imgList: MutableState<List<String>?>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    shareItems: MutableState<List<String>>,
    shareSelectorConfirmed: MutableState<Boolean>,
    shareSelectorCallbackId: MutableState<String?>,
    overviewAuth: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>,
    key: String,
    params: Map<String, Any>
) {
    // Nulls are stored as empty values, and the snapshot is written before navigating so that the
    // page, recomposed under the same pageKey, finds it on return.
    MaintenancePageStateCache.save(
        pageCacheKey,
        MaintenancePageSnapshot(
            currentTab.intValue, maintenance.value ?: MaintenanceData(), link.value.orEmpty(), pdfUrl.value.orEmpty(),
            imgList.value.orEmpty(), isSave.value, isModify.value, shareItems.value, shareSelectorConfirmed.value,
            shareSelectorCallbackId.value.orEmpty(), overviewAuth.value, formInitialized.value
        )
    )
    onNavigate(key, params)
}

/**
 * Does nothing when no id is held; the id is cleared after EventUtil.off, so a second call is also
 * a no-op.
 */
internal fun unregisterShareSelectorCallback(shareSelectorCallbackId: MutableState<String?>) {
    val id = shareSelectorCallbackId.value.orEmpty()
    if (id.isBlank()) return
    EventUtil.off(id)
    shareSelectorCallbackId.value = ""
}

internal fun revealMaintenanceWebView(view: WebView?, onReady: () -> Unit) {
    view.revealWebViewAfterFirstVisualFrame(onReady = onReady)
}

/**
 * coroutineScope gives the upload a child scope, so it is cancelled with its caller and its
 * failures reach the caller.
 */
internal suspend fun uploadPdfFile(uri: String): String = coroutineScope { UploadPdf(uri).invoke(this) }

/**
 * Scene 0 is used for friends and 1 for moments. A successful share is reported, with report
 * errors ignored; a share that returns false shows a toast.
 */
private fun shareWechat(scope: CoroutineScope, info: MaintenanceShareInfo, scene: Int) {
    scope.launch {
        if (weChatService.shareWeb(info.href.trim(), MessageConfig(info.title, info.summary, info.imageUrl, scene))) {
            runCatching { ReportShareBehavior().invoke(this) }
        } else {
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
}

// 企业微信 goes through the system share sheet.
private fun doSystemShare(scope: CoroutineScope, info: MaintenanceShareInfo) {
    // The system sheet opens at once; the report runs in the background with its errors ignored.
    getShareService().share(SharePlatform.SYSTEM, ShareContent(ShareType.LINK, info.title, info.summary, info.href.trim(), info.imageUrl))
    scope.launch { runCatching { DoSystemShareReport().invoke(this) } }
}

/** The share token request's answer: its href (or url), title, summary, picture and whether the items may be chosen. */
private fun Any?.toMaintenanceShareInfo(): MaintenanceShareInfo {
    // Accepts a JSONObject or a Map and returns empty info for anything else. Each field's second
    // key (url, description, img) is read when the first key is absent.
    val data = when (this) {
        is JSONObject -> this
        is Map<*, *> -> JSONObject(this)
        else -> return MaintenanceShareInfo()
    }
    return MaintenanceShareInfo(
        data.optString("href", data.optString("url")), data.optString("title"), data.optString("summary", data.optString("description")),
        data.optString("imageUrl", data.optString("img")), asBoolean(data.opt("showItems"))
    )
}

/** The saved record: a PDF or link as its web page (a PDF through the PDF viewer page), else its pictures the page's width. */
@Composable
private fun MaintenancePreview(
    name: String, linkPath: String, imgList: List<String>, isDarkMode: Boolean, webView: MutableState<WebView?>,
    onPreviewImage: (Int) -> Unit, modifier: Modifier
) {
    // The web view is used only for a link record with a path; a path containing ".pdf" is
    // URL-encoded and opened through the PDF viewer page.
    if (name == "link" && linkPath.isNotBlank()) {
        val url = if (linkPath.contains(".pdf", ignoreCase = true)) "https://www.pdfviewer.example/pdf/pdf.html?url=" + URLEncoder.encode(linkPath, "UTF-8") else linkPath
        // Reset per URL; "加载中..." stays on top until ContentReadyWebViewClient sets this flag.
        val contentReady = remember(url) { mutableStateOf(false) }
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            if (!contentReady.value) Text("加载中...", color = colorResource(R.color.color_8B8B8B), fontSize = 14.sp)
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        // The background follows dark mode so the view does not flash white before
                        // the page draws.
                        setBackgroundColor(if (isDarkMode) android.graphics.Color.rgb(39, 39, 39) else android.graphics.Color.WHITE)
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Wide viewport and overview mode make the loaded page fit the view's
                        // width.
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        webViewClient = ContentReadyWebViewClient(contentReady)
                        loadUrl(url)
                        // The view is stored so the page-level dispose effect can reach it.
                        webView.value = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    } else if (imgList.isNotEmpty()) {
        // Pictures are stacked full width in a scrolling column; tapping one opens the image
        // preview at its index.
        Column(modifier = modifier.verticalScroll(rememberScrollState())) {
            imgList.forEachIndexed { index, url ->
                AsyncImage(
                    model = rememberLongImageRequest(url, true), contentDescription = null, contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth().clickable { onPreviewImage(index) }
                )
            }
        }
    } else {
        // Shown when a link record has no path or a picture record has no pictures.
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text("暂无维保记录", color = colorResource(R.color.color_8B8B8B), fontSize = 14.sp)
        }
    }
}

/** The editor: the car's header, the tabs 维保图片 / PDF文件 / 维保链接 and the current tab's content. */
@Composable
private fun MaintenanceEditor(
    pageParams: MaintenancePageParams, currentTab: MutableIntState, imgList: List<String>, pendingImages: List<CoordinatedImageUpload>,
    pdfUrl: String, link: String, onPreviewImage: (Int) -> Unit, onDeleteImage: (Int) -> Unit, onChooseImage: () -> Unit,
    onRetryImage: (String) -> Unit, onUploadPdf: () -> Unit, onDeletePdf: () -> Unit, onPasteLink: () -> Unit, modifier: Modifier
) {
    Column(modifier = modifier.background(colorResource(R.color.color_FFFFFF)).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        if (pageParams.carSystem.isNotBlank()) {
            CarSystemHeader(text = pageParams.carSystem, closed = pageParams.closed)
        }
        Row(modifier = Modifier.fillMaxWidth().height(50.dp), verticalAlignment = Alignment.CenterVertically) {
            // These tab numbers are the same values save and showRecord use for currentTab.
            listOf(1 to "维保图片", 2 to "PDF文件", 3 to "维保链接").forEach { (index, label) ->
                Box(modifier = Modifier.width(88.dp).height(50.dp).clickable { currentTab.intValue = index }, contentAlignment = Alignment.BottomCenter) {
                    Text(
                        label, modifier = Modifier.align(Alignment.Center), fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                        color = if (currentTab.intValue == index) MaintenanceRed else colorResource(R.color.color_000000)
                    )
                    if (currentTab.intValue == index) {
                        Box(modifier = Modifier.width(68.dp).height(3.dp).clip(RoundedCornerShape(4.dp)).background(MaintenanceRed))
                    }
                }
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        // The else branch covers tab 3, the link tab, and any other value.
        when (currentTab.intValue) {
            1 -> {
                // Pictures, uploads under way and the add cell (while fewer than 30), five to a row.
                val cells = buildList {
                    // Existing cells keep their index in imgList for preview and delete; pending
                    // uploads follow, and the add cell comes only while fewer than 30 are listed.
                    imgList.forEachIndexed { index, url -> add(ImageCell.Existing(index, url)) }
                    addAll(pendingImages.map { ImageCell.Pending(it) })
                    if (imgList.size + pendingImages.size < 30) add(ImageCell.Upload)
                }
                // For example, 12 cells make rows of 5, 5 and 2, with 5dp gaps between cells.
                cells.chunked(5).forEachIndexed { rowIndex, row ->
                    Row(modifier = Modifier.fillMaxWidth(0.88f).padding(top = if (rowIndex == 0) 17.dp else 5.dp)) {
                        row.forEachIndexed { cellIndex, cell ->
                            Box(modifier = Modifier.padding(start = if (cellIndex == 0) 0.dp else 5.dp).size(62.dp), contentAlignment = Alignment.TopEnd) {
                                when (cell) {
                                    is ImageCell.Existing -> {
                                        // The thumbnail is loaded with a query suffix added to the
                                        // URL; preview and save use the plain URL.
                                        AsyncImage(
                                            model = cell.url + "?x-oss-process=style/suoluetu", contentDescription = null, contentScale = ContentScale.Crop,
                                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)).clickable { onPreviewImage(cell.index) }
                                        )
                                        // The delete icon sits at the top-right corner because the
                                        // cell Box aligns its content TopEnd.
                                        Image(painterResource(R.drawable.delete_red), null, Modifier.size(17.5.dp).clickable { onDeleteImage(cell.index) })
                                    }
                                    is ImageCell.Pending -> CoordinatedImageUploadCell(cell.upload, Modifier.fillMaxSize(), onRetryImage)
                                    ImageCell.Upload -> Image(painterResource(R.drawable.upload_img), null, Modifier.fillMaxSize().clickable { onChooseImage() }, contentScale = ContentScale.Fit)
                                }
                            }
                        }
                    }
                }
            }
            // The whole card uploads a PDF, or replaces the current one when one is already set.
            2 -> Box(modifier = Modifier.padding(top = 38.dp)) {
                Column(
                    modifier = Modifier.fillMaxWidth(0.47f).height(175.dp).clip(RoundedCornerShape(5.dp)).border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(5.dp))
                        .background(colorResource(R.color.color_F0F0F0)).clickable { onUploadPdf() },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (pdfUrl.isNotBlank()) {
                        Image(painterResource(R.drawable.pdf_icon), null, Modifier.padding(bottom = 10.dp).size(55.dp))
                        Text("已上传", color = MaintenanceGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("点击重新上传", modifier = Modifier.padding(top = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    } else {
                        Image(painterResource(R.drawable.add), null, Modifier.size(30.dp))
                        Text("上传维保记录", modifier = Modifier.padding(top = 15.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // The delete icon is drawn over the card's corner only while a PDF is set.
                if (pdfUrl.isNotBlank()) {
                    Image(painterResource(R.drawable.delete_red), null, Modifier.align(Alignment.TopEnd).size(33.dp).padding(5.dp).clickable { onDeletePdf() })
                }
            }
            else -> Box(
                modifier = Modifier.fillMaxWidth(0.88f).padding(top = 25.dp).clip(RoundedCornerShape(4.dp)).background(colorResource(R.color.color_F0F0F0))
                    .clickable { onPasteLink() }.heightIn(min = 180.dp).padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                // A grey hint replaces the link while it is blank; tapping the box pastes from the
                // clipboard.
                Text(
                    text = link.ifBlank { "把此车在其他软件里查到的维保记录，复制链接后粘贴到此处即可随时查看" },
                    modifier = Modifier.fillMaxWidth(),
                    color = if (link.isBlank()) colorResource(R.color.color_A9A9A9) else colorResource(R.color.color_000000),
                    fontSize = 17.sp, lineHeight = 25.sp
                )
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun MaintenanceButton(text: String, background: Color, onClick: () -> Unit) {
    // A 150 by 42dp pill whose 21dp corner radius is half its height.
    Box(Modifier.width(150.dp).height(42.dp).clip(RoundedCornerShape(21.dp)).background(background).clickable { onClick() }, contentAlignment = Alignment.Center) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** 维保记录：{name, value} 对象或其 JSON 文本；其他内容为空记录 */
internal fun maintenanceDataOf(raw: Any?): MaintenanceData {
    // A Map or a JSON string is parsed; anything else, or text that fails to parse, gives an empty
    // MaintenanceData.
    val map = when (raw) {
        is Map<*, *> -> JSONObject(raw)
        is String -> runCatching { JSONObject(raw.trim()) }.getOrNull()
        else -> null
    } ?: return MaintenanceData()
    // Blank entries are dropped, and a missing or non-array value gives an empty list; for example
    // {"name":"link","value":["u",""]} becomes link ["u"].
    val values = map.optJSONArray("value")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty().filter { it.isNotBlank() }
    // Any name other than "link", including a missing one, becomes "img".
    return MaintenanceData(if (map.optString("name") == "link") "link" else "img", values)
}

/**
 * Exceptions from the request propagate out of this scope and are caught by runCatching in save.
 */
private suspend fun saveMaintenance(pageParams: MaintenancePageParams, value: String): Map<String, Any?> =
    coroutineScope { SaveMaintenanceRequest(pageParams, value).invoke(this) }
