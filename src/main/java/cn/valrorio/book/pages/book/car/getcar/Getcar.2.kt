package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.utils.Uni

@Composable
fun BookCarGetcarGetcarPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Remembered lambdas capture these holders, so they always call the latest onBack and
    // onNavigate instead of the ones from the first composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // The route state is rebuilt only when the params map changes, which also changes the key that
    // every keyed holder below depends on.
    val baseRouteState = remember(params) { params.toGetcarRouteState() }
    val key = baseRouteState.cacheKey()
    // Upload keys are scoped by the cache key so uploads started for one bill never merge into
    // another bill's owner info.
    val ownerImageUploadKey = remember(key) { "getcar-owner-images:$key" }
    val wxImageUploadKey = remember(key) { "getcar-wx-image:$key" }
    val ownerImageUploads = ReliableImageUploadCoordinator.items(ownerImageUploadKey)
    val wxImageUploads = ReliableImageUploadCoordinator.items(wxImageUploadKey)

    // The cache is consumed once per key, and remember keeps later recompositions from consuming
    // it again. Any state it restored takes precedence over the route parameters in every holder
    // below.
    val cache = remember(key) { GetcarPageStateCache.consume(key) }
    val routeState = cache?.routeState ?: baseRouteState
    val routeStateHolder = remember(key) { mutableStateOf(routeState) }
    val bookHolder = remember(key) { mutableStateOf(cache?.book ?: routeState.book) }
    val channelHolder = remember(key) { mutableStateOf(cache?.getCarChannel ?: routeState.getCarChannel) }
    val channelIdHolder = remember(key) { mutableStateOf(cache?.getCarChannelId ?: routeState.getCarChannelId) }
    val ownerHolder = remember(key) { mutableStateOf(cache?.carOwnerInfo ?: routeState.carOwnerInfo) }

    val checkingPhone = remember(key) { mutableStateOf(false) }
    val phoneFocused = remember(key) { mutableStateOf(false) }
    val channelEventKey = remember(key) { mutableStateOf("") }
    val channelSubscriptionId = remember(key) { mutableStateOf("") }
    val wxEventKey = remember(key) { mutableStateOf("") }
    val wxSubscriptionId = remember(key) { mutableStateOf("") }
    val keepCallbacksOnDispose = remember(key) { mutableStateOf(false) }

    val route = routeOf(routeStateHolder)
    // Editing is allowed only while the bill is open and has no target, unless the route overrides it.
    val overviewAuth = remember(route) {
        !route.closed && !route.hasTarget && (!route.hasOverviewAuthOverride || route.overviewAuthOverride)
    }
    // Editing needs both the route's modify flag and overview authority. Either one alone shows
    // the rows read-only.
    val canEdit = route.ifModify && overviewAuth
    // A bill id of zero or below counts as a new entry, as does the title "录入车辆", whatever the id.
    val isCreateMode = route.title == "录入车辆" || route.billId <= 0L
    val saveLabel = if (isCreateMode) "确定" else "保存"

    // Merge finished owner image uploads into the owner info (at most 5 images) and release them.
    LaunchedEffect(ownerImageUploadKey, ownerImageUploads) {
        val successUploads = ownerImageUploads.filter { it.success }
        if (successUploads.isNotEmpty()) {
            // URLs already in the image list are skipped so an upload reported twice is not added
            // twice.
            val urls = successUploads.map { it.url }.filter { !carOwnerInfoOf(ownerHolder).imgList.contains(it) }
            if (urls.isNotEmpty()) {
                setCarOwnerInfo(ownerHolder, carOwnerInfoOf(ownerHolder).let { it.copy(imgList = (it.imgList + urls).take(5)) })
            }
            // Every successful upload is consumed, including ones whose URL was already in the
            // list, so they do not trigger this effect again. When the list already holds 5
            // images, new URLs are dropped but still consumed.
            successUploads.forEach { ReliableImageUploadCoordinator.consume(ownerImageUploadKey, it.uploadId) }
        }
    }
    // The last finished wechat image upload becomes the owner's wechat image.
    LaunchedEffect(wxImageUploadKey, wxImageUploads) {
        val successUploads = wxImageUploads.filter { it.success }
        if (successUploads.isNotEmpty()) {
            successUploads.lastOrNull()?.url?.takeIf { it.isNotBlank() }?.let { setCarOwnerInfo(ownerHolder, carOwnerInfoOf(ownerHolder).copy(wx = it)) }
            // A blank URL leaves the wechat image unchanged, but the upload is still consumed.
            successUploads.forEach { ReliableImageUploadCoordinator.consume(wxImageUploadKey, it.uploadId) }
        }
    }
    LaunchedEffect(key) {
        // An empty parameter map shows a toast and leaves the page without loading the book or
        // channels.
        if (params.isEmpty()) {
            Uni.showFailToast("页面参数错误")
            leavePage(keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, latestOnBack)
            return@LaunchedEffect
        }
        loadBookAndChannels(bookHolder, channelIdHolder, channelHolder)
    }
    // Keyed on Unit, so disposal runs once when the page leaves composition, not on each key
    // change. It reads the flag and subscription ids as they are at that moment.
    DisposableEffect(Unit) { disposeEffect(keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, this) }

    // Only channel, channel id and owner info count as unsaved edits. Changes to the book or the
    // route state do not prompt before leaving.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        sourceData = listOf(channelOf(channelHolder), channelIdOf(channelIdHolder), carOwnerInfoOf(ownerHolder)),
        transientStateKey = baseRouteState.cacheKey()
    )
    PromptBlockEffect(rememberPromptBlockOwner("car-getcar"), hasUnsavedChanges, message = "收车客户编辑中")

    val onNavBack = remember(keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, latestOnBack) {
        { navBackAction(keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, latestOnBack) }
    }
    val onSave = {
        save(isCreateMode, scope, overviewAuth, routeStateHolder, ownerHolder, channelHolder, channelIdHolder, keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, latestOnBack, bookHolder)
    }

    Column(
        modifier = modifier.fillMaxSize().customKeyboardPan().background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "收车客户",
            onBack = onNavBack,
            hasUnsaved = hasUnsavedChanges,
            onSave = onSave,
            content = { BasicText(saveLabel, Modifier.clickable(onClick = onSave)) },
        )
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val owner = carOwnerInfoOf(ownerHolder)
            // A blank sex is shown as "男".
            OwnerNameRow(owner.nickname, owner.sex.ifBlank { "男" }, canEdit, remember(ownerHolder) { { updateNickname(ownerHolder, it) } }, remember(overviewAuth, routeStateHolder, ownerHolder) { { openOwnerNameEditor(overviewAuth, routeStateHolder, ownerHolder) } }, remember(overviewAuth, routeStateHolder) { { openOwnerSexEditor(overviewAuth, routeStateHolder) } })
            OwnerPhoneRow(owner.phone, owner.hadWx, canEdit, { phone -> onPhoneChanged(scope, ownerHolder, phoneFocused, checkingPhone, bookHolder, channelHolder, channelIdHolder, routeStateHolder, keepCallbacksOnDispose, latestOnNavigate, phone) }, remember(phoneFocused) { { onPhoneFocusChange(phoneFocused) } }, remember(ownerHolder) { { resetPhoneCheck(ownerHolder) } }, remember(phoneFocused, ownerHolder) { { onPhoneBlur(phoneFocused, ownerHolder) } }, remember(overviewAuth, routeStateHolder, ownerHolder) { { onPhoneCheckRequested(overviewAuth, routeStateHolder, ownerHolder) } }, remember(overviewAuth, routeStateHolder) { { onPhoneEditRequested(overviewAuth, routeStateHolder) } })
            // Only the first upload that has not succeeded is passed in, so the row shows at most
            // one pending or failed wechat upload.
            WechatRow(owner.hadWx, owner.wx, wxImageUploads.firstOrNull { !it.success }, owner.wechat, canEdit, { openWxPage(wxImageUploads, wxImageUploadKey, overviewAuth, routeStateHolder, ownerHolder, wxEventKey, wxSubscriptionId, channelHolder, channelIdHolder, bookHolder, keepCallbacksOnDispose, latestOnNavigate) }, remember(ownerHolder) { { onWechatChanged(ownerHolder, it) } }, remember(overviewAuth, routeStateHolder) { { openWechatEditor(overviewAuth, routeStateHolder) } })
            ChannelRow(channelOf(channelHolder)) { openChannelSelector(overviewAuth, routeStateHolder, channelEventKey, channelSubscriptionId, channelHolder, channelIdHolder, ownerHolder, bookHolder, keepCallbacksOnDispose, latestOnNavigate) }
            RemarksBlock(owner.remarks, canEdit, remember(ownerHolder) { { updateRemarks(ownerHolder, it) } }, remember(overviewAuth, routeStateHolder) { { openRemarksEditor(overviewAuth, routeStateHolder) } })
            OwnerImageList(owner.imgList, ownerImageUploads.filter { !it.success }, routeOf(routeStateHolder).ifModify, { url -> openImagePreview(ownerHolder, channelHolder, channelIdHolder, routeStateHolder, bookHolder, keepCallbacksOnDispose, latestOnNavigate, url) }, { deleteOwnerImage(overviewAuth, routeStateHolder, ownerHolder, it) }, { chooseOwnerImages(ownerImageUploads, overviewAuth, routeStateHolder, ownerHolder, ownerImageUploadKey) }, { retryOwnerImage(ownerImageUploadKey, overviewAuth, routeStateHolder, it) })
        }
        BottomSaveBar(saveLabel, onSave)
    }
}
