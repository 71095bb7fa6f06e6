/*
 * Renders an editable settings form for one bookset and saves it to the server, along with the
 * conversion helpers the form depends on. SettingPage keeps the edited Bookset in one MutableState
 * that every row reads and every update helper rewrites. Beside it sits a map copy of the baseline
 * values, so the page can tell whether anything changed. Saving runs onSave, then a confirmation
 * modal, then submitSave, which posts the bookset and on success syncs it locally, fires a reload
 * event and leaves. Before opening the password or subject page, the page stashes its state under
 * a key built from user id and bookset id, and takes it back on return. The lower half converts
 * Bookset between objects, loose maps and JSON text, using a small hand-written JSON reader and
 * writer next to org.json-based helpers.
 */
package cn.valrorio.finance.pages.bookset.manage.setting.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.size
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

private const val ROUTE_PASSWORD = "pages/bookset/manage/setting/password/password"
private const val ROUTE_SUBJECT = "pages/bookset/manage/setting/subject/subject"
private const val ROW_HEIGHT_DP = 52

@Composable
fun SettingPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BooksetManageSettingPage") }
    val scope = rememberCoroutineScope()
    // The key ties stashed page state to the runtime user and the bookset. The id comes from the
    // bookset in params, and only when that id is 0 or less (for example, no bookset argument)
    // from booksetManagerService.currentBsId. With user 7 and bookset 12 the key is
    // bookset-setting|7|12. The state remembered with this key below is recreated whenever it
    // changes.
    val returnStateKey = remember(params) {
        val bsIdParam = parseBooksetFromParams(params).bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
        "bookset-setting|${userService.runtimeUserId}|$bsIdParam"
    }
    val restoredSnapshot = remember(returnStateKey) {
        // A snapshot stored under this key, if any, is taken back here, and null means a fresh
        // visit. If the key holds a value of another type, the cast throws ClassCastException.
        PageReturnStateStore.take(returnStateKey) as SettingReturnSnapshot?
    }
    // Scroll position comes from the snapshot, so returning from a sub-page lands on the same
    // rows; a fresh visit starts at 0.
    val scrollState = rememberScrollState(restoredSnapshot?.scrollPosition ?: 0)
    val controller = remember { LabelPickerController() }
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // The edited bookset starts from the restored one or from an empty Bookset. It passes through
    // snapshot and normalized, so it shares no lists or nested objects with the snapshot and has
    // encLevel and encoder filled before any row reads them.
    val booksetMutableState = remember(returnStateKey) { mutableStateOf(restoredSnapshot?.bookset?.snapshot()?.normalized() ?: Bookset().normalized()) }
    // Not keyed, so it keeps its value across a change of returnStateKey. Both onSave and
    // submitSave return early while it is true, and submitSave clears it in finally.
    val saving = remember { mutableStateOf(false) }
    // Comes from the snapshot or starts false, and is handed to loadBookset; canSave stays false
    // while it is false.
    val isInitialized = remember(returnStateKey) { mutableStateOf(restoredSnapshot?.isInitialized ?: false) }
    // Baseline map used to detect unsaved edits. submitSave replaces it with the saved values, and
    // while it is null canSave stays false.
    val initialBooksetSnapshot = remember(returnStateKey) { mutableStateOf(restoredSnapshot?.initialBooksetSnapshot) }

    // Runs again whenever params change. Loading is skipped when a restored snapshot is already
    // initialized, so returning from a sub-page keeps the unsaved edits. The sticky result events
    // are consumed only after that step, so a new password or subject result lands on top of the
    // loaded or restored bookset and is not overwritten by it.
    LaunchedEffect(params) {
        if (restoredSnapshot == null || restoredSnapshot.isInitialized.not()) {
            loadBookset(booksetMutableState, initialBooksetSnapshot, isInitialized, params)
        }
        EventUtil.consumeSticky("bookset.uptPwd")?.let { result ->
            applyPasswordResult(booksetMutableState, result)
        }
        EventUtil.consumeSticky("bookset.uptSub")?.let { result ->
            applySubjectResult(booksetMutableState, result)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            EventUtil.off("bookset.uptPwd")
            EventUtil.off("bookset.uptSub")
        }
    }

    // Unsaved edits exist only when the page is initialized, a baseline exists and the current map
    // differs from it. Map equality compares nested maps and lists by content. Changing the name
    // from A to AB makes this true, and typing back to A makes it false again. It drives NavBar's
    // unsaved-changes confirmation.
    val canSave = isInitialized.value && initialBooksetSnapshot.value != null && initialBooksetSnapshot.value != booksetMutableState.value.toMapValue()

    // LabelPicker is the last child of this Box, so it draws above the form column when the date
    // picker opens.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The back action goes through exitPage with the key. NavBar receives canSave as
            // confirmUnsavedChanges and onSave as its save action, which runs the same validation
            // and confirmation as the footer button.
            NavBar(
                title = "基础设置",
                onBackClick = { exitPage(returnStateKey, onBack) },
                rightButton = { SettingNavBarAction(booksetMutableState, scope, initialBooksetSnapshot, returnStateKey, onBack, logger, saving) },
                confirmUnsavedChanges = canSave,
                onSaveUnsavedChanges = { onSave(saving, booksetMutableState, scope, returnStateKey, onBack, logger, initialBooksetSnapshot) },
            )
            // weight(1f) gives the scrolling form all the height left between NavBar and
            // SaveFooter, so the footer stays fixed at the bottom while rows scroll.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
                    .verticalScroll(scrollState)
            ) {
                // Each input row writes through its own update helper. SettingInputRow enforces
                // maxLength by truncating: a 35-character paste into this 30-limit field keeps the
                // first 30.
                SettingInputRow(
                    title = "企业名称",
                    value = booksetMutableState.value.name,
                    placeholder = "填写企业全称",
                    maxLength = 30,
                    onValueChange = { updateName(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "统一社会信用代码",
                    value = booksetMutableState.value.corp.code,
                    placeholder = "填写信用代码",
                    maxLength = 50,
                    onValueChange = { updateCorpCode(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "企业简称",
                    value = booksetMutableState.value.sname,
                    placeholder = "填写企业简称",
                    maxLength = 50,
                    onValueChange = { updateSname(booksetMutableState, it) },
                )
                // Read-only: rule 0 shows the first label, and every other rule value shows the
                // second.
                ReadonlySettingRow("会计准则", if (booksetMutableState.value.rule == 0) "小企业会计准则" else "企业会计准则")
                // The stored date text has the form year-MM. toPeriodText turns a blank or
                // malformed value into an empty string, which DateSettingRow shows as its prompt.
                DateSettingRow("账套启用时间", booksetMutableState.value.date.toPeriodText(), onClick = { openDatePicker(controller, booksetMutableState) })
                // type 0 marks the left option and 1 the right; any other value marks neither. A
                // tap anywhere in the row calls toggleTaxType.
                OptionSettingRow("增值税种类", "小规模纳稅人", "一般纳税人", booksetMutableState.value.type == 0, booksetMutableState.value.type == 1, onClick = { toggleTaxType(booksetMutableState) })
                // isAppr false selects the left option and true the right; tapping the row flips
                // it.
                OptionSettingRow("凭证审核", "不审核", "审核", !booksetMutableState.value.isAppr, booksetMutableState.value.isAppr, onClick = { toggleAppr(booksetMutableState) })
                SettingInputRow(
                    title = "纳稅人识别号",
                    value = booksetMutableState.value.account.taxNum,
                    placeholder = "填写纳稅号",
                    maxLength = 50,
                    topMargin = 5.dp,
                    onValueChange = { updateTaxNum(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "电子稅局密码",
                    value = booksetMutableState.value.account.taxPwd,
                    placeholder = "填写密码",
                    maxLength = 50,
                    onValueChange = { updateTaxPwd(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "报税地区",
                    value = booksetMutableState.value.account.address,
                    placeholder = "填写地区",
                    maxLength = 50,
                    onValueChange = { updateAccountAddress(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "个税办稅人员姓名",
                    value = booksetMutableState.value.account.name,
                    placeholder = "填写姓名",
                    maxLength = 50,
                    onValueChange = { updateAccountName(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "个稅办稅人员手机号",
                    value = booksetMutableState.value.account.phone,
                    placeholder = "填写手机号",
                    maxLength = 50,
                    keyboardType = KeyboardType.Phone,
                    onValueChange = { updateAccountPhone(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "个稅系统密码",
                    value = booksetMutableState.value.account.pwd,
                    placeholder = "填写密码",
                    maxLength = 50,
                    onValueChange = { updateAccountPwd(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "企业法人",
                    value = booksetMutableState.value.corp.legalPerson,
                    placeholder = "填写姓名",
                    maxLength = 50,
                    topMargin = 5.dp,
                    onValueChange = { updateLegalPerson(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "法人手机号",
                    value = booksetMutableState.value.corp.legalPhone,
                    placeholder = "填写手机号",
                    maxLength = 50,
                    keyboardType = KeyboardType.Phone,
                    onValueChange = { updateLegalPhone(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "对接联系人",
                    value = booksetMutableState.value.corp.person,
                    placeholder = "填写姓名",
                    maxLength = 50,
                    onValueChange = { updateCorpPerson(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "对接人手机号",
                    value = booksetMutableState.value.corp.phone,
                    placeholder = "填写手机号",
                    maxLength = 50,
                    keyboardType = KeyboardType.Phone,
                    onValueChange = { updateCorpPhone(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "接收文件快递地址",
                    value = booksetMutableState.value.corp.address,
                    placeholder = "填写快递地址",
                    maxLength = 255,
                    onValueChange = { updateCorpAddress(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "接收文件邮箱",
                    value = booksetMutableState.value.corp.email,
                    placeholder = "填写电子邮箱",
                    maxLength = 50,
                    keyboardType = KeyboardType.Email,
                    onValueChange = { updateCorpEmail(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "自定义企业编号",
                    value = booksetMutableState.value.corp.number,
                    placeholder = "填写企业编号",
                    maxLength = 50,
                    onValueChange = { updateCorpNumber(booksetMutableState, it) },
                )
                // The row only reports whether a password is set. A pwd that is blank after
                // trimming shows the second label, so a value of only spaces counts as not set.
                // The page state is stashed before navigating so edits survive the round trip.
                LinkSettingRow("设置此账套独立密码", if (booksetMutableState.value.pwd.trim().isNotEmpty()) "已设置" else "账套独立密码", topMargin = 5.dp, onClick = { openPassword(onNavigate, returnStateKey, scrollState, booksetMutableState, initialBooksetSnapshot, isInitialized) })
                // Shows encLevel followed by a level suffix; after normalization an unset level
                // reads 4.
                LinkSettingRow("科目参数设置", "${booksetMutableState.value.encLevel}级", topMargin = 5.dp, onClick = { openSubject(onNavigate, returnStateKey, scrollState, booksetMutableState, initialBooksetSnapshot, isInitialized) })
                // Leaves 150dp of blank space after the last row so it can be scrolled well above
                // the footer.
                Spacer(modifier = Modifier.height(150.dp))
            }
            // The footer saves through the same onSave path as the NavBar action.
            SaveFooter(safeAreaBottom, saving.value, onSave = { onSave(saving, booksetMutableState, scope, returnStateKey, onBack, logger, initialBooksetSnapshot) })
        }
        LabelPicker(controller = controller)
    }
}

/**
 * Posts the edited bookset to finance/bookset/upt and, on success, brings local state in line
 * before leaving. Only onSave calls it, after confirmation. It checks isSaving again because time
 * passes between onSave's check and the user's confirmation.
 */
private fun submitSave(
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    bookset: MutableState<Bookset>,
    returnStateKey: String,
    onBack: () -> Unit,
    logger: cn.valrorio.core.utils.Logger,
    initialBooksetSnapshot: MutableState<Map<String, Any?>?>
) {
    if (isSaving.value) return
    // Set before any work, so a second tap while the request runs is ignored; finally clears it on
    // every outcome.
    isSaving.value = true
    // Submits a normalized copy. The request and the value later put back into state share nothing
    // with the live edit state, and they carry encLevel above 0 and a non-empty encoder.
    val next = bookset.value.snapshot().normalized()
    // A runtime user id of 0 or less falls back to the uid stored on the bookset.
    val runtimeUid = userService.runtimeUserId.takeIf { it > 0 } ?: next.uid
    // Scalar fields are sent as they are, and bookId is sent as 0. Lists and nested objects go as
    // JSON text through the org.json-based toJsonString extension: encoder 4, 2, 2, 2 becomes
    // [4,2,2,2], and account becomes a JSON object string.
    val request = mapOf(
        "uid" to runtimeUid,
        "bsId" to next.bsId,
        "name" to next.name,
        "sname" to next.sname,
        "date" to next.date,
        "rule" to next.rule,
        "type" to next.type,
        "isAppr" to next.isAppr,
        "useCar" to next.useCar,
        "bookId" to 0,
        "bookIds" to next.bookIds.toJsonString(),
        "pwd" to next.pwd,
        "encLevel" to next.encLevel,
        "encoder" to next.encoder.toJsonString(),
        "account" to next.account.toMapValue().toJsonString(),
        "corp" to next.corp.toMapValue().toJsonString()
    )
    // The loading overlay is shown before launching and hidden in finally. Every path removes it,
    // including a non-200 early return, an exception and cancellation.
    Uni.showLoading()
    scope.launch {
        try {
            val response = httpManager.post<Map<String, Any?>>("finance/bookset/upt", request)
            // responseCode reads code, falling back to status. A response with neither reads as 0
            // and counts as a failure, showing the server msg or the fallback text.
            if (response.responseCode() != 200) {
                Uni.showToast(response.responseMsg("保存失败"))
                return@launch
            }

            // On success, syncLocalBookset gets the saved values, the edit state takes them, and
            // bookset.reload is fired with the current time as its token.
            syncLocalBookset(next)
            bookset.value = next
            EventUtil.fire("bookset.reload", mapOf("token" to System.currentTimeMillis()))
            Uni.showToast("保存成功")
            // The one-second wait comes before the baseline update and onBack. If scope, which
            // rememberCoroutineScope ties to this page's composition, is cancelled during it,
            // neither of them runs.
            delay(1000)
            // Moving the baseline to the saved values makes canSave false before onBack, so NavBar
            // has no unsaved changes to confirm on the way out.
            initialBooksetSnapshot.value = next.toMapValue()
            PageReturnStateStore.remove(returnStateKey)
            onBack()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[BooksetSetting] save error", e.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
            isSaving.value = false
        }
    }
}

/**
 * Validates and asks for confirmation before saving. Nothing is sent unless name and date are
 * non-blank after trimming and the user confirms. A call while isSaving is true returns at once.
 */
private fun onSave(
    isSaving: MutableState<Boolean>,
    bookset: MutableState<Bookset>,
    scope: CoroutineScope,
    returnStateKey: String,
    onBack: () -> Unit,
    logger: cn.valrorio.core.utils.Logger,
    initialBooksetSnapshot: MutableState<Map<String, Any?>?>
) {
    if (isSaving.value) return
    if (bookset.value.name.trim().isEmpty()) {
        Uni.showToast("请填写企业名称")
        return
    }
    if (bookset.value.date.trim().isEmpty()) {
        Uni.showToast("请选择账套启用时间")
        return
    }

    // Only a confirm result proceeds to submitSave; cancelling leaves the edits in place.
    Uni.showModal(
        title = "提示",
        content = "确定保存吗?",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消"
    ) { result ->
        if (result.confirm) {
            submitSave(scope, isSaving, bookset, returnStateKey, onBack, logger, initialBooksetSnapshot)
        }
    }
}

/**
 * Opens the year and period picker preselected on the current date, and writes the choice back as
 * year-MM.
 */
private fun openDatePicker(
    controller: LabelPickerController,
    bookset: MutableState<Bookset>
) {
    Uni.hideKeyboard()
    val options = buildDateOptions()
    val selectedDate = bookset.value.date
    val defaultIndexes = findDateIndexes(options, selectedDate)
    controller.open(LabelPickerOptions(options, defaultIndexes, onConfirm = { result: PickerResult ->
        val year = result.value.getOrNull(0).orEmpty()
        val month = result.value.getOrNull(1).orEmpty()
        if (!year.isBlank() && !month.isBlank()) {
            // Writes only when both year and period were picked. The period is padded to two
            // digits, so year Y with period 3 becomes Y-03, the form toPeriodText and
            // findDateIndexes read back.
            bookset.update {
                date = "$year-${month.padStart(2, '0')}"
            }
        }
    }))
}

/**
 * Stashes the page state under returnStateKey through saveReturnState, then navigates to the
 * password page with the current bookset as a map. On return, SettingPage applies any
 * bookset.uptPwd sticky event.
 */
private fun openPassword(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    bookset: MutableState<Bookset>,
    initialBooksetSnapshot: MutableState<Map<String, Any?>?>,
    isSaving: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    saveReturnState(returnStateKey, scrollState, bookset, initialBooksetSnapshot, isSaving)
    onNavigate("pages/bookset/manage/setting/password/password", mapOf("bookset" to bookset.value.toMapValue()))
}

/**
 * Same stash-then-navigate sequence as openPassword, for the subject page; SettingPage picks up
 * the bookset.uptSub sticky event.
 */
private fun openSubject(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    bookset: MutableState<Bookset>,
    initialBooksetSnapshot: MutableState<Map<String, Any?>?>,
    isSaving: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    saveReturnState(returnStateKey, scrollState, bookset, initialBooksetSnapshot, isSaving)
    onNavigate("pages/bookset/manage/setting/subject/subject", mapOf("bookset" to bookset.value.toMapValue()))
}

// Listens for the results of the password and subject pages until the effect is disposed.
private fun subscribeResultEvents(
    bookset: MutableState<Bookset>,
    disposableEffect: DisposableEffectScope
): DisposableEffectResult {
    val passwordSub = EventUtil.on("bookset.uptPwd") { value ->
        applyPasswordResult(bookset, value)
    }
    val subjectSub = EventUtil.on("bookset.uptSub") { value ->
        applySubjectResult(bookset, value)
    }
    return disposableEffect.onDispose {
        EventUtil.off(passwordSub)
        EventUtil.off(subjectSub)
    }
}

// Save button shown in the navigation bar; disabled while a save is running.
@Composable
private fun SettingNavBarAction(
    bookset: MutableState<Bookset>,
    scope: CoroutineScope,
    initialBooksetSnapshot: MutableState<Map<String, Any?>?>,
    returnStateKey: String,
    onBack: () -> Unit,
    logger: cn.valrorio.core.utils.Logger,
    isSaving: MutableState<Boolean>
) {
    // The click lambda is remembered, so NavSaveButton gets the same instance across
    // recompositions while these inputs stay the same. isSaving is not a key, but it is a state
    // object read each time the lambda runs.
    val onSave = remember(bookset, scope, initialBooksetSnapshot, returnStateKey, onBack, logger) {
        {
            onSave(
                isSaving,
                bookset,
                scope,
                returnStateKey,
                onBack,
                logger,
                initialBooksetSnapshot
            )
        }
    }
    return NavSaveButton(!isSaving.value, onSave)
}

/** 更新账套的 sname 字段。 */
private fun updateSname(state: MutableState<Bookset>, v: String) {
    state.update { sname = v }
}

/** 在 0 和 1 之间切换账套类型。 */
private fun toggleTaxType(state: MutableState<Bookset>) {
    // Any type other than 0, such as 1 or 2, becomes 0, and 0 becomes 1.
    state.update { type = if (type == 0) 1 else 0 }
}

/** 切换 isAppr 标记。 */
private fun toggleAppr(state: MutableState<Bookset>) {
    state.update { isAppr = !isAppr }
}

/** 地址变更。 */
private fun updateCorpAddress(state: MutableState<Bookset>, v: String) {
    // Like the account and corp setters below, this builds a copy of the nested object with one
    // field changed and hands it to update, leaving the previous corp object untouched.
    state.update { corp = corp.copy(address = v) }
}

/** 电话变更。 */
private fun updateCorpPhone(state: MutableState<Bookset>, v: String) {
    state.update { corp = corp.copy(phone = v) }
}

/**
 * One-line setters for the remaining fields, each passing a single-field change to update; account
 * and corp fields are changed by copying the nested object.
 */
private fun updateName(state: MutableState<Bookset>, v: String) = state.update { name = v }
private fun updateTaxNum(state: MutableState<Bookset>, v: String) = state.update { account = account.copy(taxNum = v) }
private fun updateTaxPwd(state: MutableState<Bookset>, v: String) = state.update { account = account.copy(taxPwd = v) }
private fun updateAccountAddress(state: MutableState<Bookset>, v: String) = state.update { account = account.copy(address = v) }
private fun updateAccountName(state: MutableState<Bookset>, v: String) = state.update { account = account.copy(name = v) }
private fun updateAccountPhone(state: MutableState<Bookset>, v: String) = state.update { account = account.copy(phone = v) }
private fun updateAccountPwd(state: MutableState<Bookset>, v: String) = state.update { account = account.copy(pwd = v) }
private fun updateCorpCode(state: MutableState<Bookset>, v: String) = state.update { corp = corp.copy(code = v) }
private fun updateLegalPerson(state: MutableState<Bookset>, v: String) = state.update { corp = corp.copy(legalPerson = v) }
private fun updateLegalPhone(state: MutableState<Bookset>, v: String) = state.update { corp = corp.copy(legalPhone = v) }
private fun updateCorpPerson(state: MutableState<Bookset>, v: String) = state.update { corp = corp.copy(person = v) }
private fun updateCorpEmail(state: MutableState<Bookset>, v: String) = state.update { corp = corp.copy(email = v) }
private fun updateCorpNumber(state: MutableState<Bookset>, v: String) = state.update { corp = corp.copy(number = v) }

/**
 * indication is null, so the background colour driven by the pressed state from interactionSource
 * is the only press feedback. When enabled is false, clicks are ignored.
 */
@Composable
/** 顶部栏保存按钮，按下时显示高亮背景。 */
private fun NavSaveButton(enabled: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Text(
        "保存",
        modifier = Modifier.height(44.dp)
            .background(if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ).padding(horizontal = 15.dp, vertical = 12.dp),
        color = colorResource(R.color.color_333333),
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Single-line input row: a bold title on the left and a right-aligned field taking the remaining
 * width, with the placeholder shown while empty.
 */
@Composable
private fun SettingInputRow(
    title: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    topMargin: Dp = 0.dp,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit
) {
    // padding(top) comes before background, so the top margin stays unpainted and shows the page's
    // grey as a gap. The divider spans the full 52dp row width because it is applied before the
    // start padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topMargin)
            .height(52.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .settingDivider(colorResource(id = R.color.color_F0F0F0))
            .padding(start = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingTitle(title)
        BasicTextField(
            value = value,
            onValueChange = { newValue ->
                // Input longer than maxLength is cut off
                onValueChange(newValue.take(maxLength))
            },
            modifier = Modifier
                .weight(1f)
                .height(52.dp)
                .padding(start = 15.dp,end = 15.dp),
            readOnly = false,
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(14F).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder sits in the same end-aligned box under the real field and
                    // shows only while value is empty, so it disappears as soon as a character is
                    // typed.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colorResource(id = R.color.color_C4C4C4),
                            fontSize = displayService.getFontSize(14F).sp,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    innerTextField()
                }
            },
            cursorBrush = SolidColor(colorResource(id = R.color.color_C40000))
        )
    }
}

/**
 * Non-interactive row with a title and a one-line value that is ellipsized when too long.
 */
@Composable
private fun ReadonlySettingRow(title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .settingDivider(colorResource(R.color.color_F0F0F0))
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingTitle(title)

        Text(
            text = value,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun DateSettingRow(title: String, value: String, onClick: () -> Unit) {
    PressableRow(
        topMargin = 0.dp,
        onClick = onClick
    ) {
        SettingTitle(title)
        Row(
            modifier = Modifier.padding(end = 12.5f.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank value, which toPeriodText returns for malformed dates, shows a prompt in
            // grey instead of the period text.
            Text(
                text = value.ifBlank { "请选择" },
                modifier = Modifier.padding(end = 7.5f.dp),
                color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon("\uEAB5", 14f, colorResource(R.color.color_000000))
        }
    }
}

/**
 * Two-option row whose whole surface is one click target. The options drawn by ToggleOption are
 * not clickable on their own, so a tap anywhere calls onClick, which the callers use to flip
 * between the two values.
 */
@Composable
private fun OptionSettingRow(
    title: String,
    leftText: String,
    rightText: String,
    leftSelected: Boolean,
    rightSelected: Boolean,
    onClick: () -> Unit
) {
    PressableRow(
        topMargin = 0.dp,
        onClick = onClick
    ) {
        SettingTitle(title)
        Row(
            modifier = Modifier.padding(end = 12.5f.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ToggleOption(leftText, leftSelected)
            Spacer(modifier = Modifier.size(25.dp))
            ToggleOption(rightText, rightSelected)
        }
    }
}

/**
 * Shows the check image when selected and the plain background image otherwise, followed by the
 * one-line label.
 */
@Composable
private fun ToggleOption(
    text: String,
    selected: Boolean
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon
        Image(
            painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier.size(17.5.dp)
        )

        // Display text 显示文字
        Text(
            text = text,
            modifier = Modifier.padding(start = 7.5.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * @param title String
 * @param value String
 * @param topMargin Dp
 * @param onClick Function0<Unit>
 */
@Composable
private fun LinkSettingRow(
    title: String,
    value: String,
    topMargin: Dp,
    onClick: () -> Unit,
) {

    PressableRow(
        topMargin = topMargin,
        minimumPressDurationMillis = 0,
        onClick = onClick
    ){

        // Title 标题
        SettingTitle(
            title,
        )

        // Value 值
        Row (
            modifier = Modifier.padding(end = 12.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Text 文字
            Text(
                text = value,
                modifier = Modifier.padding(end = 7.5.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                maxLines = 1
            )

            // Trailing icon 图标
            Icon(
                symbol = "\ueac3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_000000)
            )
        }

    }
}

// 可复用的容器，统一高度、间距、背景、分割线等
@Composable
private fun PressableRow(
    topMargin: Dp,   //上边距
    minimumPressDurationMillis: Long = 0,  //最低按住时长毫秒数 按下后增加效果 单位是毫秒
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    // Shared 52dp white row. The click modifier sits after background and before the divider and
    // start padding, so everything below the top margin is clickable and the divider spans the
    // full width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topMargin)
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .pressEffectClickable(
                PressPosition.FullRow,
                minimumPressDurationMillis = minimumPressDurationMillis,
                onClick = onClick
            )
            .settingDivider(color = colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp),  // 左边距

        horizontalArrangement = Arrangement.SpaceBetween, //两端对齐
        verticalAlignment = Alignment.CenterVertically //垂直居中
    ) {
        content()
    }
}

/**
 * softWrap false with maxLines 1 keeps each title on one line, ellipsizing long ones.
 */
@Composable
private fun SettingTitle(text: String) {
    Text(
        text = text,
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(14f).sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
}

@Composable
private fun SaveFooter(
    safeAreaBottom: Dp,
    isSaving: Boolean,
    onSave: () -> Unit
) {
    // Height is 54dp plus the bottom safe area, or 54dp plus 20dp when there is none; bottom
    // padding is the safe area or 10dp. With a 34dp safe area the footer is 88dp high with 6dp and
    // 34dp padding, leaving 48dp around the 42dp button. Without one it is 74dp high, leaving
    // 58dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .settingDivider(color = colorResource(R.color.color_F0F0F0), top = true)
            .padding(
                top = 6.dp,
                bottom = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SaveButton(enabled = !isSaving, onSave = onSave)
    }
}

// Draws a thin divider line along the top or bottom edge.
private fun Modifier.settingDivider(color: Color, top: Boolean = false): Modifier {
    return drawBehind {
        // 0.5dp in pixels. The line's centre is inset by half the stroke so the whole stroke stays
        // inside the bounds: at density 3 the stroke is 1.5px, and a bottom line is centred 0.75px
        // above the bottom edge.
        val strokeWidth = 0.5.dp.toPx()
        val y = if (top) strokeWidth / 2f else size.height - strokeWidth / 2f
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth
        )
    }
}

@Composable
private fun SaveButton(
    enabled: Boolean,
    onSave: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Disabled wins over pressed, so pressing during a save does not change the colour.
    val backgroundColor = when {
        !enabled -> colorResource(R.color.color_A9A9A9)
        isPressed -> colorResource(R.color.color_pressed)
        else -> colorResource(R.color.color_C40000)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onSave
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "保存",
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(18f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Process-wide holder for one set of route arguments. setSettingRouteArguments replaces it and
 * getSettingRouteArguments reads the latest value, which is null until set.
 */
private val settingRouteArgumentsStore = MutableStateFlow<Map<String, Any?>?>(null)

internal fun setSettingRouteArguments(params: Map<String, Any?>?) {
    settingRouteArgumentsStore.value = params
}

internal fun getSettingRouteArguments(): Map<String, Any?>? {
    return settingRouteArgumentsStore.value
}

/**
 * Reads the current bookset for the runtime user from the local database. Returns null when either
 * id is 0 or less or when no stored row matches both ids.
 */
internal suspend fun loadCurrentBooksetFromLocalDb(): Bookset? {
    val userId = getUserService().getRuntimeUserId()
    val bsId = getBooksetManagerService().getCurrentBsId()
    if (userId <= 0L || bsId <= 0L) return null

    // Scans all stored entities and takes the first whose userId and bsId both match.
    val entity = dbManager.listBooksetEntities().firstOrNull {
        it.userId == userId && it.bsId == bsId
    } ?: return null

    // jsonData is parsed by the hand-written reader through asMap. If toBookset rejects the result
    // for lacking a positive bsId, the row's own columns build a reduced Bookset with only uid,
    // bsId, name, members, role and date set.
    val fromJson = asMap(entity.jsonData)?.let { toBookset(it) }
    return if (fromJson != null && fromJson.bsId > 0L) {
        fromJson
    } else {
        Bookset(
            uid = entity.uid,
            bsId = entity.bsId,
            name = entity.name,
            members = entity.members,
            role = entity.role,
            date = entity.date
        )
    }
}

/**
 * Accepts either a nested param entry (a map or JSON text) or the params themselves. It then reads
 * a bookset entry or, failing that, treats the whole argument map as the bookset. For example,
 * params {param: {bookset: {bsId: 9}}} and {bsId: 9} both give bsId 9.
 */
internal fun parseBooksetFromParams(params: Map<String, Any?>): Bookset {
    val arguments = asMap(params["param"]) ?: params
    return asBookset(arguments["bookset"] ?: arguments)
}

/**
 * A Bookset instance is copied with snapshot, so later edits do not reach the caller's object. A
 * map or JSON text goes through toBookset; anything unusable, including a map without a positive
 * bsId, gives an empty Bookset().
 */
private fun asBookset(value: Any?): Bookset {
    if (value is Bookset) {
        return snapshot(value)
    }
    val map = asMap(value) ?: return Bookset()
    return toBookset(map) ?: Bookset()
}

/**
 * Extension forms of the private helpers below. JvmName is needed because an extension on Bookset
 * and a top-level function taking a Bookset compile to the same JVM signature.
 */
@JvmName("normalizedExt") internal fun Bookset.normalized(): Bookset = normalized(this)
@JvmName("snapshotExt") internal fun Bookset.snapshot(): Bookset = snapshot(this)

/**
 * Works on a snapshot, so source is left unchanged. An encLevel of 0 or less becomes 4, and an
 * empty encoder becomes 4, 2, 2, 2; other values are kept.
 */
private fun normalized(source: Bookset): Bookset {
    val bookset = snapshot(source)
    if (bookset.encLevel <= 0) bookset.encLevel = 4
    if (bookset.encoder.isEmpty()) bookset.encoder = listOf(4L, 2L, 2L, 2L)
    return bookset
}

/**
 * Data class copy is shallow, so the lists are rebuilt and the nested objects copied too; the
 * result can be changed without affecting the source.
 */
private fun snapshot(bookset: Bookset): Bookset {
    return bookset.copy(
        bookIds = bookset.bookIds.toList(),
        encoder = bookset.encoder.toList(),
        account = bookset.account.copy(),
        corp = bookset.corp.copy(),
        books = bookset.books.map { it.copy() },
        memberList = bookset.memberList.map { it.copy() },
        creator = bookset.creator.copy()
    )
}

/**
 * Builds the database row for a bookset under the given user id. The full bookset is stored as
 * jsonData by the hand-written writer, which loadCurrentBooksetFromLocalDb reads back with the
 * matching reader.
 */
internal fun toBooksetEntity(
    bookset: Bookset,
    userId: Long
): BooksetEntity {
    return BooksetEntity(
        userId = userId,
        bsId = bookset.bsId,
        name = bookset.name,
        members = bookset.members,
        uid = bookset.uid,
        role = bookset.role,
        date = bookset.date,
        jsonData = toJsonString(bookset.toMapValue())
    )
}

/**
 * Years run newest first from next year down to 49 years before the current one: 51 entries. With
 * current year Y, index 0 is Y+1 and index 1 is Y. Each year offers periods 1 to 12, whose values
 * are unpadded digits.
 */
private fun buildDateOptions(): List<PickerItem> {
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    return ((currentYear + 1) downTo (currentYear - 49)).map { year ->
        PickerItem(
            label = "${year}年",
            value = year.toString(),
            children = (1..12).map { period ->
                PickerItem(
                    label = "${period}期",
                    value = period.toString()
                )
            }
        )
    }
}

private fun findDateIndexes(
    dateOptions: List<PickerItem>,
    date: String
): List<Int> {
    // With no date yet, preselect index 1 (the current year when the list has more than one entry)
    // and its first period.
    if (date.isBlank()) {
        return listOf(if (dateOptions.size > 1) 1 else 0, 0)
    }
    val parts = date.split("-")
    val year = parts.getOrNull(0).orEmpty()
    // The period passes through Int, so 03 matches the picker value 3; a non-numeric period
    // becomes empty and matches nothing.
    val period = parts.getOrNull(1)?.toIntOrNull()?.toString().orEmpty()

    // An unlisted year, such as one more than 49 years back, falls back to the same index as a
    // blank date. An unmatched period gives -1, which is raised to 0. For example, Y-03 with
    // current year Y gives indexes 1 and 2.
    val yearIndex = dateOptions.indexOfFirst { it.value == year }.takeIf { it >= 0 }
        ?: if (dateOptions.size > 1) 1 else 0
    val periodIndex = (dateOptions.getOrNull(yearIndex)?.children.orEmpty())
        .indexOfFirst { it.value == period }
        .coerceAtLeast(0)

    return listOf(yearIndex, periodIndex)
}

/**
 * Turns year-03 into the year followed by period 3 in display form. Blank text, a missing year, or
 * a period that is missing, non-numeric or 0 or less gives an empty string.
 */
private fun String.toPeriodText(): String {
    if (trim().isEmpty()) return ""
    val parts = split("-")
    val year = parts.getOrNull(0).orEmpty()
    val period = parts.getOrNull(1)?.toIntOrNull() ?: 0
    if (year.isBlank() || period <= 0) return ""
    return "${year}年第${period}期"
}

/**
 * Builds a Bookset from a loose map with the tolerant converters below, returning null unless bsId
 * is positive. Missing or mistyped fields fall back to 0, empty text, false or an empty list.
 * Nested account, corp and creator become defaults when they are not readable as a map or JSON
 * object text. books and memberList keep only their map elements.
 */
private fun toBookset(map: Map<String, Any?>): Bookset? {
    val bsId = map["bsId"].asLong()
    if (bsId <= 0L) return null
    return Bookset(
        uid = map["uid"].asLong(),
        bsId = bsId,
        name = map["name"].asString(),
        sname = map["sname"].asString(),
        date = map["date"].asString(),
        rule = map["rule"].asInt(),
        type = map["type"].asInt(),
        uptAuth = map["uptAuth"].asBoolean(),
        isAppr = map["isAppr"].asBoolean(),
        useCar = map["useCar"].asBoolean(),
        bookIds = map["bookIds"].asLongList(),
        role = map["role"].asString(),
        roleId = map["roleId"].asLong(),
        pwd = map["pwd"].asString(),
        encLevel = map["encLevel"].asInt(),
        encoder = map["encoder"].asLongList(),
        account = asMap(map["account"])?.let { toBooksetAccount(it) }
            ?: BooksetAccount(),
        corp = asMap(map["corp"])?.let { toBooksetCorp(it) }
            ?: BooksetCorp(),
        books = asMapList(map["books"]).map { toBookLink(it) },
        members = map["members"].asInt(),
        memberList = asMapList(map["memberList"]).map { toBooksetMember(it) },
        creator = asMap(map["creator"])?.let { toBooksetCreator(it) }
            ?: BooksetCreator()
    )
}

/**
 * Field-by-field readers for the nested objects; each missing or unusable key reads as empty text,
 * 0 or false.
 */
private fun toBooksetAccount(map: Map<String, Any?>): BooksetAccount {
    return BooksetAccount(
        taxNum = map["taxNum"].asString(),
        taxPwd = map["taxPwd"].asString(),
        address = map["address"].asString(),
        name = map["name"].asString(),
        phone = map["phone"].asString(),
        pwd = map["pwd"].asString()
    )
}

private fun toBooksetCorp(map: Map<String, Any?>): BooksetCorp {
    return BooksetCorp(
        code = map["code"].asString(),
        legalPerson = map["legalPerson"].asString(),
        legalPhone = map["legalPhone"].asString(),
        person = map["person"].asString(),
        phone = map["phone"].asString(),
        address = map["address"].asString(),
        email = map["email"].asString(),
        number = map["number"].asString()
    )
}

private fun toBooksetCreator(map: Map<String, Any?>): BooksetCreator {
    return BooksetCreator(
        uid = map["uid"].asLong(),
        name = map["name"].asString(),
        phone = map["phone"].asString(),
        avatar = map["avatar"].asString()
    )
}

private fun toBooksetMember(map: Map<String, Any?>): BooksetMember {
    return BooksetMember(
        id = map["id"].asLong(),
        bsId = map["bsId"].asLong(),
        uid = map["uid"].asLong(),
        name = map["name"].asString(),
        alias = map["alias"].asString(),
        phone = map["phone"].asString(),
        avatar = map["avatar"].asString(),
        role = map["role"].asString(),
        roleId = map["roleId"].asLong(),
        uptAuth = map["uptAuth"].asBoolean(),
        master = map["master"].asBoolean()
    )
}

private fun toBookLink(map: Map<String, Any?>): BookLink {
    return BookLink(
        bsId = map["bsId"].asLong(),
        bookId = map["bookId"].asLong(),
        bookName = map["bookName"].asString(),
        booksetName = map["booksetName"].asString()
    )
}

/**
 * Map form of a Bookset, with nested objects as maps and lists left as lists. It serves as the
 * baseline compared for unsaved changes, as the bookset argument for the sub-pages, and as the
 * input to toJsonString when stored locally.
 */
internal fun Bookset.toMapValue(): Map<String, Any?> = mapOf(
    "uid" to uid,
    "bsId" to bsId,
    "name" to name,
    "sname" to sname,
    "date" to date,
    "rule" to rule,
    "type" to type,
    "uptAuth" to uptAuth,
    "isAppr" to isAppr,
    "useCar" to useCar,
    "bookIds" to bookIds,
    "role" to role,
    "roleId" to roleId,
    "pwd" to pwd,
    "encLevel" to encLevel,
    "encoder" to encoder,
    "account" to account.toMapValue(),
    "corp" to corp.toMapValue(),
    "books" to books.map { it.toMapValue() },
    "members" to members,
    "memberList" to memberList.map { it.toMapValue() },
    "creator" to creator.toMapValue()
)

// JSON 文本先解析再按 Map 读取。
internal fun asMap(value: Any?): Map<String, Any?>? {
    // Text is parsed by the hand-written reader and the result checked again, so both a map and
    // JSON object text yield a map; other values and text that does not parse to an object give
    // null. The Map cast is unchecked, so key types are not verified.
    if (value is String) return asMap(parseJsonValue(value))
    return value as? Map<String, Any?>
}

/**
 * Keeps only the elements that are maps; a value that is not a List, JSON text included, gives an
 * empty list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return (value as? List<*>).orEmpty().mapNotNull { it as? Map<String, Any?> }
}

/**
 * Hand-written JSON writer: null becomes the literal null, text is escaped and quoted, numbers and
 * booleans are written raw, map keys are stringified, lists recurse, and any other object becomes
 * its quoted toString. joinToString's default separator puts a space after each comma: a map of a
 * to a list of 1 and null gives {"a":[1, null]}.
 */
private fun toJsonString(value: Any?): String {
    return when (value) {
        null -> "null"
        is String -> "\"${value.escapeJsonText()}\""
        is Number, is Boolean -> value.toString()
        is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}") { (key, item) ->
            "\"${key.toString().escapeJsonText()}\":${toJsonString(item)}"
        }
        is List<*> -> value.joinToString(prefix = "[", postfix = "]") { toJsonString(it) }
        else -> "\"${value.toString().escapeJsonText()}\""
    }
}

/**
 * Skips leading whitespace and reads one value; any text after that value is ignored.
 */
private fun parseJsonValue(jsonText: String): Any? {
    val index = jsonIndex(jsonText).index
    val result = parseJsonAt(jsonText, index)
    return result.value
}

/**
 * A parsed value plus the index just past it, where the caller continues.
 */
private data class JsonParseResult(val value: Any?, val nextIndex: Int)

/**
 * Returns the first index at or after index that is not whitespace, or the text length if there is
 * none.
 */
private tailrec fun jsonIndex(jsonText: String, index: Int = 0): IndexHolder {
    if (index >= jsonText.length || !jsonText[index].isWhitespace()) {
        return IndexHolder(index)
    }
    return jsonIndex(jsonText, index + 1)
}

private data class IndexHolder(val index: Int)

/**
 * Picks the value kind from the first character alone. The literals are not compared letter by
 * letter: n and t skip four characters and f skips five, whatever follows. Anything else is read
 * as a number, and an index at or past the end gives null.
 */
private fun parseJsonAt(jsonText: String, startIndex: Int): JsonParseResult {
    if (startIndex >= jsonText.length) {
        return JsonParseResult(null, startIndex)
    }
    return when (jsonText[startIndex]) {
        '{' -> parseJsonObject(jsonText, startIndex)
        '[' -> parseJsonArray(jsonText, startIndex)
        '"' -> parseJsonString(jsonText, startIndex)
        'n' -> JsonParseResult(null, startIndex + 4)
        't' -> JsonParseResult(true, startIndex + 4)
        'f' -> JsonParseResult(false, startIndex + 5)
        else -> parseJsonNumber(jsonText, startIndex)
    }
}

/**
 * Reads an object from its opening brace. Each key is read as a string, then one character,
 * normally the colon, is skipped along with surrounding whitespace. Commas are optional, and the
 * loop ends at a closing brace or the end of the text. For {"a": 1, "b":2}, key a ends at 4, value
 * 1 spans 6 to the comma at 7, key b starts at 9, and the result index is 15.
 */
private fun parseJsonObject(
    jsonText: String,
    startIndex: Int
): JsonParseResult {
    val result = mutableMapOf<String, Any?>()
    var nextIndex = jsonIndex(jsonText, startIndex + 1).index

    while (nextIndex < jsonText.length && jsonText[nextIndex] != '}') {
        val keyResult = parseJsonString(jsonText, nextIndex)
        nextIndex = jsonIndex(jsonText, keyResult.nextIndex).index
        nextIndex = jsonIndex(jsonText, nextIndex + 1).index
        val valueResult = parseJsonAt(jsonText, nextIndex)
        result[keyResult.value.toString()] = valueResult.value
        nextIndex = jsonIndex(jsonText, valueResult.nextIndex).index
        if (jsonText.getOrNull(nextIndex) == ',') {
            nextIndex = jsonIndex(jsonText, nextIndex + 1).index
        }
    }

    return JsonParseResult(result, nextIndex + 1)
}

/**
 * Same loop shape as parseJsonObject, for arrays: values are kept in order, commas are optional,
 * and the returned index is one past the closing bracket.
 */
private fun parseJsonArray(
    jsonText: String,
    startIndex: Int
): JsonParseResult {
    val result = mutableListOf<Any?>()
    var nextIndex = jsonIndex(jsonText, startIndex + 1).index

    while (nextIndex < jsonText.length && jsonText[nextIndex] != ']') {
        val valueResult = parseJsonAt(jsonText, nextIndex)
        result += valueResult.value
        nextIndex = jsonIndex(jsonText, valueResult.nextIndex).index
        if (jsonText.getOrNull(nextIndex) == ',') {
            nextIndex = jsonIndex(jsonText, nextIndex + 1).index
        }
    }

    return JsonParseResult(result, nextIndex + 1)
}

/**
 * Reads from the character after the opening quote to the next unescaped quote and returns the
 * index past it; text with no closing quote returns what was read and the text length. Escapes r,
 * n, t, b, backslash, slash and quote map to their characters; any other escaped character is kept
 * as itself, so backslash-f yields f.
 */
private fun parseJsonString(
    jsonText: String,
    startIndex: Int
): JsonParseResult {
    val builder = StringBuilder()
    var nextIndex = startIndex + 1

    while (nextIndex < jsonText.length) {
        val current = jsonText[nextIndex]
        if (current == '"') {
            return JsonParseResult(builder.toString(), nextIndex + 1)
        }
        builder.append(
            if (current == '\\') {
                val replacement = when (jsonText.getOrNull(nextIndex + 1)) {
                    'r' -> '\r'
                    'n' -> '\n'
                    't' -> '\t'
                    'b' -> '\u0008'
                    'u' -> {
                        // Four hex digits follow the u. nextIndex moves 4 here, 1 more below and 1
                        // at the loop end, landing just past the sixth character of the escape.
                        // With fewer than four characters left, substring throws, and a non-hex
                        // digit makes toInt throw.
                        val code = jsonText.substring(nextIndex + 2, nextIndex + 6).toInt(16).toChar()
                        nextIndex += 4
                        code
                    }
                    '\\' -> '\\'
                    '/' -> '/'
                    '"' -> '"'
                    else -> jsonText.getOrElse(nextIndex + 1) { '\\' }
                }
                nextIndex += 1
                replacement
            } else {
                current
            }
        )
        nextIndex += 1
    }

    return JsonParseResult(builder.toString(), nextIndex)
}

/**
 * Takes the longest run of sign, digit, dot and exponent characters. It returns a Long if the run
 * parses as one, else a Double, else the raw text. 12 followed by a comma gives the Long 12, 12.5
 * gives a Double, and 1-2 stays the text 1-2.
 */
private fun parseJsonNumber(
    jsonText: String,
    startIndex: Int
): JsonParseResult {
    val endIndex = generateSequence(startIndex) {
        it + 1
    }.firstOrNull {
        it >= jsonText.length || jsonText[it] !in "+-.0123456789eE"
    } ?: jsonText.length

    val text = jsonText.substring(startIndex, endIndex)
    val value = text.toLongOrNull() ?: text.toDoubleOrNull() ?: text
    return JsonParseResult(value, endIndex)
}

// JSON 中的特殊字符在序列化前需要转义。
private fun String.escapeJsonText(): String {
    // Only backslash, quote, newline, carriage return and tab are escaped, and other characters
    // are copied unchanged; the builder starts 8 characters larger to leave room for added
    // backslashes.
    val builder = StringBuilder(length + 8)
    this.forEach { char ->
        when (char) {
            '\\' -> builder.append("\\\\")
            '"' -> builder.append("\\\"")
            '\n' -> builder.append("\\n")
            '\r' -> builder.append("\\r")
            '\t' -> builder.append("\\t")
            else -> builder.append(char)
        }
    }
    return builder.toString()
}

/**
 * Map forms of the nested objects use the same keys their toBooksetAccount, toBooksetCorp,
 * toBookLink, toBooksetMember and toBooksetCreator readers expect, so toBookset can read back what
 * toMapValue writes when bsId is positive.
 */
private fun BooksetAccount.toMapValue(): Map<String, Any?> = mapOf(
    "taxNum" to taxNum,
    "taxPwd" to taxPwd,
    "address" to address,
    "name" to name,
    "phone" to phone,
    "pwd" to pwd
)

private fun BooksetCorp.toMapValue(): Map<String, Any?> = mapOf(
    "code" to code,
    "legalPerson" to legalPerson,
    "legalPhone" to legalPhone,
    "person" to person,
    "phone" to phone,
    "address" to address,
    "email" to email,
    "number" to number
)

private fun BookLink.toMapValue(): Map<String, Any?> = mapOf(
    "bsId" to bsId,
    "bookId" to bookId,
    "bookName" to bookName,
    "booksetName" to booksetName
)

private fun BooksetMember.toMapValue(): Map<String, Any?> = mapOf(
    "id" to id,
    "bsId" to bsId,
    "uid" to uid,
    "name" to name,
    "alias" to alias,
    "phone" to phone,
    "avatar" to avatar,
    "role" to role,
    "roleId" to roleId,
    "uptAuth" to uptAuth,
    "master" to master
)

private fun BooksetCreator.toMapValue(): Map<String, Any?> = mapOf(
    "uid" to uid,
    "name" to name,
    "phone" to phone,
    "avatar" to avatar
)

/**
 * The code field wins over status. Values are read leniently, so code given as the text 200 counts
 * as 200, and a response with neither field counts as 0.
 */
private fun Map<String, Any?>.responseCode(): Int = (this["code"] ?: this["status"]).asInt()

/**
 * A missing, null or blank msg gives the fallback; a numeric msg becomes its text.
 */
private fun Map<String, Any?>.responseMsg(fallback: String): String {
    val value = this["msg"].asString(fallback)
    return value.ifBlank { fallback }
}

/**
 * Extension variant, separate from asMap(value): map keys are converted with toString, JSONObject
 * values are converted recursively, and text is parsed with org.json, giving null when parsing
 * fails. JvmName keeps it from clashing with the top-level asMap on the JVM.
 */
@JvmName("asMapExt") internal fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * JSONObject.NULL becomes Kotlin null, and nested objects and arrays become maps and lists; the
 * linked map keeps the order keys() returned.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).takeUnless { it == JSONObject.NULL }?.toJsonValue()
    }
    return result
}

/**
 * Same conversion for array elements, keeping their positions.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index ->
        opt(index).takeUnless { it == JSONObject.NULL }?.toJsonValue()
    }
}

private fun Any.toJsonValue(): Any? {
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

@JvmName("asMapListExt") private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is Iterable<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Reads ids from JSONArray, iterables, arrays, JSON array text or comma-separated text, converting
 * each with asLong and dropping values of 0 or less. The text 3, 0, x, 7 gives [3, 7], and
 * malformed JSON array text gives an empty list.
 */
internal fun Any?.asLongList(): List<Long> {
    return when (this) {
        is JSONArray -> toListValue().map { it.asLong() }.filter { it > 0L }
        is Iterable<*> -> map { it.asLong() }.filter { it > 0L }
        is Array<*> -> map { it.asLong() }.filter { it > 0L }
        is String -> {
            val raw = trim()
            if (raw.startsWith("[")) {
                runCatching { JSONArray(raw).toListValue().map { it.asLong() }.filter { it > 0L } }
                    .getOrDefault(emptyList())
            } else {
                raw.split(",").mapNotNull { it.trim().toLongOrNull()?.takeIf { id -> id > 0L } }
            }
        }
        else -> emptyList()
    }
}

/**
 * null and JSONObject.NULL give default. Numbers are truncated, so 12.9 gives 12. Text is trimmed
 * and must be a whole number: " 42 " gives 42 and 4.5 gives default. Booleans give 1 or 0.
 */
internal fun Any?.asLong(default: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Long -> this
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong, producing an Int; a Long beyond Int range keeps only its low 32 bits, so
 * 4294967297 gives 1.
 */
internal fun Any?.asInt(default: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Int -> this
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Numbers and booleans are stringified; maps, lists and other objects give default, not their
 * toString.
 */
internal fun Any?.asString(default: String = ""): String {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Any nonzero number is true. Text is true only for true or 1 in any letter case, so yes gives
 * false.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase(Locale.ROOT).let { it == "true" || it == "1" }
        else -> default
    }
}

/**
 * Serializes the request fields in submitSave. Unlike the top-level toJsonString, null gives empty
 * text and plain strings come back without quotes. Maps and lists go through org.json, so a list
 * of 4, 2, 2, 2 becomes [4,2,2,2] with no spaces.
 */
@JvmName("toJsonStringExt") private fun Any?.toJsonString(): String {
    return when (this) {
        null -> ""
        is Map<*, *> -> JSONObject(this).toString()
        is Iterable<*> -> JSONArray(toList()).toString()
        is Array<*> -> JSONArray(toList()).toString()
        is JSONObject, is JSONArray -> toString()
        else -> toString()
    }
}
