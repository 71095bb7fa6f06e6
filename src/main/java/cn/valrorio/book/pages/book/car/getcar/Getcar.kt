/*
 * Drives a form for the owner and collection channel of a car record: nickname, sex, phone, WeChat
 * id and WeChat image, remarks, up to five photos, and the channel. Route params are flattened
 * into a GetcarRouteState, or replaced by a snapshot from GetcarPageStateCache. The values then
 * live in MutableState holders created in BookCarGetcarGetcarPage and passed by reference to
 * top-level helpers, which read and write them directly. Edits pass through guardEdit. Child pages
 * are opened via navigateToChild, which first caches a snapshot; their results return through
 * EventUtil subscriptions whose ids sit in state cells and are cleared on leave. Photo and WeChat
 * image uploads run in ReliableImageUploadCoordinator queues that the composable merges back into
 * the owner info.
 */
package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.CarOwnerInfo
import cn.valrorio.common.utils.EventUtil
import kotlin.text.Regex
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.getBookService
import org.json.JSONArray
import org.json.JSONObject

private const val API_CHECK_PHONE = "customer/checkPhone/v2"
private const val API_SAVE_GETCAR = "bill/modify/getcarInfo"

private const val ROUTE_CUSTOMER_WX = "pages/book/customer/wx/wx"
private const val ROUTE_CUSTOMER_CREATE = "pages/book/customer/create/create"
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_CUSTOMER_SEARCH = "pages/book/customer/search/search"
private const val ROUTE_CUSTOM_ITEMS = "pages/book/common/custom/items"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image-preview/image-preview"

private val logger = Logger("BookCarGetcar")

/**
 * Joins bill id, callback id, book id and title with "|". For example, bill 12, callback "cb",
 * book 3 and title "t" give "12|cb|3|t". The page keys its remembered holders, upload queue names
 * and cache lookup on this string, so a change to any of these four route fields starts from fresh
 * state.
 */
internal fun GetcarRouteState.cacheKey(): String = "$billId|$callbackId|${book.bookId}|$title"

/**
 * Entry point that forwards its arguments to BookCarGetcarGetcarPage with the default modifier.
 */
@Composable
fun Getcar(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarGetcarGetcarPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Second entry point with the same forwarding as Getcar.
 */
@Composable
fun GetcarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarGetcarGetcarPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Screen body: parses the route, restores a cached snapshot when present, and starts effects that
 * merge finished uploads and load the book and channel list. It lays out the nav bar, the
 * scrolling form rows and the bottom save bar. Every row writes into the holders created here, and
 * the event handlers receive those same holders.
 */
@Composable
fun BookCarGetcarGetcarPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Scope for work started from callbacks, such as the server phone check launched by
    // onPhoneChanged and the save action.
    val scope = rememberCoroutineScope()
    // Wrapped with rememberUpdatedState so remembered lambdas and EventUtil handlers call the
    // newest onBack and onNavigate, not the ones captured on first composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Re-parsed only when the params map changes, so recompositions reuse the same route state and
    // cache key.
    val baseRouteState = remember(params) { params.toGetcarRouteState() }
    val key = baseRouteState.cacheKey()
    // The queue names carry a kind prefix and the cache key, so owner photos and the WeChat image
    // never share a queue and different routes keep separate queues.
    val ownerImageUploadKey = remember(key) { "getcar-owner-images:$key" }
    val wxImageUploadKey = remember(key) { "getcar-wx-image:$key" }
    // These lists are also keys of the two merging LaunchedEffects below, so a changed list
    // restarts the merge.
    val ownerImageUploads = ReliableImageUploadCoordinator.items(ownerImageUploadKey)
    val wxImageUploads = ReliableImageUploadCoordinator.items(wxImageUploadKey)

    // Looked up once per key. When a snapshot exists, it seeds the holders below in place of the
    // route values, which is how edits survive a trip to a child page and back.
    val cache = remember(key) { GetcarPageStateCache.consume(key) }
    val routeState = cache?.routeState ?: baseRouteState
    val routeStateHolder = remember(key) { mutableStateOf(routeState) }
    // Each holder prefers the cached field and falls back to the matching field of the route
    // state.
    val bookHolder = remember(key) { mutableStateOf(cache?.book ?: routeState.book) }
    val channelHolder = remember(key) { mutableStateOf(cache?.getCarChannel ?: routeState.getCarChannel) }
    val channelIdHolder = remember(key) { mutableStateOf(cache?.getCarChannelId ?: routeState.getCarChannelId) }
    val ownerHolder = remember(key) { mutableStateOf(cache?.carOwnerInfo ?: routeState.carOwnerInfo) }

    // Set for the duration of a server phone check, so checkPhone skips a second request while one
    // is running.
    val checkingPhone = remember(key) { mutableStateOf(false) }
    // Toggled by the phone field's focus callbacks. onPhoneChanged checks a complete number only
    // while this is true.
    val phoneFocused = remember(key) { mutableStateOf(false) }
    // These four cells hold the event name and subscription id of the pending channel and WeChat
    // result callbacks. Blank means none is registered.
    val channelEventKey = remember(key) { mutableStateOf("") }
    val channelSubscriptionId = remember(key) { mutableStateOf("") }
    val wxEventKey = remember(key) { mutableStateOf("") }
    val wxSubscriptionId = remember(key) { mutableStateOf("") }
    // Set by navigateToChild to its mute argument and reset to false by leavePage and by result
    // handlers. It goes to GetcarPageDisposable together with the event cells.
    val keepCallbacksOnDispose = remember(key) { mutableStateOf(false) }

    val route = routeStateOf(routeStateHolder)
    // Editing is allowed only while the bill is open and has no target, unless the route overrides it.
    val overviewAuth = remember(route) {
        !route.closed && !route.hasTarget && (!route.hasOverviewAuthOverride || route.overviewAuthOverride)
    }
    // canEdit only switches the inputs between editable fields and read-only text. Taps on
    // read-only rows go through guardEdit, which explains why editing is blocked.
    val canEdit = route.ifModify && overviewAuth
    // Create mode applies when the title equals the literal entry title or no positive bill id was
    // parsed. For example, a route without any billId, routeBillId or id parses to 0, so it shows
    // the create label.
    val isCreateMode = route.title == "录入车辆" || route.billId <= 0L
    val saveLabel = if (isCreateMode) "确定" else "保存"

    // Merge finished owner image uploads into the owner info (at most 5 images) and release them.
    LaunchedEffect(ownerImageUploadKey, ownerImageUploads) {
        val successUploads = ownerImageUploads.filter { it.success }
        if (successUploads.isNotEmpty()) {
            // URLs already in the list are skipped, so a restart of this effect after a partial
            // merge does not add duplicates. For example, with 4 stored photos and 2 new URLs,
            // take keeps only the first new one.
            val urls = successUploads.map { it.url }.filter { !ownerInfoOf(ownerHolder).imgList.contains(it) }
            if (urls.isNotEmpty()) {
                writeOwnerInfo(ownerHolder, ownerInfoOf(ownerHolder).let { it.copy(imgList = (it.imgList + urls).take(GETCAR_MAX_IMAGE_COUNT)) })
            }
            // Every successful upload is consumed, even one dropped by the duplicate filter or by
            // the five-image cap, so the next run does not merge it again.
            successUploads.forEach { ReliableImageUploadCoordinator.consume(ownerImageUploadKey, it.uploadId) }
        }
    }
    // The last finished wechat image upload becomes the owner's wechat image.
    LaunchedEffect(wxImageUploadKey, wxImageUploads) {
        val successUploads = wxImageUploads.filter { it.success }
        if (successUploads.isNotEmpty()) {
            successUploads.lastOrNull()?.url?.takeIf { it.isNotBlank() }?.let { writeOwnerInfo(ownerHolder, ownerInfoOf(ownerHolder).copy(wx = it)) }
            // All successes are consumed together, so when several finish at once only the last
            // URL survives as the WeChat image.
            successUploads.forEach { ReliableImageUploadCoordinator.consume(wxImageUploadKey, it.uploadId) }
        }
    }
    // Runs once per route key. An empty params map shows a toast and leaves the page before any
    // loading starts.
    LaunchedEffect(key) {
        if (params.isEmpty()) {
            Uni.showFailToast("页面参数错误")
            leavePage(keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, latestOnBack)
            return@LaunchedEffect
        }
        // Resolves the book first, because channel items are fetched per book id.
        loadBookAndChannels(bookHolder, channelIdHolder, channelHolder)
    }
    // Keyed on Unit, so it is set up once for this composable's lifetime, not once per route key.
    DisposableEffect(Unit) { GetcarPageDisposable(keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId) }

    // The snapshot list is rebuilt on every composition and passed in with the base route key as
    // the reset key. The result feeds both the leave-prompt block and the nav bar's
    // unsaved-changes confirmation.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        snapshot = listOf(getCarChannel(channelHolder), channelId(channelIdHolder), ownerInfoOf(ownerHolder)),
        resetKey = baseRouteState.cacheKey()
    )
    PromptBlockEffect(rememberPromptBlockOwner("car-getcar"), hasUnsavedChanges, reason = "收车客户编辑中")

    // Remembered on stable cell and state references, so the nav bar receives the same lambda
    // across recompositions.
    val onNavBack = remember(keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, latestOnBack) {
        { leavePage(keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, latestOnBack) }
    }
    // Used by the nav bar's save-before-leaving path, the right-hand button and the bottom bar, so
    // all three run the same save.
    val onSave = {
        bookCarGetcarGetcarPageSave(isCreateMode, scope, overviewAuth, routeStateHolder, ownerHolder, channelHolder, channelIdHolder, keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, latestOnBack, bookHolder)
    }

    Column(
        modifier = modifier.fillMaxSize().customKeyboardPan().background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "收车客户",
            onBackClick = onNavBack,
            confirmUnsavedChanges = hasUnsavedChanges,
            onSaveUnsavedChanges = onSave,
            rightButton = { BasicText(saveLabel, Modifier.clickable(onClick = onSave)) },
        )
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val owner = ownerInfoOf(ownerHolder)
            // A blank sex displays as "男". The callbacks reread the holder when they run instead
            // of using the captured owner, so they never write stale fields back.
            OwnerNameRow(owner.nickname, owner.sex.ifBlank { "男" }, canEdit, remember(ownerHolder) { { writeOwnerInfo(ownerHolder, ownerInfoOf(ownerHolder).copy(nickname = it)) } }, remember(overviewAuth, routeStateHolder, ownerHolder) { { toggleOwnerSex(overviewAuth, routeStateHolder, ownerHolder) } }, remember(overviewAuth, routeStateHolder) { { guardEdit(overviewAuth, routeStateHolder) } })
            // Phone edits go through onPhoneChanged, which receives keepCallbacksOnDispose as its
            // busy cell. The hadWx toggle flips the flag only after guardEdit passes.
            OwnerPhoneRow(owner.phone, owner.hadWx, canEdit, { phone -> onPhoneChanged(scope, ownerHolder, phoneFocused, checkingPhone, bookHolder, channelHolder, channelIdHolder, routeStateHolder, keepCallbacksOnDispose, latestOnNavigate, phone) }, remember(phoneFocused) { { phoneFocused.value = true } }, remember(ownerHolder) { { validatePhone(ownerHolder) } }, remember(phoneFocused) { { phoneFocused.value = false } }, remember(overviewAuth, routeStateHolder, ownerHolder) { { if (guardEdit(overviewAuth, routeStateHolder)) writeOwnerInfo(ownerHolder, ownerInfoOf(ownerHolder).let { it.copy(hadWx = !it.hadWx) }) } }, remember(overviewAuth, routeStateHolder) { { guardEdit(overviewAuth, routeStateHolder) } })
            // Only the first unfinished WeChat upload is shown in the row as the pending image.
            WechatRow(owner.hadWx, owner.wx, wxImageUploads.firstOrNull { !it.success }, owner.wechat, canEdit, { openWxPage(wxImageUploads, wxImageUploadKey, overviewAuth, routeStateHolder, ownerHolder, wxEventKey, wxSubscriptionId, channelHolder, channelIdHolder, bookHolder, keepCallbacksOnDispose, latestOnNavigate) }, remember(ownerHolder) { { onWechatChanged(ownerHolder, it) } }, remember(overviewAuth, routeStateHolder) { { guardEdit(overviewAuth, routeStateHolder) } })
            // The channel row has no read-only state. Every tap runs openChannelSelector, which
            // applies guardEdit itself.
            ChannelRow(getCarChannel(channelHolder)) { openChannelSelector(overviewAuth, routeStateHolder, channelEventKey, channelSubscriptionId, channelHolder, channelIdHolder, ownerHolder, bookHolder, keepCallbacksOnDispose, latestOnNavigate) }
            RemarksBlock(owner.remarks, canEdit, remember(ownerHolder) { { writeOwnerInfo(ownerHolder, ownerInfoOf(ownerHolder).copy(remarks = it)) } }, remember(overviewAuth, routeStateHolder) { { guardEdit(overviewAuth, routeStateHolder) } })
            // Pending tiles exclude finished uploads. Delete icons follow ifModify alone, while
            // the delete, choose and retry handlers each rerun guardEdit.
            OwnerImageList(owner.imgList, ownerImageUploads.filter { !it.success }, routeStateOf(routeStateHolder).ifModify, { url -> openImagePreview(ownerHolder, channelHolder, channelIdHolder, routeStateHolder, bookHolder, keepCallbacksOnDispose, latestOnNavigate, url) }, { deleteOwnerImage(overviewAuth, routeStateHolder, ownerHolder, it) }, { chooseOwnerImages(ownerImageUploads, overviewAuth, routeStateHolder, ownerHolder, ownerImageUploadKey) }, { retryOwnerImage(ownerImageUploadKey, overviewAuth, routeStateHolder, it.uploadId) })
        }
        BottomSaveBar(saveLabel, onSave)
    }
}

// Page-state helpers of the getcar page: reading and writing state cells, clearing
// callbacks, building and caching the snapshot, navigation, permission and phone
// checks, and sending the save payload.

private fun emptyAction() = Unit

private fun ignoreMapUpdate(name: String, payload: Map<String, Any?>) = Unit

internal fun routeStateOf(state: MutableState<GetcarRouteState>) = state.value

internal fun bookDataOf(state: MutableState<GetcarBookData>) = state.value

internal fun getCarChannel(state: MutableState<String>) = state.value

internal fun channelId(state: MutableState<Long>) = state.value

private fun setChannelId(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun ownerInfoOf(state: MutableState<CarOwnerInfo>) = state.value

private fun readPageActive(state: MutableState<Boolean>) = state.value

private fun writePageActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

/**
 * Calls EventUtil.off with the two cell values only when both are non-blank, then blanks both
 * cells, so a repeated call does nothing. openChannelSelector calls this before registering a new
 * event, so only the newest channel subscription is tracked.
 */
internal fun unregisterChannelCallback(callbackId: MutableState<String>, eventName: MutableState<String>) {
    val callbackIdValue = callbackId.value
    val eventNameValue = eventName.value
    if (callbackIdValue.isNotBlank() && eventNameValue.isNotBlank()) {
        EventUtil.off(callbackIdValue, eventNameValue)
    }
    callbackId.value = ""
    eventName.value = ""
}

/**
 * Same shape as unregisterChannelCallback, for the WeChat result subscription cells.
 */
internal fun unregisterWxCallback(callbackId: MutableState<String>, eventName: MutableState<String>) {
    val callbackIdValue = callbackId.value
    val eventNameValue = eventName.value
    if (callbackIdValue.isNotBlank() && eventNameValue.isNotBlank()) {
        EventUtil.off(callbackIdValue, eventNameValue)
    }
    callbackId.value = ""
    eventName.value = ""
}

/**
 * Builds the cache snapshot from the holders. The trailing parameters default to the current cell
 * values, but a caller that has just computed new values can pass them directly.
 */
private fun currentSnapshot(
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    carOwnerInfo: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    bookData: MutableState<GetcarBookData>,
    channel: String = getCarChannel.value,
    channelId: Long = getCarChannelId.value,
    ownerInfo: CarOwnerInfo = carOwnerInfo.value
): GetcarPageSnapshot {
    // The route copy embeds the same book, channel and owner values as the standalone fields. A
    // restored page therefore sees matching data whether it reads cache.routeState or the separate
    // cache fields.
    return GetcarPageSnapshot(
        routeState = routeState.value.copy(
            book = bookData.value,
            getCarChannel = channel,
            getCarChannelId = channelId,
            carOwnerInfo = ownerInfo
        ),
        book = bookData.value,
        getCarChannel = channel,
        getCarChannelId = channelId,
        carOwnerInfo = ownerInfo
    )
}

/**
 * Saves a snapshot built entirely from the current cell values.
 */
private fun rememberCurrentState(
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    carOwnerInfo: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    bookData: MutableState<GetcarBookData>
) {
    GetcarPageStateCache.save(
        currentSnapshot(
            getCarChannel = getCarChannel,
            getCarChannelId = getCarChannelId,
            carOwnerInfo = carOwnerInfo,
            routeState = routeState,
            bookData = bookData
        )
    )
}

/**
 * Order matters: the snapshot is saved before navigating, so the page can be rebuilt from the
 * cache. The active flag takes the mute value, which is true for the channel and WeChat pickers
 * and false for detail and preview pages.
 */
private fun navigateToChild(
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    carOwnerInfo: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    bookData: MutableState<GetcarBookData>,
    activeState: MutableState<Boolean>,
    navigateAction: State<(String, Map<String, Any?>) -> Unit>,
    url: String,
    options: Map<String, Any?>,
    mute: Boolean = false
) {
    rememberCurrentState(getCarChannel, getCarChannelId, carOwnerInfo, routeState, bookData)
    writePageActive(activeState, mute)
    navigateAction.value(url, options)
}

/**
 * Tears the page down in order: clears the active flag, clears the cache so a later visit starts
 * from route params, drops both result subscriptions, and only then runs the back action.
 */
internal fun leavePage(
    isPageActive: MutableState<Boolean>,
    channelCallbackId: MutableState<String>,
    channelEventName: MutableState<String>,
    wxCallbackId: MutableState<String>,
    wxEventName: MutableState<String>,
    leaveAction: State<() -> Unit>
) {
    writePageActive(isPageActive, false)
    GetcarPageStateCache.clear()
    unregisterChannelCallback(channelCallbackId, channelEventName)
    unregisterWxCallback(wxCallbackId, wxEventName)
    leaveAction.value()
}

/**
 * Returns true at once when allowed. Otherwise it shows one modal, chosen in priority order:
 * closed record, then viewing as a target member (using a generic label when the name is blank),
 * then the overview-only case. It always returns false after the modal.
 */
internal fun checkOverviewAuth(activeAllow: Boolean, routeState: MutableState<GetcarRouteState>): Boolean {
    if (activeAllow) return true
    if (routeStateOf(routeState).closed) {
        Uni.showModal(content = "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。", showCancel = false)
    } else if (routeStateOf(routeState).hasTarget) {
        Uni.showModal(content = "您正在以${routeStateOf(routeState).targetName.ifBlank { "目标成员" }}的身份查看车辆无法操作！", showCancel = false)
    } else {
        Uni.showModal(content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。", showCancel = false)
    }
    return false
}

/**
 * Passes when the route's ifModify is true. Otherwise it optionally shows a toast and fails.
 */
internal fun checkModifyPermission(routeState: MutableState<GetcarRouteState>, showToast: Boolean = true): Boolean {
    if (routeStateOf(routeState).ifModify) return true
    if (showToast) Uni.showToast("您暂无修改权限")
    return false
}

/**
 * Short-circuits, so the no-permission toast appears only after the overview check has passed.
 */
internal fun guardEdit(activeAllow: Boolean, routeState: MutableState<GetcarRouteState>): Boolean {
    return checkOverviewAuth(activeAllow, routeState) && checkModifyPermission(routeState)
}

/**
 * A blank phone counts as valid, so the field is optional. A non-blank phone must be 11 digits
 * starting with 1 and then 3 to 9; for example "13800138000" passes and "12800138000" fails.
 */
internal fun validatePhone(carOwnerInfo: MutableState<CarOwnerInfo>, showToast: Boolean = true): Boolean {
    val phone = ownerInfoOf(carOwnerInfo).phone.trim()
    if (phone.isBlank()) return true
    val valid = Regex("^1[3-9][0-9]{9}\$").matches(phone)
    if (!valid && showToast) {
        Uni.showToast("请输入正确的手机号")
    }
    return valid
}

/**
 * Sends the trimmed channel name, the channel id and the owner map to the route's callbackId
 * event.
 */
internal fun emitSavePayload(
    routeState: MutableState<GetcarRouteState>,
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    carOwnerInfo: MutableState<CarOwnerInfo>
) {
    // Without a callback id there is no listener to notify, so nothing is fired.
    if (routeStateOf(routeState).callbackId.isBlank()) return

    EventUtil.fire(
        routeStateOf(routeState).callbackId,
        mapOf(
            "getCarChannel" to getCarChannel.value.trim(),
            "getCarChannelId" to channelId(getCarChannelId),
            "carOwnerInfo" to ownerInfoOf(carOwnerInfo).toGetcarPayloadMap()
        )
    )
}


/**
 * The second and third parameters receive the page's channel id and channel name holders. After
 * the book is resolved, the selected channel is reconciled against the items loaded for that book.
 */
private suspend fun loadBookAndChannels(
    bookState: MutableState<GetcarBookData>,
    bookIdState: MutableState<Long>,
    carChannelNameState: MutableState<String>,
) {
    val currentBook = resolveGetcarBook(bookState.value)
    bookState.value = currentBook

    // With no usable book id, the channel list is not fetched and the current selection is left
    // unchanged.
    if (currentBook.bookId <= 0L) return

    // Runs on the IO dispatcher. A failure is logged and treated as an empty list, so the
    // reconciliation below simply finds no id match.
    val carChannelItems = withContext(Dispatchers.IO) {
        runCatching {
            bookItemsService.getCarChannelItems(currentBook.bookId, true)
        }.getOrElse { error ->
            logger.error("[Getcar] load car channel items failed", error.message ?: "")
            emptyList()
        }
    }

    // Re-sync the selected channel with the loaded items: match by id first, then by trimmed name.
    val selectedBookId = bookIdState.value
    // Reconciles only when an id is set. For example, id 7 with item 7 present takes that item's
    // display name. Id 7 missing but the name "A" matching an item takes that item's name and id.
    // Id 7 missing with a blank name resets both cells. A non-blank name with no match is left as
    // it was.
    if (selectedBookId > 0L) {
        val channelItem = carChannelItems.firstOrNull { it.id == selectedBookId }
        if (channelItem != null) {
            carChannelNameState.value = channelItem.displayName
        } else {
            val channelName = carChannelNameState.value.trim()
            val channelItemByName = if (channelName.isBlank()) {
                null
            } else {
                carChannelItems.firstOrNull { it.displayName.trim() == channelName }
            }
            if (channelItemByName != null) {
                carChannelNameState.value = channelItemByName.displayName
                bookIdState.value = channelItemByName.id
            } else if (channelName.isBlank()) {
                carChannelNameState.value = ""
                bookIdState.value = 0L
            }
        }
    }
}

/**
 * Opens the customer create page with the existing customer map. Mute is left at false.
 */
private fun openCustomerDetail(
    nameState: MutableState<String>,
    bookIdState: MutableState<Long>,
    ownerCompanyInfoState: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    bookState: MutableState<GetcarBookData>,
    replyingFlagState: MutableState<Boolean>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    customer: Map<String, Any?>,
) {
    navigateToChild(
        nameState, bookIdState, ownerCompanyInfoState, routeState,
        bookState, replyingFlagState, navigatorState,
        url = "pages/book/customer/create/create",
        options = mapOf("customer" to customer)
    )
}

/**
 * Opens the car create page in edit mode with the existing bill map.
 */
private fun openBillDetail(
    nameState: MutableState<String>,
    bookIdState: MutableState<Long>,
    ownerCompanyInfoState: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    bookState: MutableState<GetcarBookData>,
    replyingFlagState: MutableState<Boolean>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    bill: Map<String, Any?>,
) {
    navigateToChild(
        nameState, bookIdState, ownerCompanyInfoState, routeState,
        bookState, replyingFlagState, navigatorState,
        url = "pages/book/car/create/create",
        options = mapOf("title" to "修改车辆", "bill" to bill)
    )
}

/**
 * Forwards the check result to the search page: the book as a route map, the count, the createAuth
 * flag, and empty maps in place of missing customer or bill entries.
 */
private fun openCustomerSearch(
    bookState: MutableState<GetcarBookData>,
    nameState: MutableState<String>,
    bookIdState: MutableState<Long>,
    ownerCompanyInfoState: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    replyingFlagState: MutableState<Boolean>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    target: Map<String, Any?>,
) {
    val nestedCustomer = target["customer"].asGetcarMap()
    val nestedBill = target["bill"].asGetcarMap()

    navigateToChild(
        nameState, bookIdState, ownerCompanyInfoState, routeState,
        bookState, replyingFlagState, navigatorState,
        url = "pages/book/customer/search/search",
        options = mapOf(
            "book" to bookState.value.toRouteMap(),
            "count" to target["count"].asGetcarLong(),
            "createAuth" to target["createAuth"].asGetcarBoolean(),
            "customer" to nestedCustomer.orEmpty(),
            "bill" to nestedBill.orEmpty()
        )
    )
}

// Opens the existing customer or bill for a duplicate phone, otherwise falls back to the customer search.
private fun handleDuplicatePhone(
    bookState: MutableState<GetcarBookData>,
    nameState: MutableState<String>,
    bookIdState: MutableState<Long>,
    ownerCompanyInfoState: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    replyingFlagState: MutableState<Boolean>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    result: Map<String, Any?>,
    id: Long,
) {
    // Only a count of exactly 1 can open a single record. For example, count 1 with a non-empty
    // customer map opens that customer, count 1 with only a bill map opens the bill, and count 3
    // goes to search.
    if (id == 1L) {
        val customer = result["customer"].asGetcarMap()
        if (!customer.isNullOrEmpty()) {
            val followPersonId = customer["followPersonId"].asGetcarLong()
            // A user who is not an administrator, lacks getCustomer permission and is not the
            // customer's follow person is shown a modal and not navigated.
            if (
                bookState.value.bookRole != "管理员" &&
                !bookState.value.getCustomer &&
                followPersonId != userService.runtimeUserId
            ) {
                Uni.showModal(
                    content = "您暂无权限查看该客户信息！如有需要请联系账本管理员把您设置成该客户的跟进人。",
                    showCancel = false,
                )
                return
            }

            openCustomerDetail(
                nameState, bookIdState, ownerCompanyInfoState, routeState,
                bookState, replyingFlagState, navigatorState, customer
            )
            return
        }

        val bill = result["bill"].asGetcarMap()
        if (!bill.isNullOrEmpty()) {
            openBillDetail(
                nameState, bookIdState, ownerCompanyInfoState, routeState,
                bookState, replyingFlagState, navigatorState, bill
            )
            return
        }
    }

    // Also reached when the count is 1 but neither a customer nor a bill map is present.
    openCustomerSearch(
        bookState, nameState, bookIdState, ownerCompanyInfoState, routeState,
        replyingFlagState, navigatorState, result
    )
}

// Keeps digits only, capped at 11, e.g. "138-0013-8000x" becomes "13800138000". Validation and the
// server check run only while the phone is being edited and the number is complete.
internal fun onPhoneChanged(
    scope: CoroutineScope,
    ownerInfo: MutableState<CarOwnerInfo>,
    phoneEditing: MutableState<Boolean>,
    checkingPhone: MutableState<Boolean>,
    bookData: MutableState<GetcarBookData>,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    routeState: MutableState<GetcarRouteState>,
    busy: MutableState<Boolean>,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    value: String,
) {
    val nextValue = value.filter { it.isDigit() }.take(11)
    writeOwnerInfo(ownerInfo, ownerInfoOf(ownerInfo).copy(phone = nextValue))
    // Checks run only while the field is focused and exactly 11 digits are present. Shorter input,
    // or input written while unfocused, is just stored.
    if (phoneEditing.value && nextValue.length == 11) {
        if (!Regex("^1[3-9][0-9]{9}$").matches(nextValue)) {
            Uni.showFailToast("手机号格式错误")
            writeOwnerInfo(ownerInfo, ownerInfoOf(ownerInfo).copy(phone = ""))
            return
        }
        // The server check is asynchronous. checkPhone re-reads the stored phone, so it checks the
        // latest value even if typing continued.
        scope.launch {
            checkPhone(ownerInfo, checkingPhone, bookData, curItem, curItemId, routeState, busy, navigate)
        }
    }
}

// Asks the server whether a customer with this phone already exists in the book.
private suspend fun checkPhone(
    ownerInfo: MutableState<CarOwnerInfo>,
    checkingPhone: MutableState<Boolean>,
    bookData: MutableState<GetcarBookData>,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    routeState: MutableState<GetcarRouteState>,
    busy: MutableState<Boolean>,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    val ownerPhone = ownerInfoOf(ownerInfo).phone.trim()
    // Skips the check when the number is incomplete, a check is already running, or there is no
    // signed-in user id or book id.
    if (ownerPhone.length != 11 || checkingPhone.value || getUserService().runtimeUserId <= 0L || bookData.value.bookId <= 0L) {
        return
    }
    // Reset in finally, so the flag is cleared on success, early return, error and cancellation.
    checkingPhone.value = true
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "customer/checkPhone/v2",
            mapOf(
                "userId" to getUserService().runtimeUserId,
                "bookId" to bookData.value.bookId,
                "phone" to ownerPhone,
            ),
        )
        // Uses getcarResponseCode, which reads "code" and falls back to "status". Any code other
        // than 200 clears the phone and shows the server message, or a default text when msg is
        // missing.
        if (response.getcarResponseCode() != 200) {
            writeOwnerInfo(ownerInfo, ownerInfoOf(ownerInfo).copy(phone = ""))
            Uni.showFailToast(response["msg"].asGetcarString("手机号校验失败"))
            return
        }
        val data = response["data"].asGetcarMap() ?: emptyMap()
        // data.count is both the existence test and, in handleDuplicatePhone, the test for a
        // single match. A missing count parses to 0, which means no duplicate and no modal.
        val customerId = data["count"].asGetcarLong()
        val isAdmin = data["createAuth"].asGetcarBoolean()
        if (customerId <= 0L) {
            return
        }
        // The modal's wording and confirm label depend on createAuth: with it, the user may
        // continue with the duplicate number; without it, either button clears the phone.
        Uni.showModal(
            content = if (isAdmin) {
                "该手机号客户已存在！"
            } else {
                "该手机号客户已经存在！当前账本管理员禁止新建重复手机号的客户，如需新建重复客户请联系当前账本管理员打开权限。"
            },
            showCancel = true,
            confirmText = if (isAdmin) "继续填写" else "确定",
            cancelText = "去查看",
        ) { result ->
            when {
                result.confirm -> {
                    // Non-admins may not keep a duplicate phone, so it is cleared.
                    if (!isAdmin) {
                        writeOwnerInfo(ownerInfo, ownerInfoOf(ownerInfo).copy(phone = ""))
                    }
                }

                // "去查看" opens the duplicate; an admin keeps the number, a non-admin loses it.
                result.cancel -> {
                    if (!isAdmin) {
                        writeOwnerInfo(ownerInfo, ownerInfoOf(ownerInfo).copy(phone = ""))
                    }
                    // Passes the whole data map and the count, so handleDuplicatePhone can open a
                    // single customer or bill, or fall back to search with the count.
                    handleDuplicatePhone(bookData, curItem, curItemId, ownerInfo, routeState, busy, navigate, data, customerId)
                }
            }
        }
    } catch (error: Exception) {
        // Coroutine cancellation is rethrown, not treated as a failed check, so a cancelled check
        // does not clear the phone or show a toast.
        if (error is CancellationException) throw error
        logger.error("[Getcar] check phone failed", error.message ?: "")
        // Any other error is logged, and the phone is cleared so an unchecked number is not kept.
        writeOwnerInfo(ownerInfo, ownerInfoOf(ownerInfo).copy(phone = ""))
        Uni.showFailToast("手机号校验失败")
    } finally {
        checkingPhone.value = false
    }
}

internal fun onWechatChanged(ownerInfo: MutableState<CarOwnerInfo>, value: String) {
    val limited = value.take(20)
    val safeValue = limited.replace(Regex("[\\u4e00-\\u9fa5]"), "")
    if (limited != safeValue) {
        Uni.showToast("微信号不支持中文")
    }
    writeOwnerInfo(ownerInfo, ownerInfoOf(ownerInfo).copy(wechat = safeValue))
}

/**
 * Manages the single WeChat image: retries a failed upload, waits while one is queued, lets the
 * user pick an image when none is set, and otherwise opens the WeChat page for the existing image.
 * The image URL comes back through a one-off EventUtil event.
 */
internal fun openWxPage(
    uploads: List<CoordinatedImageUpload>,
    uploadKey: String,
    canEdit: Boolean,
    routeState: MutableState<GetcarRouteState>,
    ownerInfo: MutableState<CarOwnerInfo>,
    wxEvent: MutableState<String>,
    wxSubscription: MutableState<String>,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    bookData: MutableState<GetcarBookData>,
    busy: MutableState<Boolean>,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (!guardEdit(canEdit, routeState)) {
        return
    }
    // Only the head of the queue matters. A failed head is retried in place instead of picking a
    // new image.
    val upload = uploads.firstOrNull()
    if (upload?.failed == true) {
        ReliableImageUploadCoordinator.retry(uploadKey, upload.uploadId)
        return
    }
    // Any other queued entry, whether in progress or finished but not yet consumed by the merging
    // effect, blocks opening.
    if (upload != null) {
        return
    }
    // Only one WeChat image upload at a time; without an image one is chosen and uploaded.
    if (ownerInfoOf(ownerInfo).wx.isBlank()) {
        Uni.chooseImage(count = 1) { filePaths ->
            val path = filePaths.firstOrNull()?.trim().orEmpty()
            if (path.isNotBlank()) {
                ReliableImageUploadCoordinator.enqueue(uploadKey, listOf(path))
            }
        }
        return
    }
    // Drops any previous WeChat subscription before registering a new one, so one result updates
    // the owner only once.
    unregisterWxCallback(wxEvent, wxSubscription)
    // The event name carries the current time in milliseconds, so each opening of the WeChat page
    // listens on its own event.
    val eventName = "getcar_wx_${System.currentTimeMillis()}"
    wxEvent.value = eventName
    wxSubscription.value = EventUtil.on(eventName) { value ->
        handleWxResult(wxEvent, wxSubscription, ownerInfo, curItem, curItemId, routeState, bookData, busy, value)
    }
    // Mute is true here, so keepCallbacksOnDispose is set while the WeChat page is open.
    navigateToChild(
        curItem, curItemId, ownerInfo, routeState, bookData, busy, navigate,
        "pages/book/customer/wx/wx",
        mapOf(
            "event" to eventName,
            "wx" to ownerInfoOf(ownerInfo).wx,
            "type" to "车主",
        ),
        true,
    )
}


/**
 * Cap on owner photos. chooseOwnerImages and OwnerImageList also count queued uploads against it,
 * while the merging effect counts stored URLs only.
 */
private const val GETCAR_MAX_IMAGE_COUNT = 5

/**
 * Accepts either a map or a bare value. For example, a plain string "abc" is not a JSON object, so
 * the event map is empty, event["wx"] is missing, and the raw string "abc" becomes the WeChat
 * value.
 */
internal fun handleWxResult(
    wxEvent: MutableState<String>,
    wxSubscription: MutableState<String>,
    ownerInfo: MutableState<CarOwnerInfo>,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    routeState: MutableState<GetcarRouteState>,
    bookData: MutableState<GetcarBookData>,
    busy: MutableState<Boolean>,
    value: Any?
) {
    val event = value.asGetcarEventMap()
    val wxNumber = event["wx"].asGetcarString(value.asGetcarString())
    if (wxNumber.isNotBlank()) {
        val nextOwnerInfo = ownerInfoOf(ownerInfo).copy(wx = wxNumber)
        writeOwnerInfo(ownerInfo, nextOwnerInfo)
        // The snapshot receives nextOwnerInfo explicitly, so the cache holds the new value rather
        // than anything read back from the cell.
        GetcarPageStateCache.save(
            currentSnapshot(
                curItem,
                curItemId,
                ownerInfo,
                routeState,
                bookData,
                ownerInfo = nextOwnerInfo
            )
        )
    }
    // Runs even when no usable value arrived, so the active flag and the subscription are always
    // released after one result.
    busy.value = false
    unregisterWxCallback(wxEvent, wxSubscription)
}

/**
 * Lets the user add photos up to the cap. When the cap is reached, it offers to clear all photos
 * instead.
 */
private fun chooseOwnerImages(
    uploads: List<CoordinatedImageUpload>,
    canEdit: Boolean,
    routeState: MutableState<GetcarRouteState>,
    ownerInfo: MutableState<CarOwnerInfo>,
    uploadKey: String
) {
    Uni.hideKeyboard()
    if (!guardEdit(canEdit, routeState)) return
    // Uploads still in progress count against the image limit.
    val remaining = GETCAR_MAX_IMAGE_COUNT - ownerInfoOf(ownerInfo).imgList.size - uploads.size
    if (remaining <= 0) {
        // While anything is queued, the clear-all offer is withheld, so a late upload cannot
        // reappear after clearing.
        if (uploads.isNotEmpty()) {
            Uni.showToast("已有图片正在上传")
            return
        }
        Uni.showModal(
            content = "已经有${GETCAR_MAX_IMAGE_COUNT}张照片了,是否清空现有照片？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "清空"
        ) { result ->
            if (result.confirm) {
                writeOwnerInfo(ownerInfo, ownerInfoOf(ownerInfo).copy(imgList = emptyList()))
                // The queue under this key is cleared as well as the URL list.
                ReliableImageUploadCoordinator.clear(uploadKey)
            }
        }
        return
    }
    // The result is cut to the number of free slots in case the picker returns more paths than
    // requested.
    Uni.chooseImage(remaining) { paths ->
        ReliableImageUploadCoordinator.enqueue(uploadKey, paths.take(remaining))
    }
}

/**
 * The upload id from the tapped tile arrives as localPath and is handed to the coordinator's retry
 * only after guardEdit passes.
 */
private fun retryOwnerImage(
    uploadKey: String,
    canEdit: Boolean,
    routeState: MutableState<GetcarRouteState>,
    localPath: String
) {
    if (!guardEdit(canEdit, routeState)) return
    ReliableImageUploadCoordinator.retry(uploadKey, localPath)
}

/**
 * Hides the keyboard and opens the preview page over the full photo list without delete controls.
 */
private fun openImagePreview(
    ownerInfo: MutableState<CarOwnerInfo>,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    routeState: MutableState<GetcarRouteState>,
    bookData: MutableState<GetcarBookData>,
    busy: MutableState<Boolean>,
    onNavigateCallback: State<(url: String, data: Map<String, Any?>) -> Unit>,
    url: String
) {
    Uni.hideKeyboard()
    val previewUrl = url.trim()
    if (previewUrl.isBlank()) return
    // The start index is the trimmed URL's position in the list, or 0 when it is absent. For
    // example, the third photo opens at index 2.
    val index = ownerInfoOf(ownerInfo).imgList.indexOf(previewUrl).takeIf { it >= 0 } ?: 0
    navigateToChild(
        curItem, curItemId, ownerInfo, routeState, bookData, busy, onNavigateCallback,
        "pages/common/image-preview/image-preview",
        mapOf("urls" to ownerInfoOf(ownerInfo).imgList, "index" to index, "showDelete" to false, "delAuth" to false)
    )
}

/**
 * Deletes one photo after a confirmation modal. The index is checked before the modal opens.
 */
private fun deleteOwnerImage(
    canEdit: Boolean,
    routeState: MutableState<GetcarRouteState>,
    ownerInfo: MutableState<CarOwnerInfo>,
    index: Int
) {
    Uni.hideKeyboard()
    if (!guardEdit(canEdit, routeState) || index !in ownerInfoOf(ownerInfo).imgList.indices) return
    Uni.showModal(
        content = "确定删除这张照片吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "删除"
    ) { result ->
        if (result.confirm) {
            // Filters by position when the modal is confirmed, using the list as it is at that
            // moment.
            writeOwnerInfo(
                ownerInfo,
                ownerInfoOf(ownerInfo).copy(imgList = ownerInfoOf(ownerInfo).imgList.filterIndexed { imagePosition, _ -> imagePosition != index })
            )
        }
    }
}

/**
 * Opens the item picker for collection channels on a fresh event, then stores whatever name and id
 * the picker sends back.
 */
private fun openChannelSelector(
    canEdit: Boolean,
    routeState: MutableState<GetcarRouteState>,
    channelEvent: MutableState<String>,
    channelSubscription: MutableState<String>,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    ownerInfo: MutableState<CarOwnerInfo>,
    bookData: MutableState<GetcarBookData>,
    busy: MutableState<Boolean>,
    onNavigateCallback: State<(url: String, data: Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()
    if (!guardEdit(canEdit, routeState)) return
    unregisterChannelCallback(channelEvent, channelSubscription)
    // A timestamped event name keeps the result of an earlier, abandoned picker from being
    // mistaken for this one.
    val event = "getcar_update_channel_${System.currentTimeMillis()}"
    channelEvent.value = event
    channelSubscription.value = EventUtil.on(event) { payload ->
        val value = payload.asGetcarEventMap()
        // Accept the channel name and id under any of the keys the picker may send.
        val channelName = value["getCarChannel"].asGetcarString(
            value["name"].asGetcarString(
                value["itemName"].asGetcarString(
                    value["item"].asGetcarString(value["value"].asGetcarString(value["title"].asGetcarString()))
                )
            )
        )
        // Keys are tried left to right, with "value" tried for both name and id. For example,
        // {"name":"A","id":7} yields "A" and 7. A payload with no id key yields 0.
        val channelId = value["getCarChannelId"].asGetcarLong(
            value["id"].asGetcarLong(value["itemId"].asGetcarLong(value["value"].asGetcarLong()))
        )
        curItem.value = channelName
        curItemId.value = channelId
        // The snapshot is saved with the values just received, so the page can be restored with
        // this channel.
        GetcarPageStateCache.save(
            currentSnapshot(curItem, curItemId, ownerInfo, routeState, bookData, channelName, channelId)
        )
        // As with the WeChat result, the active flag is cleared and the subscription dropped after
        // the first payload.
        busy.value = false
        unregisterChannelCallback(channelEvent, channelSubscription)
    }
    // Sends the current selection so the picker can mark it. Mute is true while the picker is
    // open.
    navigateToChild(
        curItem, curItemId, ownerInfo, routeState, bookData, busy, onNavigateCallback,
        "pages/book/common/custom/items",
        mapOf(
            "title" to "选择收车渠道",
            "type" to "carChannel",
            "event" to event,
            "book" to bookData.value.toRouteMap(),
            "curItem" to curItem.value,
            "curItemId" to curItemId.value,
            "cancel" to true
        ),
        true
    )
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOwnerInfo(state: MutableState<CarOwnerInfo>): CarOwnerInfo = state.value

/**
 * Single write point for the owner holder. Each edit replaces the whole CarOwnerInfo with a copy.
 */
internal fun writeOwnerInfo(state: MutableState<CarOwnerInfo>, info: CarOwnerInfo) {
    state.value = info
}

/**
 * Renders the nickname field and the two sex labels in a white row with a divider.
 */
@Composable
private fun OwnerNameRow(
    nickname: String,
    sex: String,
    canEdit: Boolean,
    onNicknameChange: (String) -> Unit,
    onSexClick: () -> Unit,
    onBlockedTap: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            // Tapping the row while editing is locked reports the blocked tap
            .clickable { if (!canEdit) onBlockedTap() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "车主姓名",
                modifier = Modifier.width(75.dp),
                color = colorResource(R.color.color_272727),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
            GetcarTextInput(
                nickname,
                "请输入",
                canEdit,
                Modifier.weight(1f),
                imeAction = ImeAction.Next,
                onValueChange = onNicknameChange,
            )
        }
        // The sex labels stay clickable even when the row is read-only; whether anything changes
        // is up to onSexClick.
        Row(
            modifier = Modifier
                .clickable { onSexClick() }
                .padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any value other than "女" highlights the first label, matching the "男" default used
            // elsewhere.
            ToggleText("先生", sex != "女")
            Spacer(Modifier.width(10.dp))
            ToggleText("女士", sex == "女")
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * The label's colour is its only selection marker.
 */
@Composable
private fun ToggleText(text: String, selected: Boolean) {
    Text(text, color = colorResource(if (selected) R.color.color_1A1A1A else R.color.color_919191), fontSize = getDisplayService().getFontSize(14f).sp)
}

/**
 * 车主手机号区域，包含手机号输入框和“有微信号”开关
 * @param canEdit 输入框是否可编辑，不可编辑时点击整行触发 onBlockedTap
 */
@Composable
private fun OwnerPhoneRow(
    phone: String,
    hadWx: Boolean,
    canEdit: Boolean,
    onPhoneChange: (String) -> Unit,
    onPhoneFocus: () -> Unit,
    onPhoneDone: () -> Unit,
    onPhoneBlur: () -> Unit,
    onHadWxClick: () -> Unit,
    onBlockedTap: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 41.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable {
                if (!canEdit) {
                    onBlockedTap()
                }
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "车主手机号",
                modifier = Modifier
                    .padding(start = 15.dp)
                    .width(95.dp),
                fontSize = getDisplayService().getFontSize(14f).sp,
                color = colorResource(id = R.color.color_272727),
            )
            // The input caps the text at 11 characters before onPhoneChanged also filters digits.
            // The Done key runs onPhoneDone, which the page connects to validatePhone.
            GetcarTextInput(
                value = phone,
                placeholder = "请输入",
                enabled = canEdit,
                modifier = Modifier.weight(1f),
                maxLength = 11,
                keyboardType = KeyboardType.Number,
                imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                onFocus = onPhoneFocus,
                onDone = onPhoneDone,
                onBlur = onPhoneBlur,
                onValueChange = onPhoneChange,
            )
        }
        Row(
            modifier = Modifier
                .clickable(onClick = onHadWxClick)
                .padding(start = 10.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {

            ToggleText(
                "有微信号",
                hadWx,
            )
        }
    }
    HorizontalDivider(color = colorResource(id = R.color.color_DCDCDC), thickness = 0.5.dp)
}

/**
 * Renders nothing while hadWx is false. Otherwise it shows the WeChat image area and the WeChat id
 * field.
 */
@Composable
private fun WechatRow(
    hadWx: Boolean,
    wx: String,
    pendingImage: CoordinatedImageUpload?,
    wechat: String,
    canEdit: Boolean,
    onUploadClick: () -> Unit,
    onWechatChange: (String) -> Unit,
    onBlockedTap: () -> Unit
) {
    if (!hadWx) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable {
                if (!canEdit) onBlockedTap()
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Taps on the label and image area always call onUploadClick, even when the row is
        // read-only; openWxPage does its own guardEdit.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable { onUploadClick() }
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "微信号",
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(14f).sp
            )
            Box(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(if (pendingImage == null) 24.dp else 36.dp),
                contentAlignment = Alignment.Center
            ) {
                // With no pending upload, a static icon shows whether a WeChat image is set. With
                // one, the local source is shown under a dark overlay with either its percentage
                // or a retry hint.
                if (pendingImage == null) {
                    Image(
                        painter = painterResource(
                            id = if (wx.isBlank()) R.drawable.tip_img1 else R.drawable.tip_img2
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                } else {
                    AsyncImage(
                        model = pendingImage.source,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (pendingImage.failed) "失败\n重试" else "${pendingImage.progress}%",
                            color = Color.White,
                            fontSize = displayService.getFontSize(if (pendingImage.failed) 8.5f else 10f).sp,
                            textAlign = TextAlign.Center,
                            lineHeight = displayService.getFontSize(if (pendingImage.failed) 10.5f else 12f).sp
                        )
                    }
                }
            }
        }
        GetcarTextInput(
            value = wechat,
            maxLength = 20,
            placeholder = "填写微信号",
            enabled = canEdit,
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp),
            textAlign = TextAlign.End,
            onValueChange = onWechatChange
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

private const val LABEL_COLLECT_CHANNEL = "收车渠道"

/**
 * Shows the selected channel or a grey placeholder, with a trailing icon. The whole row opens the
 * picker.
 */
@Composable
private fun ChannelRow(getCarChannel: String, onPick: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(onClick = onPick)
                .padding(horizontal = 12.5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            LABEL_COLLECT_CHANNEL,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
        val hasV = getCarChannel.isNotBlank()
        val v = if (hasV) getCarChannel else "请选择"
        Text(
            text = v,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color =
                if (hasV) {
                    colorResource(R.color.color_000000)
                } else {
                    colorResource(
                        R.color.color_A9A9A9,
                    )
                },
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (hasV) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Icon(
            "\ueac3",
            iconSize = 13f,
            iconColor = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(start = 5.dp),
        )
    }
}

@Composable
private fun RemarksBlock(
    remarks: String,
    canEdit: Boolean,
    onRemarksChange: (String) -> Unit,
    onBlockedTap: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                // Taps on a read-only block are reported to the caller.
                .clickable { if (!canEdit) onBlockedTap() }
                .padding(start = 12.5.dp, end = 12.5.dp, bottom = 8.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 45.dp)
                    .background(
                        colorResource(R.color.color_F0F0F0),
                        RoundedCornerShape(4.dp),
                    ).padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            val remarksTextStyle =
                TextStyle(
                    color = colorResource(R.color.color_454545),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    lineHeight = getDisplayService().getFontSize(18f).sp,
                )
            // Remarks are multi-line and capped at 500 characters by GetcarTextInput.
            GetcarTextInput(
                remarks,
                "其他备注",
                canEdit,
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 28.dp),
                500,
                singleLine = false,
                textStyle = remarksTextStyle,
                onValueChange = onRemarksChange,
            )
        }
    }
}

/**
 * Lays out stored photos, then in-progress uploads, then an add tile, in one horizontally
 * scrolling row.
 */
@Composable
private fun OwnerImageList(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    canModify: Boolean,
    onPreview: (String) -> Unit,
    onDelete: (Int) -> Unit,
    onChoose: () -> Unit,
    onRetry: (CoordinatedImageUpload) -> Unit
) {
    val scrollState = rememberScrollState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp)
            .horizontalScroll(scrollState)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(
                start = 12.5.dp,
                top = 4.dp,
                end = 12.5.dp
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A photo's index is its position in imgList and is what onDelete receives.
        imgList.forEachIndexed { index, imgUrl ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 6.dp)
                    .size(55.dp),
                contentAlignment = Alignment.TopEnd
            ) {
                AsyncImage(
                    model = imgUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .size(55.dp)
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable { onPreview(imgUrl) },
                    contentScale = ContentScale.Fit
                )
                if (canModify) {
                    Image(
                        painter = painterResource(R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(
                                top = 2.dp,
                                end = 5.dp
                            )
                            .size(15.dp)
                            .clickable { onDelete(index) }
                    )
                }
            }
        }
        pendingImages.forEach { upload ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 6.dp)
                    .size(55.dp),
                contentAlignment = Alignment.TopStart
            ) {
                AsyncImage(
                    model = upload.source,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.color_F0F0F0)),
                    contentScale = ContentScale.Crop
                )
                // The overlay is clickable only for failed uploads, so tapping an upload that is
                // still in progress does nothing.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.6f))
                        .clickable(enabled = upload.failed) { onRetry(upload) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (upload.failed) "上传失败\n点击重试" else "${upload.progress}%",
                        color = Color.White,
                        fontSize = getDisplayService().getFontSize(if (upload.failed) 10.5f else 14f).sp,
                        textAlign = TextAlign.Center,
                        lineHeight = getDisplayService().getFontSize(if (upload.failed) 12.5f else 16f).sp
                    )
                }
            }
        }
        // The add tile is hidden once stored plus pending reaches the cap. For example, 4 stored
        // and 1 pending hide it.
        if (imgList.size + pendingImages.size < GETCAR_MAX_IMAGE_COUNT) {
            Image(
                painter = painterResource(R.drawable.upload_img),
                contentDescription = null,
                modifier = Modifier
                    .padding(horizontal = 6.dp)
                    .size(55.dp)
                    .clickable { onChoose() }
            )
        }
    }
}

/**
 * Shared text field. When disabled, it renders plain text in bold, or the placeholder in grey.
 * When enabled, it is a BasicTextField that cuts input to maxLength and reports focus, blur and
 * the Done key.
 */
@Composable
private fun GetcarTextInput(
    value: String,
    placeholder: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    maxLength: Int = Int.MAX_VALUE,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    singleLine: Boolean = true,
    textAlign: TextAlign = TextAlign.Start,
    textStyle: TextStyle = TextStyle(fontSize = getDisplayService().getFontSize(15f).sp, textAlign = textAlign),
    onFocus: () -> Unit = {},
    onDone: () -> Unit = {},
    onBlur: () -> Unit = {},
    onValueChange: (String) -> Unit,
) {
    // Not editable: show the value, or the placeholder when the value is blank
    if (!enabled) {
        Text(
            text = value.takeIf { it.isNotBlank() } ?: placeholder,
            modifier = modifier,
            color = colorResource(id = if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_454545),
            fontSize = textStyle.fontSize,
            fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
            textAlign = textAlign,
            overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
            maxLines = if (singleLine) 1 else 100,
        )
        return
    }
    // The text colour is forced on top of the caller's style, so callers control only size, line
    // height and alignment.
    val style = textStyle.copy(color = colorResource(id = R.color.color_454545), textAlign = textAlign)
    val decoration: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
        getcarTextInputContent(singleLine, textAlign, value, textStyle, placeholder, innerTextField)
    }
    val cursorBrush = SolidColor(colorResource(R.color.color_C40000))
    val keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction)
    // Remembered per onDone, so the keyboard actions object is rebuilt only when the callback
    // changes.
    val keyboardActions = remember(onDone) { KeyboardActions(onDone = { onDone() }) }
    val baseModifier = modifier.heightIn(min = Dp(if (singleLine) 40f else 28f))
    // Focus gain calls onFocus and any other focus change calls onBlur. The page uses this pair to
    // keep phoneFocused current.
    val focusModifier = remember(baseModifier, onFocus, onBlur) {
        baseModifier.onFocusChanged { f ->
            if (f.isFocused) onFocus() else onBlur()
        }
    }
    // Truncates before forwarding. For example, pasting 15 digits into the phone field forwards
    // only the first 11.
    val valueChange = remember(onValueChange, maxLength) {
        { v: String ->
            onValueChange(v.take(maxLength))
        }
    }
    BasicTextField(
        value = value,
        onValueChange = valueChange,
        modifier = focusModifier,
        textStyle = style,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        cursorBrush = cursorBrush,
        decorationBox = decoration,
    )
}

/**
 * The first parameter receives singleLine. Single-line fields centre vertically, multi-line fields
 * align to the top, and TextAlign.End moves either to the right edge.
 */
@Composable
private fun getcarTextInputContent(
    centered: Boolean,
    textAlign: TextAlign,
    value: String,
    style: TextStyle,
    placeholder: String,
    innerTextField: @Composable () -> Unit
) {
    val alignment = when {
        centered && textAlign == TextAlign.End -> Alignment.CenterEnd
        centered -> Alignment.CenterStart
        textAlign == TextAlign.End -> Alignment.TopEnd
        else -> Alignment.TopStart
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = alignment) {
        if (value.isBlank()) {
            Text(placeholder, color = colorResource(R.color.color_A9A9A9), fontSize = style.fontSize, textAlign = textAlign)
        }
        innerTextField()
    }
}

/**
 * Keeps a route-supplied book with a positive id. Otherwise it asks the book service for the
 * current book on IO, reading customItem and getCustomer from its JSON data and treating a
 * positive managerRole as true.
 */
private suspend fun resolveGetcarBook(source: GetcarBookData): GetcarBookData {
    if (source.bookId > 0) return source
    // When no current book exists, the source is returned unchanged, so bookId stays non-positive
    // and channel loading is skipped.
    val current = withContext(Dispatchers.IO) { getBookService().getCurrentBook() } ?: return source
    val authMap = current.jsonData.asGetcarMap() ?: emptyMap()
    return GetcarBookData(
        bookId = current.bookId,
        bookRole = current.bookRole,
        managerRole = current.managerRole > 0,
        customItem = authMap["customItem"].asGetcarBoolean(),
        getCustomer = authMap["getCustomer"].asGetcarBoolean()
    )
}

/**
 * Flattens loosely shaped params into typed route state. Most fields are looked up across the
 * root, data, bill and billData maps and under several alias keys, with defaults when nothing is
 * found.
 */
private fun Map<String, *>.toGetcarRouteState(): GetcarRouteState {
    val route = asGetcarRouteRoot()
    val dataMap = route["data"].asGetcarMap() ?: emptyMap()
    val billMap = route["bill"].asGetcarMap() ?: emptyMap()
    val billDataMap = route["billData"].asGetcarMap() ?: emptyMap()
    // Book data comes from "book", then "bookInfo" at the root or in data. Its bookId falls back
    // to a top-level "bookId" when the book map has none.
    val bookInfo = (findGetcarRouteValue(route, dataMap, billMap, billDataMap, "book") ?: route["bookInfo"] ?: dataMap["bookInfo"]).asGetcarMap() ?: emptyMap()
    val targetInfo = (findGetcarRouteValue(route, dataMap, billMap, billDataMap, "target") ?: route["targetInfo"]).asGetcarMap()
    // ifModify defaults to true only when the key is absent everywhere. A present key is parsed,
    // so a null or unparseable value reads as false.
    return GetcarRouteState(
        title = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "title").asGetcarString(),
        billId = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "billId", "routeBillId", "id").asGetcarLong(),
        callbackId = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "callbackId", "event").asGetcarString(),
        ifModify = if (hasGetcarRouteField(route, dataMap, billMap, billDataMap, "ifModify")) {
            findGetcarRouteValue(route, dataMap, billMap, billDataMap, "ifModify").asGetcarBoolean()
        } else true,
        hasOverviewAuthOverride = hasGetcarRouteField(route, dataMap, billMap, billDataMap, "overviewAuth"),
        overviewAuthOverride = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "overviewAuth").asGetcarBoolean(true),
        book = GetcarBookData(
            bookId = bookInfo["bookId"].asGetcarLong(findGetcarRouteValue(route, dataMap, billMap, billDataMap, "bookId").asGetcarLong()),
            bookRole = bookInfo["bookRole"].asGetcarString(),
            managerRole = bookInfo["managerRole"].asGetcarBoolean(),
            customItem = bookInfo["customItem"].asGetcarBoolean(),
            getCustomer = bookInfo["getCustomer"].asGetcarBoolean()
        ),
        hasTarget = targetInfo != null,
        targetName = targetInfo?.get("name").asGetcarString(),
        closed = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "closed").asGetcarBoolean(),
        getCarChannel = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "getCarChannel", "getcarChannel", "channel").asGetcarString(),
        getCarChannelId = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "getCarChannelId", "getcarChannelId", "channelId").asGetcarLong(),
        carOwnerInfo = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "carOwnerInfo", "ownerInfo", "carOwner").toCarOwnerInfo()
    )
}

// For each key in turn, returns the first non-null value found in route, data, bill or billData.
private fun findGetcarRouteValue(route: Map<String, Any?>, dataMap: Map<String, Any?>, billMap: Map<String, Any?>, billDataMap: Map<String, Any?>, vararg keys: String): Any? {
    // Keys are the outer loop, so an earlier alias found in any map beats a later alias found in
    // the root.
    keys.forEach { key ->
        route[key]?.let { return it }
        dataMap[key]?.let { return it }
        billMap[key]?.let { return it }
        billDataMap[key]?.let { return it }
    }
    return null
}

/**
 * Counts a key as present even when its value is null, which is how a field explicitly sent as
 * null is told apart from one that is absent.
 */
private fun hasGetcarRouteField(route: Map<String, Any?>, dataMap: Map<String, Any?>, billMap: Map<String, Any?>, billDataMap: Map<String, Any?>, key: String): Boolean {
    return route.containsKey(key) || dataMap.containsKey(key) || billMap.containsKey(key) || billDataMap.containsKey(key)
}

// A non-empty nested "params" or "payload" map takes the place of the top-level route map.
private fun Map<String, *>.asGetcarRouteRoot(): Map<String, Any?> {
    // Copies the map with JSON nulls turned into Kotlin nulls, so containsKey still sees keys
    // whose value was JSONObject.NULL.
    val normalized = LinkedHashMap<String, Any?>(entries.size.coerceAtLeast(16)).apply {
        this@asGetcarRouteRoot.forEach { (key, value) -> put(key, normalizeGetcarValue(value)) }
    }
    normalized["params"].asGetcarMap()?.takeIf { it.isNotEmpty() }?.let { return it }
    normalized["payload"].asGetcarMap()?.takeIf { it.isNotEmpty() }?.let { return it }
    return normalized
}

private fun GetcarBookData.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "customItem" to customItem,
        "getCustomer" to getCustomer
    )
}

/**
 * Builds owner info from a map or JSON string. Missing fields become blank or false, sex is
 * normalized so anything other than "女" becomes "男", and blank photo entries are dropped.
 */
private fun Any?.toCarOwnerInfo(): CarOwnerInfo {
    val map = asGetcarMap().orEmpty()
    return CarOwnerInfo(
        nickname = map["nickname"].asGetcarString(),
        phone = map["phone"].asGetcarString(),
        sex = if (map["sex"].asGetcarString() == "女") "女" else "男",
        hadWx = map["hadWx"].asGetcarBoolean(),
        wx = map["wx"].asGetcarString(),
        wechat = map["wechat"].asGetcarString(),
        remarks = map["remarks"].asGetcarString(),
        imgList = map["imgList"].asGetcarStringList()
    )
}

/**
 * Serializes owner info for the save event, applying the same sex normalization as when reading.
 */
internal fun CarOwnerInfo.toGetcarPayloadMap(): Map<String, Any?> {
    return mapOf(
        "nickname" to nickname,
        "phone" to phone,
        "sex" to if (sex == "女") "女" else "男",
        "hadWx" to hadWx,
        "wx" to wx,
        "wechat" to wechat,
        "remarks" to remarks,
        "imgList" to imgList
    )
}

/**
 * Prefers "code" and falls back to "status". For example, {"status":200} gives 200, and a map with
 * neither gives 0.
 */
internal fun Map<String, *>.getcarResponseCode(): Int {
    val fallback = this["status"].asGetcarLong()
    return this["code"].asGetcarLong(fallback).toInt()
}

// This file holds one section of the Getcar screen's helper code. It contains
// functions that read loosely typed values (maps, JSON, strings, numbers and
// lists) into typed results.

private fun Any?.asGetcarMap(): Map<String, Any?>? {
    // Accepts Kotlin maps with keys turned into strings, JSONObject, or a JSON object string.
    // Anything else, including an unparseable string, gives null.
    return when (val resolved = this) {
        null -> null
        is Map<*, *> -> resolved.entries.associate { (key, value) -> key.toString() to normalizeGetcarValue(value) }
        is JSONObject -> resolved.keys().asSequence().associateWith { key -> normalizeGetcarValue(resolved.opt(key)) }
        is String -> runCatching { JSONObject(resolved).asGetcarMap() }.getOrNull()
        else -> null
    }
}

/**
 * Looks for a non-empty nested map under item, data, value, payload or result, in that order.
 * Failing that, it takes the first entry of list, items or data when that is a list whose first
 * entry is a map. Otherwise it returns the root map itself.
 */
private fun Any?.asGetcarEventMap(): Map<String, Any?> {
    val root = asGetcarMap().orEmpty()
    listOf("item", "data", "value", "payload", "result").forEach { key ->
        root[key].asGetcarMap()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    // data is checked here again because a data value that is a list, not a map, was skipped by
    // the loop above.
    val list = when (val value = normalizeGetcarValue(root["list"] ?: root["items"] ?: root["data"])) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> (0 until value.length()).map { index -> value.opt(index) }
        else -> emptyList()
    }
    return list.firstOrNull()?.asGetcarMap() ?: root
}

/**
 * Numbers and booleans are turned into text, so 12.0 becomes "12.0". Null, JSON null and
 * collections give the default.
 */
internal fun Any?.asGetcarString(default: String = ""): String = when (val resolved = normalizeGetcarValue(this)) {
    is String -> resolved
    is Number, is Boolean -> resolved.toString()
    else -> default
}

/**
 * Strings are trimmed and parsed as whole numbers, so " 42 " gives 42 and "4.5" gives the default.
 * Doubles are truncated, so 4.9 gives 4, and true gives 1.
 */
private fun Any?.asGetcarLong(default: Long = 0L): Long = when (val resolved = normalizeGetcarValue(this)) {
    is Number -> resolved.toLong()
    is String -> resolved.trim().toLongOrNull() ?: default
    is Boolean -> if (resolved) 1L else 0L
    else -> default
}

/**
 * Only "true" or "1" in any case is true. Other strings, such as "yes", give false rather than the
 * default. Numbers are truncated to Int first, so 0.5 gives false. Only null or unsupported types
 * give the default.
 */
private fun Any?.asGetcarBoolean(default: Boolean = false): Boolean = when (val resolved = normalizeGetcarValue(this)) {
    is Boolean -> resolved
    is Number -> resolved.toInt() != 0
    is String -> when (resolved.trim().lowercase()) {
        "true", "1" -> true
        else -> false
    }
    else -> default
}

/**
 * Keeps only non-blank entries after conversion to text. A string is parsed as a JSON array, and
 * an unparseable string gives an empty list.
 */
private fun Any?.asGetcarStringList(): List<String> = when (val resolved = normalizeGetcarValue(this)) {
    is List<*> -> resolved.mapNotNull { value -> value.asGetcarString().takeIf { it.isNotBlank() } }
    is Array<*> -> resolved.mapNotNull { value -> value.asGetcarString().takeIf { it.isNotBlank() } }
    is JSONArray -> (0 until resolved.length()).mapNotNull { index -> resolved.opt(index).asGetcarString().takeIf { it.isNotBlank() } }
    is String -> runCatching { JSONArray(resolved).asGetcarStringList() }.getOrElse { emptyList() }
    else -> emptyList()
}

/**
 * Turns JSONObject.NULL into null, so every converter above treats JSON null the same as a missing
 * value.
 */
private fun normalizeGetcarValue(value: Any?): Any? = if (value == JSONObject.NULL) null else value
