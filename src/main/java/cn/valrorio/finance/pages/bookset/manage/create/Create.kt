package cn.valrorio.finance.pages.bookset.manage.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.delay

private const val VIP_ROUTE = "pages/payment/vip/vip"

private const val MAIN_PAGE_ROUTE = "pages/MainPage"

private const val LINKBOOK_ROUTE = "pages/bookset/manage/linkbook/linkbook"

private const val SELECTED_BOOKSET_BOOKS_KEY = "selected_bookset_books"

private const val SELECTED_BOOKSET_BOOKS_EVENT = "bookset.create.selectedBooks"

private val RuleOptions = listOf(
    RuleOption(0, "小企业会计准则"),
    RuleOption(1, "企业会计准则")
)

@Composable
fun ManageCreatePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BooksetCreatePage") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val companyNameFocusRequester = remember { FocusRequester() }
    // The key ties a saved return snapshot to the current user, mode and bsId. Params may arrive
    // wrapped under "param", so the wrapped map is read first, with the outer map as fallback.
    val returnStateKey = remember(params) {
        val pageParams = asMap(params["param"]) ?: params
        val mode = asString(pageParams["mode"])
        val bsId = asLong(pageParams["bsId"])
        "bookset-create|${getUserService().getRuntimeUserId()}|${mode}|${bsId}"
    }
    val returnSnapshot = remember(returnStateKey) {
        // A null result means a fresh visit. Any non-null value stored under this key must be a
        // CreateBooksetReturnSnapshot, or the cast throws.
        PageReturnStateStore.take(returnStateKey) as CreateBooksetReturnSnapshot?
    }
    // Restores the scroll offset when coming back from the book selector.
    val scrollState = rememberScrollState(initial = returnSnapshot?.scrollPosition ?: 0)
    val datePickerController = remember { DatePickerController() }
    val labelPickerController = remember { LabelPickerController() }

    // Form, init and link flags are keyed on returnStateKey, so a different user, mode or bsId
    // starts from a restored snapshot or a blank form.
    val formState = remember(returnStateKey) { mutableStateOf(returnSnapshot?.form ?: CreateBooksetForm()) }
    var form by formState
    val isInitState = remember(returnStateKey) { mutableStateOf(returnSnapshot?.isInit ?: false) }
    var isInit by isInitState
    val isLinkState = remember(returnStateKey) { mutableStateOf(returnSnapshot?.isLink ?: false) }
    var isLink by isLinkState
    // Not keyed, so an in-flight submission keeps the flag across param changes.
    val isSubmittingState = remember { mutableStateOf(false) }
    val isSubmitting by isSubmittingState
    // Stays false until the launch effect finishes, which keeps the unsaved-changes prompt off
    // while the form is being filled in.
    val formInitializedState = remember(params) { mutableStateOf(false) }
    var formInitialized by formInitializedState
    val initialUnsavedState = remember(params) {
        mutableStateOf<CreateBooksetUnsavedSnapshot?>(returnSnapshot?.initialUnsavedSnapshot)
    }
    var initialUnsavedSnapshot by initialUnsavedState

    LaunchedEffect(params) {
        formInitialized = false
        // Only a fresh visit loads data and records the baseline. A restored visit reuses the
        // baseline carried in the snapshot.
        if (returnSnapshot == null) {
            initialUnsavedSnapshot = null
            initializePage(params, isInitState, formState, isLinkState)
            // The baseline is taken before any selected books are applied below, so books picked
            // on this visit count as unsaved changes.
            initialUnsavedSnapshot = CreateBooksetUnsavedSnapshot(
                form = form,
                isLink = isLink
            )
        }
        // The sticky event is the first source for selected books. Stored ids are only a fallback
        // when restoring from a snapshot and no event was applied.
        val selectedIds = EventUtil.consumeSticky(SELECTED_BOOKSET_BOOKS_EVENT)
        val appliedFromEvent = applySelectedBookIds(formState, isLinkState, selectedIds)
        if (!appliedFromEvent && returnSnapshot != null) {
            applySelectedBookIds(
                formState,
                isLinkState,
                StorageUtil.getInstance().getSync(SELECTED_BOOKSET_BOOKS_KEY, "")
            )
        }
        // Clears stored ids once they have been used or superseded by the event, so a later visit
        // does not apply them again.
        if (returnSnapshot != null || appliedFromEvent) {
            StorageUtil.getInstance().delete(SELECTED_BOOKSET_BOOKS_KEY)
        }
        formInitialized = true
        // A restored page keeps its previous focus and scroll, so it skips the auto-focus below.
        if (returnSnapshot != null) return@LaunchedEffect
        // Waits before focusing the company name field. requestFocus can throw if the requester is
        // not attached yet, so the keyboard is shown only when focusing succeeded.
        delay(380)
        if (companyNameFocusRequester.runCatching { requestFocus() }.isSuccess) {
            keyboardController?.show()
        }
    }
    // Stored book ids never outlive this page, so a new create page cannot pick up another
    // session's selection.
    DisposableEffect(Unit) {
        onDispose {
            StorageUtil.getInstance().delete(SELECTED_BOOKSET_BOOKS_KEY)
        }
    }

    val createBooksetColor = colorResource(R.color.color_F0F0F0)
    val backgroundColor = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val title = if (isInit) "初始化账套" else "新建账套"
    val datePeriod = toDatePeriodText(form.date)
    // An unknown rule value falls back to the first option for display. form.rule itself is not
    // changed.
    val rule = RuleOptions.firstOrNull { it.value == form.rule } ?: RuleOptions.first()

    Box(modifier = Modifier.customKeyboardPan().fillMaxSize().background(createBooksetColor)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Unsaved changes exist once the form has loaded and differs from its initial state.
            val hasUnsavedChanges = formInitialized && initialUnsavedSnapshot != null &&
                initialUnsavedSnapshot != CreateBooksetUnsavedSnapshot(form = form, isLink = isLink)
            // The nav bar action is not gated like the bottom button, so onCreateTap runs here
            // even when the name is blank or a submission is in flight.
            NavBar(
                title = title,
                onGoBack = { exitPage(returnStateKey, onBack) },
                confirmOnBack = hasUnsavedChanges,
                onRightTextBtnClick = {
                    onCreateTap(
                        focusManager,
                        formState,
                        isLinkState,
                        isInitState,
                        scope,
                        isSubmittingState,
                        returnStateKey,
                        onNavigate,
                        logger
                    )
                }
            )

            // The bottom bar overlays this column inside the Box. The bottom padding and the
            // trailing spacer let the last row scroll clear of it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(createBooksetColor)
                    .verticalScroll(scrollState)
                    .padding(bottom = 110.dp)
            ) {
                FormTextRow(
                    label = "企业名称",
                    value = form.name,
                    placeholder = "填写企业名称",
                    backgroundColor = backgroundColor,
                    modifier = Modifier.padding(top = 10.dp),
                    focusRequester = companyNameFocusRequester,
                    onValueChange = { value ->
                        onCompanyNameChange(formState, value)
                    }
                )
                DividerLine(color = dividerColor)
                FormTextRow(
                    label = "统一社会信用代码",
                    value = form.code,
                    placeholder = "填写统一社会信用代码",
                    backgroundColor = backgroundColor,
                    onValueChange = { value ->
                        onSocialCodeChange(formState, value)
                    }
                )
                DividerLine(color = dividerColor)
                SelectRow(
                    label = "账套启用时间",
                    value = datePeriod,
                    placeholder = "请选择",
                    backgroundColor = backgroundColor,
                    onClick = {
                        onPeriodTap(datePickerController, focusManager, formState)
                    }
                )
                DividerLine(color = dividerColor)
                TogglePairRow(
                    label = "增值税种类",
                    offText = "小规模纳税人",
                    onText = "一般纳税人",
                    checked = form.type == 1,
                    backgroundColor = backgroundColor,
                    onToggle = {
                        onVatTypeTap(formState)
                    }
                )
                DividerLine(color = dividerColor)
                SelectRow(
                    label = "会计准则",
                    value = rule.label,
                    placeholder = "请选择",
                    backgroundColor = backgroundColor,
                    onClick = {
                        onRuleTap(labelPickerController, focusManager, formState)
                    }
                )
                DividerLine(color = dividerColor)
                TogglePairRow(
                    label = "凭证审核",
                    offText = "不审核",
                    onText = "审核",
                    checked = form.isAppr,
                    backgroundColor = backgroundColor,
                    onToggle = {
                        onAuditToggle(formState)
                    }
                )
                DividerLine(color = dividerColor)
                // Read once, so the toggle row and the conditional book row below both use the
                // same value in this composition.
                val isLinkedState = isLink
                TogglePairRow(
                    label = "关联车商记账本",
                    offText = "不关联",
                    onText = "关联",
                    checked = isLinkedState,
                    backgroundColor = backgroundColor,
                    onToggle = {
                        onLinkToggle(isLinkState)
                    }
                )
                // The book selector row appears only while linking is on. Turning linking off
                // hides the row but leaves form.bookIds as they are.
                if (isLinkedState) {
                    DividerLine(color = dividerColor)
                    SelectRow(
                        label = "选择关联账本",
                        value = if (form.bookIds.isEmpty()) "" else "已选择${form.bookIds.size}个账本",
                        placeholder = "未选择",
                        backgroundColor = backgroundColor,
                        onClick = {
                            onBookSelectTap(
                                onNavigate,
                                focusManager,
                                formState,
                                returnStateKey,
                                scrollState,
                                isInitState,
                                isLinkState,
                                initialUnsavedState
                            )
                        }
                    )
                }
                DividerLine(color = dividerColor)
                TogglePairRow(
                    label = "使用车商记车型辅助核算",
                    offText = "不使用",
                    onText = "使用",
                    checked = form.useCar,
                    backgroundColor = backgroundColor,
                    onToggle = {
                        onUseCarToggle(formState)
                    }
                )
                Spacer(modifier = Modifier.height(80.dp))
            }
        }

        // Enabled only when the company name has non-blank text and no submission is running.
        BottomCreateBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            label = if (isInit) "立即初始化" else "立即新建",
            enabled = form.name.isNotBlank() && !isSubmitting,
            backgroundColor = backgroundColor,
            dividerColor = dividerColor,
            onClick = {
                onCreateTap(
                    focusManager,
                    formState,
                    isLinkState,
                    isInitState,
                    scope,
                    isSubmittingState,
                    returnStateKey,
                    onNavigate,
                    logger
                )
            }
        )
        // The pickers are declared last in the Box, so they draw above the form and the bottom
        // bar.
        LabelDatePicker(datePickerController)
        LabelPicker(labelPickerController)
    }
}

@Composable
private fun DividerLine(color: Color) {
    Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(color))
}

@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = modifier.fillMaxWidth().height(50.dp).background(backgroundColor).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            fontSize = 14.sp,
            color = colorResource(R.color.color_323232),
            modifier = Modifier.width(120.dp)
        )
        // The focus requester is attached only when one is passed, which here is the company name
        // field alone. It is applied before the end padding.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f)
                .let { textModifier ->
                    focusRequester?.let { textModifier.focusRequester(it) } ?: textModifier
                }
                .padding(end = 10.dp),
            singleLine = true,
            textStyle = TextStyle(
                fontSize = 14.sp,
                color = colorResource(R.color.color_323232),
                textAlign = TextAlign.End
            ),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder sits behind the empty inner field in the same end-aligned
                    // box, so it reads as right-aligned hint text.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            fontSize = 14.sp,
                            color = colorResource(R.color.color_969696)
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

@Composable
private fun SelectRow(
    label: String,
    value: String,
    placeholder: String,
    backgroundColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(backgroundColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, fontSize = 14.sp, color = colorResource(R.color.color_323232), modifier = Modifier.width(120.dp))
        Spacer(modifier = Modifier.weight(1f))
        // Empty values show the placeholder in grey, and real values show in the darker text
        // colour.
        Text(
            text = value.ifEmpty { placeholder },
            fontSize = 14.sp,
            color = if (value.isEmpty()) colorResource(R.color.color_969696) else colorResource(R.color.color_323232)
        )
        Icon(
            painter = painterResource(R.drawable.ic_common_right_arrow_gray),
            contentDescription = null,
            tint = Color.Unspecified
        )
    }
}

@Composable
private fun TogglePairRow(
    label: String,
    offText: String,
    onText: String,
    checked: Boolean,
    backgroundColor: Color,
    onToggle: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).background(backgroundColor).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, fontSize = 14.sp, color = colorResource(R.color.color_323232), modifier = Modifier.width(120.dp))
        Spacer(modifier = Modifier.weight(1f))
        // Both side labels and the switch call the same onToggle, so tapping either label flips
        // the state. Tapping the already-highlighted label also flips it rather than confirming
        // it.
        Text(
            text = offText,
            fontSize = 14.sp,
            color = if (checked) colorResource(R.color.color_969696) else colorResource(R.color.color_FF7D07),
            modifier = Modifier.padding(end = 12.dp).clickable(onClick = onToggle)
        )
        Switch(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = SwitchDefaults.colors(
                checkedTrackColor = colorResource(R.color.color_FF7D07),
                checkedThumbColor = colorResource(R.color.color_FFFFFF)
            )
        )
        Text(
            text = onText,
            fontSize = 14.sp,
            color = if (checked) colorResource(R.color.color_FF7D07) else colorResource(R.color.color_969696),
            modifier = Modifier.padding(start = 12.dp).clickable(onClick = onToggle)
        )
    }
}

@Composable
private fun BottomCreateBar(
    modifier: Modifier,
    label: String,
    enabled: Boolean,
    backgroundColor: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    Column(modifier = modifier.fillMaxWidth().background(backgroundColor)) {
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(dividerColor))
        // The disabled colours keep white text on a pale fill, so the button still reads as the
        // create action while blocked.
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 10.dp)
                .height(44.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.color_FF7D07),
                contentColor = colorResource(R.color.color_FFFFFF),
                disabledContentColor = colorResource(R.color.color_FFFFFF),
                disabledContainerColor = colorResource(R.color.color_FFE2C2)
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
        ) { Text(text = label, fontSize = 14.sp) }
    }
}
