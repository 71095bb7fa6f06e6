/*
 * Renders a two-field form for adding a member to a bookset by name and phone number, and posts it
 * to the finance/member/add endpoint. ContactsAddMemberAddMemberPage holds the form, bookset id
 * and saving flag in Compose state. Three triggers all funnel into addMember: the top button, the
 * bottom add button and the nav bar's unsaved-changes save. Before it navigates to the QR-code
 * page or the VIP page, the screen writes a snapshot to PageReturnStateStore under a key built
 * from user id and bookset id, and on recomposition with that key it reads the snapshot back to
 * restore fields, baseline and scroll. Leaving through back, success or disposal removes that
 * snapshot.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.add_member

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.finance.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import java.util.LinkedHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Character limit for the name field, enforced in both the row's onValueChange and
 * EndAlignedInput.
 */
private const val NAME_MAX_LENGTH = 9
/**
 * Digit count of a mainland mobile number; it caps the phone input and matches the length checked
 * by isValidMainlandPhone.
 */
private const val PHONE_MAX_LENGTH = 11
/**
 * Route passed to onNavigate for the QR-code add page, with the resolved bsId as its only
 * parameter.
 */
private const val CODE_ROUTE = "pages/bookset/manage/contacts/code/code"
private const val VIP_ROUTE = "pages/payment/vip/vip"

@Composable
fun ContactsAddMemberAddMemberPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Remembered once so every add request in this page logs through the same tagged logger.
    val logger = remember { Logger("BooksetAddMember") }
    // This scope is tied to the page's composition, so an in-flight add request is cancelled when
    // the page leaves; addMember's finally block still clears the loading dialog in that case.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Recomputed only when params change; it falls back to the current bookset when the route
    // carries no positive bsId.
    val initialBsId = remember(params) { routeBsId(params) }
    // The key includes both the runtime user id and the bookset id, so a snapshot saved by one
    // user or for one bookset is never restored into another.
    val stateKey = remember(initialBsId) { "bookset-add-member|${userService.getRuntimeUserId()}|$initialBsId" }
    // State saved before navigating away is restored when the page is shown again
    val snapshot = remember(stateKey) { PageReturnStateStore.take<AddMemberReturnSnapshot>(stateKey) }

    // Restores the scroll offset saved by saveReturnState, or starts at the top when there is no
    // snapshot.
    val scrollState = rememberScrollState(initial = snapshot?.scrollPosition ?: 0)
    // The snapshot's bsId is preferred over the route value because resolveBsId may have replaced
    // a non-positive id with the current bookset before the snapshot was written.
    val bsId = remember(stateKey) { mutableStateOf(snapshot?.bsId ?: initialBsId) }
    val form = remember(stateKey) { mutableStateOf(snapshot?.form ?: AddMemberForm()) }
    // Baseline for change detection, kept as a plain value rather than state; a restored snapshot
    // carries the original baseline, so edits made before navigating still count as unsaved.
    val initialForm = remember(stateKey) { snapshot?.initialForm ?: AddMemberForm() }
    // Not keyed on stateKey, so it starts false on every fresh composition; all action buttons are
    // disabled while it is true.
    val saving = remember { mutableStateOf(false) }

    PromptBlockEffect(
        rememberPromptBlockOwner("finance-add-member"),
        true,
        "添加成员页面",
    )

    // Clears focus and the keyboard whenever the page leaves composition, including system back,
    // which never passes through exitPage, and drops the form kept for the code and VIP pages (the
    // page stays open under them, so nothing takes it back and the next add page would open with it).
    DisposableEffect(Unit) {
        onDispose {
            hideInput(focusManager)
            PageReturnStateStore.remove(stateKey)
        }
    }

    val bgColor = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    // Compared with the live form on every recomposition; while it is true the nav bar is asked to
    // confirm unsaved changes, and its save path runs the same addMember as the buttons.
    val canSave = initialForm != form.value

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Back from the nav bar hides the keyboard first and then removes the snapshot before
        // calling onBack, so returning to a new add page starts empty.
        NavBar(
            title = "添加账套成员",
            onBackClick = {
                hideInput(focusManager)
                exitPage(stateKey, onBack)
            },
            rightButton = {
                TopAddButton(
                    enabled = !saving.value,
                    onClick = {
                        addMember(
                            scope = scope,
                            saving = saving,
                            formState = form,
                            bsIdState = bsId,
                            focusManager = focusManager,
                            stateKey = stateKey,
                            onBack = onBack,
                            onNavigate = onNavigate,
                            initialForm = initialForm,
                            scrollState = scrollState,
                            logger = logger,
                        )
                    },
                )
            },
            confirmUnsavedChanges = canSave,
            onSaveUnsavedChanges = {
                addMember(
                    scope = scope,
                    saving = saving,
                    formState = form,
                    bsIdState = bsId,
                    focusManager = focusManager,
                    stateKey = stateKey,
                    onBack = onBack,
                    onNavigate = onNavigate,
                    initialForm = initialForm,
                    scrollState = scrollState,
                    logger = logger,
                )
            },
        )

        // The bottom bar is aligned over the scrolling column inside this Box rather than below
        // it, so the column's trailing padding and spacer leave room for the last text to scroll
        // clear of the bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(bgColor),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(bottom = 150.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(cardBg),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    FormTextRow(
                        label = "姓名",
                        value = form.value.name,
                        placeholder = "请输入",
                        maxLength = NAME_MAX_LENGTH,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        cardBg = cardBg,
                        dividerColor = dividerColor,
                        onValueChange = { value ->
                            form.value = form.value.copy(name = value.take(NAME_MAX_LENGTH))
                        },
                    )
                    PhoneTextRow(
                        value = form.value.phone,
                        cardBg = cardBg,
                        onValueChange = { value ->
                            val digits = value.filter(Char::isDigit).take(PHONE_MAX_LENGTH)
                            form.value = form.value.copy(phone = digits)
                        },
                    )
                }

                AddMemberSteps()
                Spacer(modifier = Modifier.height(150.dp))
            }

            // The code button passes initialForm, not the edited form, as the baseline to store,
            // so canSave still compares against the original values after returning from the code
            // page.
            BottomActionBar(
                modifier = Modifier.align(Alignment.BottomCenter),
                enabled = !saving.value,
                dividerColor = dividerColor,
                cardBg = cardBg,
                onCodeClick = {
                    openCode(
                        onNavigate = onNavigate,
                        focusManager = focusManager,
                        bsIdState = bsId,
                        stateKey = stateKey,
                        form = initialForm,
                        scrollState = scrollState,
                        formState = form,
                    )
                },
                onAddClick = {
                    addMember(
                        scope = scope,
                        saving = saving,
                        formState = form,
                        bsIdState = bsId,
                        focusManager = focusManager,
                        stateKey = stateKey,
                        onBack = onBack,
                        onNavigate = onNavigate,
                        initialForm = initialForm,
                        scrollState = scrollState,
                        logger = logger,
                    )
                },
            )
        }
    }
}

/**
 * Called before every navigation and request so that no text field keeps focus and the soft
 * keyboard does not linger over the next screen or the loading dialog.
 */
private fun hideInput(focusManager: FocusManager) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

/**
 * Stores the live bsId, the edited form, the baseline (savedForm) and the scroll offset under
 * stateKey, which the page reads back through remember(stateKey) when it is composed again.
 */
private fun saveReturnState(
    stateKey: String,
    savedForm: AddMemberForm,
    scrollState: ScrollState,
    bsIdState: MutableState<Long>,
    formState: MutableState<AddMemberForm>,
) {
    PageReturnStateStore.put(
        stateKey,
        AddMemberReturnSnapshot(
            bsId = bsIdState.value,
            form = formState.value,
            initialForm = savedForm,
            scrollPosition = scrollState.value,
        ),
    )
}

/**
 * Removing the snapshot before onBack ensures a later visit to this page under the same key does
 * not restore a finished or abandoned form.
 */
private fun exitPage(stateKey: String, onBack: () -> Unit) {
    PageReturnStateStore.remove(stateKey)
    onBack()
}

private fun openCode(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    focusManager: FocusManager,
    bsIdState: MutableState<Long>,
    stateKey: String,
    form: AddMemberForm,
    scrollState: ScrollState,
    formState: MutableState<AddMemberForm>,
) {
    // Focus is cleared even when the bsId check below fails and no navigation happens.
    hideInput(focusManager)
    val bsId = resolveBsId(bsIdState)
    // No snapshot is written and no navigation happens when neither the state nor the bookset
    // service yields a positive id.
    if (bsId <= 0L) {
        Uni.showToast("数据异常，请稍后再试")
        return
    }
    saveReturnState(stateKey, form, scrollState, bsIdState, formState)
    onNavigate(CODE_ROUTE, mapOf("bsId" to bsId))
}

/**
 * Validation runs in a fixed order and stops at the first failure, each with its own toast: a
 * request already running, a blank name, an invalid phone, then a non-positive user or bookset id.
 * Only after all checks pass does it set saving, show the loading dialog and launch the request.
 */
private fun addMember(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    formState: MutableState<AddMemberForm>,
    bsIdState: MutableState<Long>,
    focusManager: FocusManager,
    stateKey: String,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    initialForm: AddMemberForm,
    scrollState: ScrollState,
    logger: Logger,
) {
    // Guards against a second submission from any of the three triggers while a request is still
    // running.
    if (saving.value) return
    val form = formState.value
    if (form.name.isBlank()) {
        Uni.showToast("请输入姓名")
        return
    }
    // For example, "13800000000" passes, while "12800000000" (second digit 2) or a 10-digit value
    // fails.
    if (!form.phone.isValidMainlandPhone()) {
        Uni.showToast("请输入正确的手机号码")
        return
    }
    val uid = userService.getRuntimeUserId()
    val bsId = resolveBsId(bsIdState)
    if (uid <= 0L || bsId <= 0L) {
        Uni.showToast("数据异常，请稍后再试")
        return
    }
    hideInput(focusManager)
    // Set before launching so that the buttons disable on the next recomposition; the finally
    // block below always resets it.
    saving.value = true
    Uni.showLoading("请稍候...")
    scope.launch {
        try {
        // Only the HTTP call is wrapped, so exceptions thrown inside onSuccess or onFailure are
        // not caught here and go straight to the finally block.
        runCatching {
            httpManager.post<Map<String, Any?>>(
                "finance/member/add",
                mapOf(
                    "uid" to uid,
                    "bsId" to bsId,
                    "name" to formState.value.name,
                    "phone" to formState.value.phone,
                    "role" to formState.value.role,
                    "roleId" to formState.value.roleId,
                ),
            )
        }.onSuccess { res ->
            if (res.responseCode() != 200) {
                // The message comes from the response's msg field, and falls back to "添加失败" when
                // that field is missing, not a string or number, or blank.
                val msg = res.responseMsg("添加失败")
                // Any failure message containing "VIP" in any letter case opens the upgrade dialog
                // instead of a toast.
                if (msg.contains("VIP", ignoreCase = true)) {
                    showVipUpgradeDialog(
                        onNavigate = onNavigate,
                        stateKey = stateKey,
                        form = initialForm,
                        scrollState = scrollState,
                        bsIdState = bsIdState,
                        formState = formState,
                        message = msg,
                    )
                } else {
                    Uni.showToast(msg)
                }
            } else {
                // Tells listeners of the bcontacts.init event to refresh, with refresh=true,
                // before this page closes.
                EventUtil.fire("bcontacts.init", mapOf("refresh" to true))
                Uni.showToast("添加成功")
                // The page stays up for one second after the success toast, and since saving is
                // still true during the delay no button can resubmit.
                delay(1_000)
                exitPage(stateKey, onBack)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            logger.error("[BooksetAddMember] add member error", error.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        }
        } finally {
        // Runs on success, on server error, on network failure and on cancellation, so the loading
        // dialog is hidden on every path.
        Uni.hideLoading()
        saving.value = false
        }
    }
}

/**
 * Only a confirm writes the snapshot and opens the VIP page with up=1; cancelling closes the
 * dialog and leaves the form as it is on this page.
 */
private fun showVipUpgradeDialog(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    stateKey: String,
    form: AddMemberForm,
    scrollState: ScrollState,
    bsIdState: MutableState<Long>,
    formState: MutableState<AddMemberForm>,
    message: String,
) {
    Uni.showModal(
        title = "提示",
        content = message,
        showCancel = true,
        cancelText = "取消",
        confirmText = "立即升级VIP",
    ) { result: UniShowModalResult ->
        if (result.confirm) {
            saveReturnState(stateKey, form, scrollState, bsIdState, formState)
            onNavigate(VIP_ROUTE, mapOf("up" to 1))
        }
    }
}

/**
 * data may be a map, a JSONObject or a JSON string. When it decodes to a map, bsId is read only
 * from that map and the top-level params are not consulted. For example, {"data":
 * "{\"bsId\":\"42\"}"} yields 42, and a missing, zero or non-numeric bsId falls back to the
 * current bookset.
 */
private fun routeBsId(params: Map<String, Any?>): Long {
    val data = params["data"].asMap()
    val payload = data ?: params
    val bsId = payload["bsId"].asLong(0L)
    return if (bsId > 0L) bsId else booksetManagerService.getCurrentBsId()
}

/**
 * Writes the resolved id back into the state, so a later saveReturnState or snapshot restore
 * carries the fallback id rather than 0.
 */
private fun resolveBsId(bsIdState: MutableState<Long>): Long {
    val bsId = bsIdState.value.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
    bsIdState.value = bsId
    return bsId
}

private fun String.isValidMainlandPhone(): Boolean {
    // The regex requires a leading 1, a second digit from 3 to 9 and nine more digits, for exactly
    // 11 characters.
    return length == 11 && Regex("^1[3-9][0-9]{9}$").matches(this)
}

/**
 * Reads code first and uses status only as its default. {"status": "200"} gives 200, {"code":
 * "abc", "status": 200} also gives 200 because the unparsable code falls back, and a map with
 * neither key gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt(0))

/**
 * Numeric or boolean msg values are converted to text; a blank string is replaced by the default
 * so the toast is never empty.
 */
private fun Map<String, Any?>.responseMsg(default: String): String = get("msg").asString(default).ifBlank { default }

@Composable
private fun TopAddButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A custom interaction source with indication = null removes the ripple, and the press state
    // drives the background colour instead.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Text(
        text = "立即添加",
        modifier = Modifier
            .padding(end = 10.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(
                when {
                    // The pressed colour applies only when enabled, so a disabled button stays
                    // transparent even while touched.
                    pressed && enabled -> colorResource(R.color.color_pressed)
                    else -> androidx.compose.ui.graphics.Color.Transparent
                },
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 5.dp, vertical = 4.dp),
        color = colorResource(if (enabled) R.color.color_333333 else R.color.color_A9A9A9),
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardOptions: KeyboardOptions,
    cardBg: androidx.compose.ui.graphics.Color,
    dividerColor: androidx.compose.ui.graphics.Color,
    onValueChange: (String) -> Unit,
) {
    // Rows are 92% of the card's width, and the divider below is given the same width so it lines
    // up with the row.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .height(55.dp)
            .background(cardBg),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
        )
        EndAlignedInput(
            value = value,
            placeholder = placeholder,
            maxLength = maxLength,
            keyboardOptions = keyboardOptions,
            modifier = Modifier
                .padding(start = 15.dp)
                .weight(1f),
            onValueChange = onValueChange,
        )
    }
    DividerLine(color = dividerColor, modifier = Modifier.fillMaxWidth(0.92f))
}

@Composable
private fun PhoneTextRow(
    value: String,
    cardBg: androidx.compose.ui.graphics.Color,
    onValueChange: (String) -> Unit,
) {
    // Unlike FormTextRow, this row draws no divider below it.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .height(55.dp)
            .background(cardBg),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "手机号",
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
            )
            Text(
                text = "(即:登录账号)",
                modifier = Modifier.padding(start = 2.5.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp,
            )
        }
        // The fixed 150dp width, rather than weight, leaves the label and its hint their natural
        // width on the left.
        EndAlignedInput(
            value = value,
            placeholder = "请输入",
            maxLength = PHONE_MAX_LENGTH,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
            modifier = Modifier
                .padding(start = 15.dp)
                .width(150.dp),
            onValueChange = onValueChange,
        )
    }
}

@Composable
private fun EndAlignedInput(
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardOptions: KeyboardOptions,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit,
) {
    val textColor = colorResource(R.color.color_000000)
    val placeholderColor = colorResource(R.color.color_C4C4C4)
    BasicTextField(
        value = value,
        onValueChange = { input -> onValueChange(input.take(maxLength)) },
        modifier = modifier,
        singleLine = true,
        textStyle = TextStyle(
            color = textColor,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
        ),
        keyboardOptions = keyboardOptions,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The placeholder is tested with isBlank, so a value of only spaces still shows
                // it. innerTextField is drawn after it in the same Box and sits on top.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        modifier = Modifier.fillMaxWidth(),
                        color = placeholderColor,
                        fontSize = displayService.getFontSize(16f).sp,
                        textAlign = TextAlign.End,
                    )
                }
                innerTextField()
            }
        },
    )
}

@Composable
private fun AddMemberSteps() {
    // Static instructions shown under the form; the texts and sizes do not depend on any page
    // state.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 30.dp, end = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "*添加成员步骤*",
            modifier = Modifier.fillMaxWidth(0.92f),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(24f).sp,
        )
        StepBlock(
            title = "第1步：",
            content = "填写以上新增成员的账号信息；",
        )
        StepBlock(
            title = "第2步：",
            content = "新成员会收到消息通知，如对方未注册“车商记”会收到短信，点击短信中的链接即可下载安装“车商记”（或者也可以在手机“应用市场”里搜索“车商记”下载安装即可使用）。",
        )
    }
}

@Composable
private fun StepBlock(
    title: String,
    content: String,
) {
    // Each step is a bold title line followed by a justified paragraph, with 15dp between steps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
        )
        Text(
            text = content,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 3.dp),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Justify,
            lineHeight = displayService.getFontSize(21f).sp,
        )
    }
}

@Composable
private fun BottomActionBar(
    modifier: Modifier,
    enabled: Boolean,
    dividerColor: androidx.compose.ui.graphics.Color,
    cardBg: androidx.compose.ui.graphics.Color,
    onCodeClick: () -> Unit,
    onAddClick: () -> Unit,
) {
    // navigationBarsPadding keeps the buttons above the system navigation bar while the card
    // background still extends beneath it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            DividerLine(color = dividerColor)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // pressable is false here, so this button keeps its colour while pressed and only
                // the disabled grey changes it.
                BottomButton(
                    text = "扫二维码添加",
                    backgroundColor = colorResource(R.color.color_F68B00),
                    enabled = enabled,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 15.dp, end = 7.5.dp),
                    pressable = false,
                    onClick = onCodeClick,
                )
                BottomButton(
                    text = "立即添加",
                    backgroundColor = colorResource(R.color.color_C40000),
                    enabled = enabled,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 7.5.dp, end = 15.dp),
                    pressable = true,
                    onClick = onAddClick,
                )
            }
        }
    }
}

@Composable
private fun BottomButton(
    text: String,
    backgroundColor: androidx.compose.ui.graphics.Color,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    pressable: Boolean = false,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(
                when {
                    // Disabled takes priority over pressed, so while saving both buttons show the
                    // same grey whatever the touch state.
                    !enabled -> colorResource(R.color.color_A9A9A9)
                    pressable && pressed -> colorResource(R.color.color_pressed)
                    else -> backgroundColor
                },
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun DividerLine(
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so a caller's fillMaxWidth(0.92f) fixes the width and
    // this fillMaxWidth does not widen it back to full width.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(color),
    )
}

@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    // The Map branch is an unchecked cast that assumes string keys. A string that is not a JSON
    // object makes the JSONObject constructor throw, which runCatching turns into null.
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // The conversion is one level deep: nested JSONObject or JSONArray values are stored as they
    // are, and only JSONObject.NULL is replaced with a Kotlin null.
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        map[key] = if (value == JSONObject.NULL) null else value
    }
    return map
}

private fun Any?.asInt(default: Int = 0): Int {
    // Fractional numbers are truncated toward zero (3.9 becomes 3) and a Long wider than 32 bits
    // keeps only its low 32 bits. A string is trimmed first, so " 200 " gives 200, while "2.5" is
    // not an integer string and returns the default.
    return when (this) {
        null -> default
        is Int -> this
        is Long -> toInt()
        is Double -> toInt()
        is Float -> toInt()
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    // Same rules as asInt but widened to Long; for example 42.9 gives 42, "007" gives 7 and true
    // gives 1.
    return when (this) {
        null -> default
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asString(default: String = ""): String {
    // Only strings, numbers and booleans are converted; maps, lists and other objects give the
    // default, which is how responseMsg falls back for a non-text msg.
    return when (this) {
        null -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}
