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
    // Keyed by user and bookset so a stored return state never restores into another account or
    // bookset. A bsId of 0 or below falls back to the current bookset, e.g. user 5, bsId 0,
    // current 17 gives "bookset-setting|5|17".
    val returnStateKey = remember(params) {
        val bsIdParam = parseBooksetFromParams(params).bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
        "bookset-setting|${userService.runtimeUserId}|$bsIdParam"
    }
    val restoredSnapshot = remember(returnStateKey) {
        // The nullable cast yields null when nothing is stored, but any other non-null type stored
        // under this key throws here.
        PageReturnStateStore.take(returnStateKey) as SettingReturnSnapshot?
    }
    val scrollState = rememberScrollState(restoredSnapshot?.scrollPosition ?: 0)
    val controller = remember { LabelPickerController() }
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // A restored bookset is snapshotted and normalized before use. With nothing restored, the page
    // starts from an empty normalized Bookset until loading finishes.
    val booksetMutableState = remember(returnStateKey) { mutableStateOf(restoredSnapshot?.bookset?.snapshot()?.normalized() ?: Bookset().normalized()) }
    // Not keyed to returnStateKey, so a save in progress keeps its flag if params change.
    val saving = remember { mutableStateOf(false) }
    // Restored together with the bookset, so a page that finished loading before navigating away
    // is not loaded again on return.
    val isInitialized = remember(returnStateKey) { mutableStateOf(restoredSnapshot?.isInitialized ?: false) }
    // Baseline for change detection. It stays null until loading or restore supplies it, and
    // canSave stays false while it is null.
    val initialBooksetSnapshot = remember(returnStateKey) { mutableStateOf(restoredSnapshot?.initialBooksetSnapshot) }

    LaunchedEffect(params) {
        // Loading is skipped only when the restored state was already initialized, so edits made
        // before opening a sub-page survive the return.
        if (restoredSnapshot == null || restoredSnapshot.isInitialized.not()) {
            loadBookset(booksetMutableState, initialBooksetSnapshot, isInitialized, params)
        }
        // Results from the password and subject pages are applied after the load, so the load
        // cannot overwrite them.
        EventUtil.consumeSticky("bookset.uptPwd")?.let { result ->
            applyPasswordResult(booksetMutableState, result)
        }
        EventUtil.consumeSticky("bookset.uptSub")?.let { result ->
            applySubjectResult(booksetMutableState, result)
        }
    }

    // Listeners for both result events are removed when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            EventUtil.off("bookset.uptPwd")
            EventUtil.off("bookset.uptSub")
        }
    }

    // Save is enabled only after initialization and only while the current map differs from the
    // baseline. Reverting every edit disables it again.
    val canSave = isInitialized.value && initialBooksetSnapshot.value != null && initialBooksetSnapshot.value != booksetMutableState.value.toMapValue()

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
            // The nav bar and the footer both call the same onSave with the same state, so either
            // entry point behaves alike.
            NavBar(
                title = "基础设置",
                onBack = { exitPage(returnStateKey, onBack) },
                actions = { SettingNavBarAction(booksetMutableState, scope, initialBooksetSnapshot, returnStateKey, onBack, logger, saving) },
                saveEnabled = canSave,
                onSave = { onSave(saving, booksetMutableState, scope, returnStateKey, onBack, logger, initialBooksetSnapshot) },
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
                    .verticalScroll(scrollState)
            ) {
                SettingInputRow(
                    title = "企业名称",
                    value = booksetMutableState.value.name,
                    hint = "填写企业全称",
                    maxLength = 30,
                    onValueChange = { updateName(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "统一社会信用代码",
                    value = booksetMutableState.value.corp.code,
                    hint = "填写信用代码",
                    maxLength = 50,
                    onValueChange = { updateCorpCode(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "企业简称",
                    value = booksetMutableState.value.sname,
                    hint = "填写企业简称",
                    maxLength = 50,
                    onValueChange = { updateSname(booksetMutableState, it) },
                )
                // Read-only. A rule of 0 shows the small-enterprise standard, and any other value
                // shows the enterprise standard.
                ReadonlySettingRow("会计准则", if (booksetMutableState.value.rule == 0) "小企业会计准则" else "企业会计准则")
                DateSettingRow("账套启用时间", booksetMutableState.value.date.toPeriodText(), onClick = { openDatePicker(controller, booksetMutableState) })
                // Only types 0 and 1 highlight an option. Any other value leaves both options
                // unselected.
                OptionSettingRow("增值税种类", "小规模纳稅人", "一般纳税人", booksetMutableState.value.type == 0, booksetMutableState.value.type == 1, onClick = { toggleTaxType(booksetMutableState) })
                // Vouchers are shown as reviewed only when isAppr is true.
                OptionSettingRow("凭证审核", "不审核", "审核", !booksetMutableState.value.isAppr, booksetMutableState.value.isAppr, onClick = { toggleAppr(booksetMutableState) })
                SettingInputRow(
                    title = "纳稅人识别号",
                    value = booksetMutableState.value.account.taxNum,
                    hint = "填写纳稅号",
                    maxLength = 50,
                    gap = 5.dp,
                    onValueChange = { updateTaxNum(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "电子稅局密码",
                    value = booksetMutableState.value.account.taxPwd,
                    hint = "填写密码",
                    maxLength = 50,
                    onValueChange = { updateTaxPwd(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "报税地区",
                    value = booksetMutableState.value.account.address,
                    hint = "填写地区",
                    maxLength = 50,
                    onValueChange = { updateAccountAddress(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "个税办稅人员姓名",
                    value = booksetMutableState.value.account.name,
                    hint = "填写姓名",
                    maxLength = 50,
                    onValueChange = { updateAccountName(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "个稅办稅人员手机号",
                    value = booksetMutableState.value.account.phone,
                    hint = "填写手机号",
                    maxLength = 50,
                    keyboardType = KeyboardType.Phone,
                    onValueChange = { updateAccountPhone(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "个稅系统密码",
                    value = booksetMutableState.value.account.pwd,
                    hint = "填写密码",
                    maxLength = 50,
                    onValueChange = { updateAccountPwd(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "企业法人",
                    value = booksetMutableState.value.corp.legalPerson,
                    hint = "填写姓名",
                    maxLength = 50,
                    gap = 5.dp,
                    onValueChange = { updateLegalPerson(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "法人手机号",
                    value = booksetMutableState.value.corp.legalPhone,
                    hint = "填写手机号",
                    maxLength = 50,
                    keyboardType = KeyboardType.Phone,
                    onValueChange = { updateLegalPhone(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "对接联系人",
                    value = booksetMutableState.value.corp.person,
                    hint = "填写姓名",
                    maxLength = 50,
                    onValueChange = { updateCorpPerson(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "对接人手机号",
                    value = booksetMutableState.value.corp.phone,
                    hint = "填写手机号",
                    maxLength = 50,
                    keyboardType = KeyboardType.Phone,
                    onValueChange = { updateCorpPhone(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "接收文件快递地址",
                    value = booksetMutableState.value.corp.address,
                    hint = "填写快递地址",
                    maxLength = 255,
                    onValueChange = { updateCorpAddress(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "接收文件邮箱",
                    value = booksetMutableState.value.corp.email,
                    hint = "填写电子邮箱",
                    maxLength = 50,
                    keyboardType = KeyboardType.Email,
                    onValueChange = { updateCorpEmail(booksetMutableState, it) },
                )
                SettingInputRow(
                    title = "自定义企业编号",
                    value = booksetMutableState.value.corp.number,
                    hint = "填写企业编号",
                    maxLength = 50,
                    onValueChange = { updateCorpNumber(booksetMutableState, it) },
                )
                // A password that is only whitespace counts as not set. Opening the sub-page
                // passes the scroll position, bookset, baseline and init flag, so the page can be
                // restored under returnStateKey.
                LinkSettingRow("设置此账套独立密码", if (booksetMutableState.value.pwd.trim().isNotEmpty()) "已设置" else "账套独立密码", gap = 5.dp, onClick = { openPassword(onNavigate, returnStateKey, scrollState, booksetMutableState, initialBooksetSnapshot, isInitialized) })
                // Shows the current encLevel as a level count. Navigating here carries the same
                // restore state as the password link.
                LinkSettingRow("科目参数设置", "${booksetMutableState.value.encLevel}级", gap = 5.dp, onClick = { openSubject(onNavigate, returnStateKey, scrollState, booksetMutableState, initialBooksetSnapshot, isInitialized) })
                Spacer(modifier = Modifier.height(150.dp))
            }
            // Shares the nav bar save handler, and the saving flag lets the footer reflect a save
            // in progress.
            SaveFooter(safeAreaBottom, saving.value, onSave = { onSave(saving, booksetMutableState, scope, returnStateKey, onBack, logger, initialBooksetSnapshot) })
        }
        LabelPicker(controller = controller)
    }
}
