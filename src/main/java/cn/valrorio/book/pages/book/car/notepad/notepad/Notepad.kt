/*
 * Renders a car note editor: it parses loosely typed route parameters, seeds or loads the note,
 * lets the user edit text and up to five images, and then saves or deletes the note. The four
 * public composables all lead to NotepadScreen. NotepadScreen keeps the note, page mode,
 * initialization, authorization and emitted-result flags in MutableState holders and passes those
 * holders to the top-level helpers, which read and write them. Image uploads go through
 * ReliableImageUploadCoordinator under a per-note key. Notes without a positive billId are not
 * sent by these helpers; save and delete report back through the callback event instead.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.CarSystemHeader
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.valrorio.book.components.CoordinatedImageUploadCell
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import cn.valrorio.common.services.userService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import cn.valrorio.common.services.bookService
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * Name for the default note type; toNotepadPageParams falls back to the same literal when the type
 * is missing or blank.
 */
private const val NOTE_TYPE_COMMON = "common"

private const val PAGE_VISIT_ID = 66

/**
 * Route of the records page, the same path openRecordsPage navigates to with billId and bookId.
 */
private const val RECORDS_ROUTE = "pages/book/car/notepad/records/records"

/**
 * Route of the image preview page, the same path notepadScreenPreviewImage navigates to.
 */
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"

/**
 * Accent red shared by the text cursor and the primary bottom-bar buttons.
 */
private val NotepadRed = Color(0xFFC40000)

/**
 * Logger for failures in load, save and delete.
 */
private val logger = Logger("BookCarNotepad")

/**
 * Forwards its arguments unchanged to CashbookCarNotepadPage, so this entry name ends in
 * NotepadScreen.
 */
@Composable
fun Notepad(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCarNotepadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Same forwarding as Notepad, under another entry name.
 */
@Composable
fun NotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCarNotepadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Same forwarding as Notepad, under another entry name.
 */
@Composable
fun CarNotepadNotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCarNotepadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Expression-bodied entry that hands params and callbacks straight to NotepadScreen; the other
 * three entry points delegate here.
 */
@Composable
fun CashbookCarNotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) = NotepadScreen(params = params, onBack = onBack, onNavigate = onNavigate)

/**
 * Owns all screen state in remembered holders and wires it into the helpers below. One effect
 * checks overview auth, then seeds the note locally or starts the remote load, then records the
 * page visit. Disposal receives the holders of the emitted flag and visit id.
 */
@Composable
private fun NotepadScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Composition-bound scope; helper jobs launched on it are cancelled when the screen leaves,
    // which is why each catch block rethrows CancellationException.
    val scope = rememberCoroutineScope()
    val isDarkMode by displayService.isDarkMode().collectAsState()
    // Parsed again only when a different params map arrives; everything keyed below follows this
    // parsed object.
    val pageParams = remember(params) { toNotepadPageParams(params) }
    // Example: noteType "common", bookId 12, billId 0 and callbackId "cb" give
    // "notepad:common:12:0:cb", so pending uploads are not shared between different notes or
    // callers.
    val imageUploadKey = remember(pageParams) {
        "notepad:" + pageParams.noteType + ":" + pageParams.bookId + ":" + pageParams.billId + ":" + pageParams.callbackId
    }
    // Upload entries for this key; used as an effect key below and split into finished ones
    // (merged) and unfinished ones (shown as pending cells).
    val imageUploads = ReliableImageUploadCoordinator.items(imageUploadKey)

    val pageBackground = colorResource(id = R.color.color_F0F0F0)
    val cardBackground = colorResource(id = R.color.color_FFFFFF)
    val inputBackground = colorResource(id = R.color.color_F0F0F0)
    val dividerColor = colorResource(id = R.color.color_DCDCDC)
    val textPrimary = colorResource(id = R.color.color_000000)
    val textSecondary = colorResource(id = R.color.color_606060)
    val textPlaceholder = colorResource(id = R.color.color_A9A9A9)
    val tipColor = colorResource(id = R.color.color_333333)

    // A billId of 0 or less starts in create mode ("新建"), any positive id in view mode ("查看"); the
    // remote load can still switch it back to create mode.
    val pageType = remember { mutableStateOf(if (pageParams.billId <= 0L) "新建" else "查看") }
    val bill = remember {
        // Create mode starts from the passed-in note with blank person and date filled from the
        // current user; view mode starts empty until the detail request returns.
        mutableStateOf(if (pageParams.billId <= 0L) ensurePerson(pageParams.notepad) else NotepadData())
    }
    // Gates the upload merge and unsaved-change tracking; a new pageParams gives a fresh false
    // holder, and it turns true once seeding or loading has finished.
    val formInitialized = remember(pageParams) { mutableStateOf(false) }

    // Moves finished uploads into the note (at most 5 images) and releases them from the coordinator.
    LaunchedEffect(imageUploadKey, imageUploads, formInitialized.value) {
        // Uploads that finish before the note is seeded or loaded wait here, so a later load that
        // replaces the whole note cannot drop already merged images.
        if (!formInitialized.value) return@LaunchedEffect
        val uploaded = imageUploads.filter { it.success }
        // Example: imgList [a, b] and finished uploads a and c append only c.
        val newUrls = uploaded.map { it.url }.filter { !bill.value.imgList.contains(it) }
        if (newUrls.isNotEmpty()) {
            // The cap keeps the first five URLs: 4 saved plus 2 new keeps the 4 saved and the
            // first new one.
            bill.value = bill.value.copy(imgList = (bill.value.imgList + newUrls).take(5))
        }
        // Every successful upload is consumed, including duplicates and ones cut off by the cap,
        // so none is merged again on the next run.
        uploaded.forEach { ReliableImageUploadCoordinator.consume(imageUploadKey, it.uploadId) }
    }

    // Starts permissive, and the check below keeps it true when the call throws, because
    // getOrDefault(true) is used.
    val overviewAuth = remember { mutableStateOf(true) }
    // Set once a result or close event has been fired; notepadScreenEmitCloseIfNeeded reads it so
    // no close follows a reported result.
    val emitted = remember { mutableStateOf(false) }
    // Id returned by visitNotepadPage, or 0 when that call fails; handed to the dispose handler
    // through its holder.
    val visitId = remember { mutableIntStateOf(0) }

    // Runs as one sequential coroutine: the auth result is stored before any seeding, and seeding
    // marks the form ready in the same step.
    LaunchedEffect(pageParams) {
        overviewAuth.value = runCatching {
            withContext(Dispatchers.IO) { checkOverviewAuth(pageParams) }
        }.getOrDefault(true)
        if (pageParams.billId <= 0L) {
            bill.value = ensurePerson(pageParams.notepad)
            formInitialized.value = true
        } else {
            // Launches its own coroutine on scope and returns at once, so the visit call below
            // runs while the detail may still be loading.
            notepadScreenLoadDetail(pageParams, scope, pageType, bill, formInitialized, onBack)
        }
        visitId.intValue = runCatching {
            withContext(Dispatchers.IO) { visitNotepadPage() }
        }.getOrDefault(0)
    }

    // Keyed on Unit, so it is set up once; it passes the emitted and visitId holders rather than
    // their values, so the handler can read values written later.
    DisposableEffect(Unit) {
        NotepadScreenDisposable(scope, pageParams, emitted, visitId)
    }

    // Compares the note against its state once the form is initialized; the result drives both the
    // leave prompt and the NavBar confirm dialog.
    val hasUnsavedChanges = rememberHasUnsavedChanges(bill.value, formInitialized.value, pageParams)
    PromptBlockEffect(rememberPromptBlockOwner("car-notepad"), hasUnsavedChanges, "记事本编辑中")

    Box(modifier = Modifier.fillMaxSize().customKeyboardPan().background(pageBackground)) {
        Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
            // Saving from the unsaved-changes prompt runs the same onSaveClick as the bottom
            // button.
            NavBar(
                title = pageParams.navTitle,
                showBottomBorder = false,
                navBackgroundColor = cardBackground,
                titleColor = textPrimary,
                backIconColor = textPrimary,
                onBackClick = onBack,
                rightButton = { recordsButton(pageParams, onNavigate, tipColor) },
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = { onSaveClick(pageParams, scope, overviewAuth, bill, emitted, onBack, pageType) }
            )
            // weight(1f) gives the scroll area all the height left under the nav bar; the bottom
            // bar is drawn over it from the outer Box.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .background(pageBackground),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The header is shown only when a car title was found in the page data or the bill
                // data.
                if (pageParams.carTitle.isNotBlank()) {
                    CarSystemHeader(
                        text = pageParams.carTitle,
                        closed = pageParams.closed,
                        billType = pageParams.billType,
                        firstLicenceDate = pageParams.firstLicenceDate,
                        departureDate = pageParams.departureDate,
                        carType = pageParams.carType,
                        truckType = pageParams.truckType,
                        seatCount = pageParams.seatCount,
                        price = pageParams.headerPrice
                    )
                }
                Column(
                    modifier = Modifier.fillMaxWidth().background(cardBackground),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Editable only when the page grants info edits and the overview check passes:
                    // the vehicle is not closed, no target member is set, and overview auth is
                    // true.
                    NotepadTextArea(
                        bill.value.content,
                        pageParams.canModifyInfo && notepadScreenIsOverviewAuth(pageParams, overviewAuth),
                        textPrimary,
                        textPlaceholder,
                        inputBackground,
                        dividerColor,
                        { contentChanged(bill, it) },
                        Modifier.padding(top = 10.dp)
                    )
                    // Saved URLs and unfinished uploads share one row; finished uploads are shown
                    // only after the effect above merges them into imgList. Callback indexes refer
                    // to imgList positions.
                    NotepadImagesRow(
                        bill.value.imgList,
                        imageUploads.filter { !it.success },
                        { index -> notepadScreenPreviewImage(onNavigate, bill, index) },
                        { index -> notepadScreenDeleteImage(pageParams, overviewAuth, bill, index) },
                        { notepadScreenChooseImages(imageUploads, pageParams, overviewAuth, bill, imageUploadKey) },
                        { uploadId -> notepadScreenRetryImage(imageUploadKey, uploadId) },
                        Modifier
                            .fillMaxWidth(0.96f)
                            .height(Dp(pageParams.imageRowHeight.toFloat()))
                            .padding(top = 5.dp, bottom = if (pageType.value == "新建") 10.dp else 5.dp)
                    )
                    Box(modifier = Modifier.fillMaxWidth(0.92f).height(0.5.dp).background(dividerColor))
                    // Create mode shows the parsed tip text under the divider; other modes show
                    // who recorded the note and when.
                    if (pageType.value == "新建") {
                        Text(
                            text = pageParams.createTipText,
                            modifier = Modifier.fillMaxWidth(0.92f).padding(top = 12.dp, bottom = 10.dp),
                            color = tipColor,
                            fontSize = displayService.getFontSize(11f).sp,
                            lineHeight = displayService.getFontSize(18f).sp
                        )
                    } else {
                        // Recorder name and date on one right-aligned line, ellipsized when it is
                        // too long.
                        Text(
                            text = "记录人：" + bill.value.person.name + " " + bill.value.date,
                            modifier = Modifier.fillMaxWidth(0.92f).padding(top = 10.dp, bottom = 10.dp),
                            color = textSecondary,
                            fontSize = displayService.getFontSize(12f).sp,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                // Leaves room so the end of the content can scroll above the overlaid bottom bar.
                Spacer(modifier = Modifier.height(90.dp))
            }
        }
        // Aligned to the bottom of the outer Box, so it stays fixed while the content scrolls
        // under it.
        NotepadBottomBar(
            pageType.value == "新建",
            pageParams.billId,
            isDarkMode,
            { onDeleteClick(pageParams, overviewAuth, scope, bill, emitted, onBack) },
            { onSaveClick(pageParams, scope, overviewAuth, bill, emitted, onBack, pageType) },
            Modifier.align(Alignment.BottomCenter)
        )
    }
}


/**
 * Value holder pairing an icon string and a label with background and foreground colors.
 */
internal data class NoteChip(
    val icon: String,
    val text: String,
    val bg: Color,
    val color: Color,
)

/**
 * Holds a pixel offset together with a threshold value.
 */
internal data class SwipeMetrics(
    val offsetPx: Float,
    val threshold: Float,
)

/**
 * Four string fields, each defaulting to empty.
 */
internal data class NotepadCarQuickData(
    val plate: String = "",
    val plateColor: String = "",
    val frame: String = "",
    val brand: String = "",
)

/**
 * Thin accessors over the MutableState holders; the helpers below go through them instead of
 * touching .value directly.
 */
private fun notepadScreenPageType(state: MutableState<String>): String {
    return state.value
}

private fun notepadScreenBill(state: MutableState<NotepadData>): NotepadData {
    return state.value
}

private fun notepadScreenSetBill(state: MutableState<NotepadData>, data: NotepadData) {
    state.value = data
}

private fun notepadScreenSetPageType(state: MutableState<String>, type: String) {
    state.value = type
}

private fun notepadScreenFormInitialized(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun notepadScreenSetFormInitialized(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun notepadScreenOverviewAllowed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun notepadScreenSetOverviewAllowed(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun notepadScreenResultEmitted(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun notepadScreenSetResultEmitted(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Reads an int state's value; internal rather than private, so it is visible outside this file.
 */
internal fun notepadScreenIntStateValue(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Any single condition failing makes the result false; the flag's permissive default only matters
 * when the vehicle is open and no target member is set.
 */
private fun notepadScreenIsOverviewAuth(params: NotepadPageParams, state: MutableState<Boolean>): Boolean =
    !params.closed && params.target == null && notepadScreenOverviewAllowed(state)

/**
 * Informational modal with only a confirm button; no callback is attached.
 */
private fun notepadScreenShowInfo(msg: String) {
    Uni.showModal(content = msg, showCancel = false, confirmText = "确定")
}

/**
 * Gives the same verdict as notepadScreenIsOverviewAuth; on refusal it explains only the first
 * failing reason, in this order: closed, then viewing as a target member, then an overview-only
 * book.
 */
private fun notepadScreenCheckOverviewAuth(params: NotepadPageParams, state: MutableState<Boolean>): Boolean {
    if (notepadScreenIsOverviewAuth(params, state)) return true
    when {
        params.closed -> notepadScreenShowInfo("该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。")
        params.target != null -> notepadScreenShowInfo("您正在以${params.target?.name.orEmpty().ifBlank { "目标成员" }}的身份查看车辆无法操作！")
        else -> notepadScreenShowInfo("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
    }
    return false
}

/**
 * Passes when the page allows info edits. Otherwise it shows a denial naming the note kind:
 * personal for "personal" or "my", common for every other type.
 */
private fun notepadScreenCheckModifyInfoAuth(params: NotepadPageParams): Boolean {
    if (params.canModifyInfo) return true
    val type = if (params.noteType == "personal" || params.noteType == "my") "个人便签" else "公共便签"
    notepadScreenShowInfo("您暂无权限修改${type}，请联系账本创建人开通权限")
    return false
}

/**
 * Fires one event to the callback id carrying the action, the note as a plain map and a deleted
 * flag, then marks a result as emitted. Without a callback id nothing fires and the flag stays
 * false. The data default is read from the state at call time.
 */
private fun notepadScreenEmitResult(
    params: NotepadPageParams,
    dataState: MutableState<NotepadData>,
    callbackFiredState: MutableState<Boolean>,
    action: String,
    deleted: Boolean,
    data: NotepadData = notepadScreenBill(dataState),
) {
    if (params.callbackId.isBlank()) return
    EventUtil.fire(params.callbackId, mapOf("action" to action, "notepad" to toRouteMap(data), "deleted" to deleted))
    notepadScreenSetResultEmitted(callbackFiredState, true)
}

/**
 * A bare close action is sent at most once, and only if no save or delete result was sent first.
 */
internal fun notepadScreenEmitCloseIfNeeded(params: NotepadPageParams, state: MutableState<Boolean>) {
    if (notepadScreenResultEmitted(state) || params.callbackId.isBlank()) return
    EventUtil.fire(params.callbackId, mapOf("action" to "close"))
    notepadScreenSetResultEmitted(state, true)
}

/**
 * Replaces only the image list and keeps the other note fields.
 */
private fun notepadScreenReplaceImages(dataState: MutableState<NotepadData>, imgList: List<String>) {
    notepadScreenSetBill(dataState, notepadScreenBill(dataState).copy(imgList = imgList))
}

/**
 * Without a logged-in user, bill id or book id, it falls back to create mode with a blank note and
 * marks the form ready at once. Otherwise it fetches the detail on the IO dispatcher inside scope.
 */
private fun notepadScreenLoadDetail(
    params: NotepadPageParams,
    scope: CoroutineScope,
    statusState: MutableState<String>,
    dataState: MutableState<NotepadData>,
    loadingState: MutableState<Boolean>,
    back: () -> Unit,
) {
    val userId = currentUserId()
    // Example: userId 0 with billId 5 still goes to create mode, because every one of the three
    // ids must be positive.
    if (userId <= 0L || params.billId <= 0L || params.bookId <= 0L) {
        notepadScreenSetPageType(statusState, "新建")
        notepadScreenSetBill(dataState, createDeleteResetNotepad())
        notepadScreenSetFormInitialized(loadingState, true)
        return
    }
    scope.launch {
        try {
            Uni.showLoading("加载中...")
            val res = withContext(Dispatchers.IO) { fetchNotepadDetail(userId, params) }
            Uni.hideLoading()
            // A non-200 code keeps the current mode and note; the finally block still marks the
            // form ready.
            if (responseCode(res) != 200) {
                Uni.showFailToast(asString(res["msg"], "加载失败"))
                return@launch
            }
            val raw = res["data"]
            // The data counts as a note if it is a map, parses as JSON text, or is non-blank text;
            // missing or blank data means no note exists yet, so the page switches to create mode.
            if (asMap(raw) != null || asString(raw).trim().isNotBlank()) {
                notepadScreenSetPageType(statusState, "查看")
                notepadScreenSetBill(dataState, ensurePerson(toNotepadData(raw)))
            } else {
                notepadScreenSetPageType(statusState, "新建")
                notepadScreenSetBill(dataState, createDeleteResetNotepad())
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            // The loading indicator is hidden before the rethrow, so a cancelled load does not
            // leave it showing.
            if (e is CancellationException) throw e
            logger.error("[Notepad] load detail failed", e.message.orEmpty())
            // back() runs only after the user confirms the error modal.
            Uni.showModal(content = "网络异常，请稍后再试", showCancel = false, confirmText = "确定") { back() }
        } finally {
            // Runs on success, failure and cancellation alike, so the upload merge and
            // unsaved-change tracking start even after a failed load.
            notepadScreenSetFormInitialized(loadingState, true)
        }
    }
}

/**
 * The callbackId parameter receives imageUploadKey from the screen, so enqueued uploads land in
 * the same list the screen observes. Both permission checks must pass before the picker opens.
 */
private fun notepadScreenChooseImages(
    uiStates: List<CoordinatedImageUpload>,
    params: NotepadPageParams,
    overviewAuthState: MutableState<Boolean>,
    dataState: MutableState<NotepadData>,
    callbackId: String,
) {
    Uni.hideKeyboard()
    if (!notepadScreenCheckOverviewAuth(params, overviewAuthState) || !notepadScreenCheckModifyInfoAuth(params)) return
    // At most 5 photos, counting both saved ones and uploads still in progress
    val remain = 5 - notepadScreenBill(dataState).imgList.size - uiStates.size
    // With no slot left, the user may clear every saved photo instead; uploads still in the
    // coordinator are not touched.
    if (remain <= 0) {
        Uni.showModal(content = "已经5张照片了，是否清空现有照片？", showCancel = true, cancelText = "取消", confirmText = "清空") { result ->
            if (result.confirm) notepadScreenReplaceImages(dataState, emptyList())
        }
        return
    }
    // uris.take(remain) caps the picked images even if the picker returns more than were
    // requested.
    Uni.chooseImage(count = remain) { uris ->
        if (uris.isNotEmpty()) ReliableImageUploadCoordinator.enqueue(callbackId, uris.take(remain))
    }
}

/**
 * Retries one upload by its id within the given key's list.
 */
private fun notepadScreenRetryImage(callbackId: String, uploadId: String) {
    ReliableImageUploadCoordinator.retry(callbackId, uploadId)
}

/**
 * Removes one saved image after both permission checks and a confirm dialog.
 */
private fun notepadScreenDeleteImage(
    params: NotepadPageParams,
    overviewAuthState: MutableState<Boolean>,
    dataState: MutableState<NotepadData>,
    index: Int,
) {
    Uni.hideKeyboard()
    if (!notepadScreenCheckOverviewAuth(params, overviewAuthState) || !notepadScreenCheckModifyInfoAuth(params)) return
    // An out-of-range index is ignored without any message.
    if (index < 0 || index >= notepadScreenBill(dataState).imgList.size) return
    Uni.showModal(content = "是否确定删除该照片？", showCancel = true, cancelText = "取消", confirmText = "删除") { result ->
        if (result.confirm) {
            // The list is read from state inside the confirm callback, and the item at that
            // position is removed when the user confirms.
            val next = notepadScreenBill(dataState).imgList.toMutableList().apply { removeAt(index) }
            notepadScreenReplaceImages(dataState, next)
        }
    }
}

/**
 * Opens the preview on the tapped image with the full URL list, and with deletion turned off in
 * the preview.
 */
private fun notepadScreenPreviewImage(navigate: (String, Map<String, Any>) -> Unit, dataState: MutableState<NotepadData>, index: Int) {
    Uni.hideKeyboard()
    if (index < 0 || index >= notepadScreenBill(dataState).imgList.size) return
    navigate(
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to notepadScreenBill(dataState).imgList,
            "index" to index,
            "callbackId" to "",
            "delAuth" to false,
            "showDelete" to false,
        ),
    )
}


/**
 * Deletes a saved note on the IO dispatcher. On code 200 it resets the note, reports a delete
 * result and goes back one second after the success toast. Any other code shows the server message
 * or a default.
 */
private fun requestDelete(
    params: NotepadPageParams,
    scope: CoroutineScope,
    onBack: () -> Unit,
    billState: MutableState<NotepadData>,
    emittedState: MutableState<Boolean>
) {
    val userId = currentUserId()
    // Example: bookId 0 stops here with the parameter error toast, before any request.
    if (userId <= 0 || params.billId <= 0 || params.bookId <= 0) {
        Uni.showFailToast("参数异常")
        return
    }
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            val response = withContext(Dispatchers.IO) {
                requestDeleteNotepad(userId, params)
            }
            Uni.hideLoading()
            val code = responseCode(response)
            if (code == 200) {
                // The reset note carries the current user and today's date, and is the payload of
                // the delete event.
                val resetBill = createDeleteResetNotepad()
                notepadScreenSetBill(billState, resetBill)
                notepadScreenEmitResult(params, billState, emittedState, "delete", true, resetBill)
                Uni.showSuccessToast("删除成功")
                delay(1000)
                onBack()
            } else {
                val msg = asString(response["msg"], "删除失败")
                Uni.showFailToast(msg)
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            if (e is CancellationException) throw e
            logger.error("[Notepad] delete failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * A note with no bill id skips the modify-info check and the network: confirming resets it
 * locally, reports a delete and closes after one second. Saved notes need modify permission and go
 * through requestDelete.
 */
private fun onDeleteClick(
    params: NotepadPageParams,
    authState: MutableState<Boolean>,
    scope: CoroutineScope,
    billState: MutableState<NotepadData>,
    emittedState: MutableState<Boolean>,
    onBack: () -> Unit
) {
    Uni.hideKeyboard()
    if (!notepadScreenCheckOverviewAuth(params, authState)) return
    if (params.billId > 0L && !notepadScreenCheckModifyInfoAuth(params)) return

    Uni.showModal(
        content = "确定删除吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "删除",
        success = { result ->
            if (!result.confirm) return@showModal
            if (params.billId <= 0L) {
                val resetBill = createDeleteResetNotepad()
                notepadScreenSetBill(billState, resetBill)
                notepadScreenEmitResult(params, billState, emittedState, "delete", true, resetBill)
                scope.launch {
                    delay(1000)
                    onBack()
                }
                return@showModal
            }

            requestDelete(
                params = params,
                scope = scope,
                onBack = onBack,
                billState = billState,
                emittedState = emittedState
            )
        }
    )
}

/**
 * Sets the person to the current user and writes the refreshed note to state before sending, so it
 * stays in state whether or not the request succeeds. Create mode posts to the create endpoint,
 * every other mode to the modify endpoint.
 */
private fun requestSave(
    params: NotepadPageParams,
    scope: CoroutineScope,
    billState: MutableState<NotepadData>,
    pageTypeState: MutableState<String>,
    onBack: () -> Unit,
    emittedState: MutableState<Boolean>
) {
    val userId = currentUserId()
    // Only the user and the book are required here; the bill id is not checked.
    if (userId <= 0 || params.bookId <= 0) {
        Uni.showFailToast("参数异常")
        return
    }
    val refreshedBill = refreshPersonForSave(notepadScreenBill(billState), userId)
    notepadScreenSetBill(billState, refreshedBill)
    val url = if (notepadScreenPageType(pageTypeState) == "新建") "bill/create/notepad" else "bill/modify/notepad"
    scope.launch {
        try {
            Uni.showLoading("正在保存")
            val response = withContext(Dispatchers.IO) {
                requestSaveNotepad(url, userId, params, refreshedBill)
            }
            Uni.hideLoading()
            val code = responseCode(response)
            if (code == 200) {
                // After a successful save the page is in view mode, and the reported note is the
                // one that was sent.
                notepadScreenSetPageType(pageTypeState, "查看")
                notepadScreenEmitResult(params, billState, emittedState, "save", false, refreshedBill)
                Uni.showSuccessToast("保存成功")
                delay(1000)
                onBack()
            } else {
                val msg = asString(response["msg"], "保存失败")
                Uni.showFailToast(msg)
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            if (e is CancellationException) throw e
            logger.error("[Notepad] save failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * The overview check comes first. With no bill id, the note only gets its person and date
 * completed and is handed back through the callback, and the page closes after one second.
 * Otherwise modify permission is needed and, in create mode, non-blank content.
 */
private fun onSaveClick(
    params: NotepadPageParams,
    scope: CoroutineScope,
    authState: MutableState<Boolean>,
    billState: MutableState<NotepadData>,
    emittedState: MutableState<Boolean>,
    onBack: () -> Unit,
    pageTypeState: MutableState<String>
) {
    Uni.hideKeyboard()
    if (!notepadScreenCheckOverviewAuth(params, authState)) return
    if (params.billId <= 0L) {
        val bill = ensurePerson(notepadScreenBill(billState))
        notepadScreenSetBill(billState, bill)
        notepadScreenEmitResult(params, billState, emittedState, "save", false, bill)
        scope.launch {
            delay(1000)
            onBack()
        }
        return
    }
    if (!notepadScreenCheckModifyInfoAuth(params)) return
    // Example: content made only of spaces and newlines trims to blank and stops here with a
    // toast; view-mode saves allow empty content.
    if (notepadScreenPageType(pageTypeState) == "新建" && notepadScreenBill(billState).content.trim().isBlank()) {
        Uni.showToast("请输入内容")
        return
    }

    requestSave(
        params = params,
        scope = scope,
        billState = billState,
        pageTypeState = pageTypeState,
        onBack = onBack,
        emittedState = emittedState
    )
}

/**
 * Needs a saved note; with billId 0 or less nothing happens.
 */
private fun openRecordsPage(
    params: NotepadPageParams,
    navigate: (String, Map<String, Any>) -> Unit
) {
    if (params.billId <= 0L) return
    navigate(
        "pages/book/car/notepad/records/records",
        mapOf(
            "billId" to params.billId,
            "bookId" to params.bookId
        )
    )
}

/**
 * Renders nothing for an unsaved note, which leaves the nav bar's right slot empty.
 */
@Composable
private fun recordsButton(
    params: NotepadPageParams,
    navigate: (String, Map<String, Any>) -> Unit,
    color: Color
) {
    if (params.billId <= 0L) return
    Text(
        text = "记录",
        modifier = Modifier
            .padding(end = 15.dp)
            .clickable {
                openRecordsPage(params, navigate)
            },
        color = color,
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
    )
}

// Content is limited to 500 characters.
private fun contentChanged(
    billState: MutableState<NotepadData>,
    next: String
) {
    val current = notepadScreenBill(billState)
    // Longer input, such as a 520-character paste, is cut to its first 500 characters rather than
    // rejected.
    notepadScreenSetBill(billState, current.copy(content = next.take(500)))
}

// Accent red, used for the text cursor.

@Composable
private fun NotepadTextArea(
    value: String,
    enabled: Boolean,
    primaryText: Color,
    placeholderText: Color,
    background: Color,
    borderColor: Color,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Recomputed on every value change, so the area grows as lines are added and shrinks back to
    // at least 150dp.
    val areaHeight = calculateTextAreaHeight(value).dp
    BasicTextField(
        value = value,
        // Edits are dropped while the area is disabled.
        onValueChange = { next ->
            if (enabled) {
                onValueChange(next)
            }
        },
        enabled = enabled,
        singleLine = false,
        minLines = 1,
        maxLines = Int.MAX_VALUE,
        textStyle = TextStyle(
            color = primaryText,
            fontSize = displayService.getFontSize(14F).sp,
            lineHeight = displayService.getFontSize(19F).sp
        ),
        cursorBrush = SolidColor(NotepadRed),
        modifier = modifier
            .fillMaxWidth(0.92F)
            .heightIn(min = 150.dp)
            .height(areaHeight)
            .background(background, RoundedCornerShape(3.dp))
            .padding(horizontal = 7.dp, vertical = 7.dp),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Whitespace-only content also counts as blank, so the placeholder stays visible
                // behind it.
                if (value.isBlank()) {
                    Text(
                        text = "\u8bf7\u586b\u5199\u5185\u5bb9",
                        color = placeholderText,
                        fontSize = displayService.getFontSize(14F).sp
                    )
                }
                innerTextField()
            }
        }
    )
}

/**
 * Draws saved images first, each tappable for preview with a delete badge, then pending upload
 * cells, then the upload button when a slot is free.
 */
@Composable
private fun NotepadImagesRow(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onPreviewTap: (Int) -> Unit,
    onDeleteTap: (Int) -> Unit,
    onUploadTap: () -> Unit,
    onRetryTap: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        imgList.forEachIndexed { i,  url ->
            Box(modifier = Modifier
                .padding(end = 5.dp)
                .size(50.dp),
                contentAlignment = Alignment.TopStart
            ) {
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(2.dp))
                        .clickable(onClick = { onPreviewTap(i) }),
                    contentScale = ContentScale.Crop,
                )
                // Delete badge in the top-end corner over the thumbnail; it passes the same
                // imgList index as the preview tap.
                Image(painter = painterResource(R.drawable.delete_red),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(15.dp)
                        .clickable(onClick = { onDeleteTap(i) }))
            }
        }
        pendingImages.forEachIndexed { _, upload ->
            CoordinatedImageUploadCell(
                upload = upload,
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(50.dp),
                // Retries are keyed by the upload's own id, not the value passed by the cell
                onRetry = { onRetryTap(upload.uploadId) },
            )
        }
        // The upload button is only offered while fewer than 5 images are shown in total
        if (imgList.size + pendingImages.size < 5) {
            Image(painter = painterResource(R.drawable.upload_img),
                contentDescription = null,
                modifier = Modifier
                    .size(50.dp)
                    .clickable(onClick = onUploadTap))
        }
    }
}

// 纯红

/** 底部操作栏：删除（次级）/ 保存（主）。 */
@Composable
private fun NotepadBottomBar(
    isCreateMode: Boolean,
    billId: Long,
    isDarkMode: Boolean,
    onDeleteTap: () -> Unit,
    onSaveTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bgPrimary = colorResource(id = R.color.color_FFFFFF)
    val borderSubtle = colorResource(id = R.color.color_DCDCDC)
    val textTertiary = colorResource(id = R.color.color_C4C4C4)

    // navigationBarsPadding keeps the buttons above the system navigation bar; the top line is
    // drawn behind the content instead of as a border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(bgPrimary)
            // 顶部 0.5dp 分隔线，不画四周边框
            .drawBehind {
                drawLine(
                    color = borderSubtle,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx(),
                )
            }
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!isCreateMode) {
            // 编辑态：删除（次级 0.29）+ 保存（主 0.685）
            Row(
                modifier = Modifier.fillMaxWidth(0.92f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                NotepadActionButton(
                    text = "删除",
                    background = textTertiary,
                    modifier = Modifier.weight(0.29f).height(42.dp),
                    onClick = onDeleteTap,
                )
                // The weights 0.29, 0.025 and 0.685 add up to 1, so the spacer takes 2.5% of the
                // 92%-wide row.
                Spacer(Modifier.weight(0.025f))
                NotepadActionButton(
                    text = "保存修改",
                    background = NotepadRed,
                    modifier = Modifier.weight(0.685f).height(42.dp),
                    onClick = onSaveTap,
                )
            }
        } else {
            // 创建态：单个红按钮（92% 宽度）
            NotepadActionButton(
                text = if (billId <= 0L) "确定" else "保存",
                background = NotepadRed,
                modifier = Modifier.fillMaxWidth(0.92f).height(42.dp),
                onClick = onSaveTap,
            )
        }
    }
}

/**
 * Pill-shaped button; the clip comes before background and clickable, so both the fill and the
 * touch ripple follow the pill shape.
 */
@Composable
private fun NotepadActionButton(
    text: String,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(background)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Converts the id through its string form, so a missing or non-numeric id gives 0, which the
 * request helpers treat as no logged-in user.
 */
private fun currentUserId(): Long {
    return userService.user.userId
        .toString()
        .toLongOrNull() ?: 0L
}

/**
 * Trimmed nickname; it may be blank, which refreshPersonForSave takes into account.
 */
private fun currentUserName(): String {
    return userService.user.nickname.trim()
}

/**
 * Today's date as yyyy-MM-dd, the format stored in the note's date field.
 */
private fun todayText(): String {
    return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
}

/**
 * Blank note owned by the current user and dated today; used after a delete, when the detail has
 * no data, when no user or ids are available, and for a blank notepad parameter.
 */
private fun createDeleteResetNotepad(): NotepadData {
    return NotepadData(
        id = 0L,
        content = "",
        imgList = emptyList(),
        person = NotepadPerson(name = currentUserName(), userId = currentUserId()),
        date = todayText()
    )
}

/**
 * Fills only blank fields: an existing name, a positive user id and a non-blank date are kept.
 * Example: person userId 0 takes the current user's id, while a stored name stays.
 */
private fun ensurePerson(notepadData: NotepadData): NotepadData {
    val currentUserId = currentUserId()
    val currentUserName = currentUserName()
    return notepadData.copy(
        person = notepadData.person.copy(
            name = notepadData.person.name.ifBlank { currentUserName },
            userId = if (notepadData.person.userId > 0L) notepadData.person.userId else currentUserId
        ),
        date = notepadData.date.ifBlank { todayText() }
    )
}

/**
 * The person is replaced by the current user whenever the id is positive or the name is non-blank;
 * the stored person is kept only when both are missing. The date is filled only if it is blank.
 */
private fun refreshPersonForSave(notepadData: NotepadData, currentUserId: Long): NotepadData {
    val currentUserName = currentUserName()
    val person = if (currentUserId > 0L || currentUserName.isNotBlank()) {
        NotepadPerson(name = currentUserName, userId = currentUserId)
    } else {
        notepadData.person
    }
    return notepadData.copy(
        person = person,
        date = notepadData.date.ifBlank { todayText() }
    )
}

/**
 * Plain maps for the event payload; linkedMapOf keeps the key order id, content, imgList, person,
 * date.
 */
private fun toRouteMap(notepadData: NotepadData): Map<String, Any?> {
    return linkedMapOf(
        "id" to notepadData.id,
        "content" to notepadData.content,
        "imgList" to notepadData.imgList,
        "person" to linkedMapOf(
            "name" to notepadData.person.name,
            "userId" to notepadData.person.userId
        ),
        "date" to notepadData.date
    )
}

/**
 * Same field layout as toRouteMap, serialized as JSON text with the image list as a JSON array.
 */
internal fun toJsonString(notepadData: NotepadData): String {
    return JSONObject(
        linkedMapOf<String, Any?>(
            "id" to notepadData.id,
            "content" to notepadData.content,
            "imgList" to JSONArray(notepadData.imgList),
            "person" to JSONObject(
                linkedMapOf<String, Any?>(
                    "name" to notepadData.person.name,
                    "userId" to notepadData.person.userId
                )
            ),
            "date" to notepadData.date
        )
    ).toString()
}

private fun toNotepadPageParams(params: Map<String, Any?>): NotepadPageParams {
    // The payload is taken from data, then params, then param; a value counts if it is a map or
    // JSON object text. When none does, the whole map is used.
    val pageData = asMap(params["data"])
        ?: asMap(params["params"])
        ?: asMap(params["param"])
        ?: params
    // A missing or blank type both become "common".
    val type = asString(pageData["type"], "common").ifBlank { "common" }
    // Any type other than "personal" or "my" is treated as common, which decides the title, the
    // tip text and the layout defaults below.
    val commonType = type != "personal" && type != "my"
    val book = asMap(pageData["book"])
    // A missing bill map becomes empty, so the bill lookups below simply yield their defaults.
    val bill = asMap(pageData["bill"]).orEmpty()
    // The target is built only from a non-blank name, so NotepadPageParams.target is null whenever
    // no name was given.
    val targetMap = asMap(pageData["target"])
    // Each field reads page data first, then bill data. Example: firstLicenceDate tries the page
    // key, then bill firstLicenceDate, then bill firstLicenseDate. A billId of 0 or less becomes
    // 0, bookId falls back to the book map and then bookService, and canModifyInfo is true when
    // the key is absent.
    return NotepadPageParams(
        noteType = type,
        navTitle = if (commonType) "公共便签" else "个人便签",
        createTipText = asString(
            pageData["createTipText"],
            if (commonType) {
                "注：公共便签仅供合伙人以上身份的成员可见，员工身份不可见！（如需给员工及所有人查看，可将内容填写在“车辆标价”的“账本内部备注”里）。"
            } else {
                "注：个人便签内容仅自己可见。"
            }
        ),
        carTitle = asString(pageData["title"], asString(pageData["carSystem"], asString(bill["carSystem"]))),
        carTitleVerticalPadding = asInt(pageData["carTitleVerticalPadding"], if (commonType) 2 else 5),
        billType = asString(pageData["billType"], asString(bill["billType"])),
        firstLicenceDate = asString(pageData["firstLicenceDate"], asString(bill["firstLicenceDate"], asString(bill["firstLicenseDate"]))),
        departureDate = asString(pageData["departureDate"], asString(bill["departureDate"])),
        carType = asString(pageData["carType"], asString(bill["carType"])),
        truckType = asString(pageData["truckType"], asString(bill["truckType"])),
        seatCount = asString(pageData["zuoweishu"], asString(pageData["zuowei"], asString(bill["zuoweishu"], asString(bill["zuowei"])))),
        // First non-blank price among the known price keys, page data before bill data.
        headerPrice = listOf("carPrice", "zhidaojia", "price", "externalBiddingPrice", "hallPrice")
            .firstNotNullOfOrNull { key ->
                asString(pageData[key], asString(bill[key])).takeIf { it.isNotBlank() }
            }
            .orEmpty(),
        billId = asLong(pageData["billId"], 0L).takeIf { it > 0L } ?: 0L,
        bookId = asLong(pageData["bookId"], asLong(book?.get("bookId"), bookService.bookId)),
        imageRowHeight = asInt(pageData["imageRowHeight"], if (commonType) 67 else 65),
        canModifyInfo = pageData["canModifyInfo"]?.let { asBoolean(it) } ?: true,
        target = asString(targetMap?.get("name"), "").takeIf { it.isNotBlank() }?.let(::NotepadTargetInfo),
        closed = asBoolean(pageData["closed"], asBoolean(bill["closed"])),
        callbackId = asString(pageData["callbackId"], asString(pageData["event"])),
        notepad = toNotepadData(pageData["notepad"])
    )
}

/**
 * A map, or text that parses as a JSON object, is read field by field. Other non-blank values
 * become content-only notes; for example "hello" gives content "hello" with no person or date.
 * Null or blank gives a reset note for the current user.
 */
private fun toNotepadData(value: Any?): NotepadData {
    val notepad = asMap(value)
        ?: return if (asString(value).isBlank()) createDeleteResetNotepad() else NotepadData(content = asString(value))
    val person = asMap(notepad["person"])
    return NotepadData(
        id = asLong(notepad["id"]),
        content = asString(notepad["content"]),
        imgList = asStringList(notepad["imgList"]),
        person = NotepadPerson(
            name = asString(person?.get("name")),
            userId = asLong(person?.get("userId"))
        ),
        date = asString(notepad["date"])
    )
}

/**
 * Reads code, falling back to status; the result is 0 when neither is a number or numeric text,
 * and callers then treat the response as failed.
 */
private fun responseCode(responseMap: Map<String, Any?>): Int {
    return asInt(responseMap["code"], asInt(responseMap["status"]))
}

/**
 * Non-map input gives null. A Map is cast unchecked, a JSONObject is converted recursively, text
 * is parsed as a JSON object, and text that fails to parse gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (value as Map<String, Any?>)
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Entries are trimmed and blank ones dropped. Example: "[\"a.jpg\", \"\"]" gives [a.jpg], "  b.jpg
 * " gives [b.jpg], and malformed JSON-array text gives an empty list.
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { asString(it).trim().takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                asString(value.opt(index)).trim().takeIf(String::isNotBlank)?.let(::add)
            }
        }
        is String -> {
            val text = value.trim()
            if (text.startsWith("[")) {
                runCatching { asStringList(JSONArray(text)) }.getOrDefault(emptyList())
            } else {
                listOf(text).filter { it.isNotBlank() }
            }
        }
        else -> emptyList()
    }
}

/**
 * Only strings, numbers and booleans produce text; lists, maps and JSON null fall back to the
 * default, they are not turned into text with toString.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3, while the text "3.9" fails toLongOrNull and gives the
 * default. Booleans map to 1 or 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong but for Int; a Long outside the Int range is narrowed by toInt.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers are true unless they convert to 0, so 2 gives true; text other than 1/0, true/false and
 * yes/no, in any case and with whitespace trimmed, gives the default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * Converts nested objects and arrays as well, so the as* helpers only ever see maps, lists and
 * plain values.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        val iterator = keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            put(key, normalizeJsonValue(opt(key)))
        }
    }
}

/**
 * JSONObject.NULL becomes a real null, so the as* helpers treat JSON null like a missing key.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                add(normalizeJsonValue(value.opt(index)))
            }
        }
        else -> value
    }
}

// Estimates the text area height: CJK characters count as full width, all others as half width.
private fun calculateTextAreaHeight(value: String): Int {
    val lineHeight = 28
    val lineSpace = 5
    val paddingHeight = 50
    val charsPerLine = 22
    // Each newline-separated line counts as at least one display line, even when it is empty.
    val lineCount = value.split('\n').sumOf { line ->
        val effectiveLength = line.sumOf { char ->
            if (char in '\u4E00'..'\u9FA5') 1.0 else 0.5
        }
        // Example: 30 CJK characters give 30/22, rounded up to 2 lines; 10 ASCII characters give 5
        // units, so 1 line.
        if (effectiveLength == 0.0) 1 else kotlin.math.ceil(effectiveLength / charsPerLine).toInt()
    }
    // Integer division halves the total: 2 lines give (56 + 5 + 50) / 2 = 55, so the minimum of
    // 150 applies; 7 lines give 138, and 8 lines are the first to exceed it, with 154.
    return max((lineCount * lineHeight + (lineCount - 1) * lineSpace + paddingHeight) / 2, 150)
}
