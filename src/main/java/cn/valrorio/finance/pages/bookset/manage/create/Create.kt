/*
 * Renders a Compose form that creates a new bookset, or initializes one, and submits it to the
 * server. ManageCreatePage keeps the form, mode, link and submit flags in MutableState holders and
 * passes those holders to top-level handlers, which read the current value and replace it with a
 * modified CreateBooksetForm copy. On a fresh entry a LaunchedEffect fills the form, loading the
 * current bookset's id and name from the local database in init mode. When the page comes back
 * from the linked-book page, a snapshot from PageReturnStateStore restores the form, flags and
 * scroll position, and the picked ids arrive through a sticky event or a storage entry. Submitting
 * asks for confirmation and posts the form; on success it saves the returned booksets locally,
 * picks a current one and navigates to the main route.
 */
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
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.Uni
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import org.json.JSONArray
import org.json.JSONObject

private const val VIP_ROUTE = "pages/payment/vip/vip"

private const val MAIN_PAGE_ROUTE = "pages/MainPage"

private const val LINKBOOK_ROUTE = "pages/bookset/manage/linkbook/linkbook"

/**
 * Storage key where openBooks writes the selected ids as comma-joined text; the page deletes it
 * after applying ids or restoring, and again on dispose.
 */
private const val SELECTED_BOOKSET_BOOKS_KEY = "selected_bookset_books"

/**
 * Event name handed to the linked-book page as its "event" parameter; the LaunchedEffect consumes
 * it as a sticky event.
 */
private const val SELECTED_BOOKSET_BOOKS_EVENT = "bookset.create.selectedBooks"

/**
 * Accounting rule choices; value is what form.rule holds and what the server receives, and the
 * first entry is the fallback when form.rule matches none.
 */
private val RuleOptions = listOf(
    RuleOption(0, "小企业会计准则"),
    RuleOption(1, "企业会计准则")
)

/**
 * Page arguments may sit directly in params or be nested under "param"; onNavigate serves both
 * sub-page pushes (linked books, VIP) and the final jump to the main route.
 */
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
    // The key ties a saved return snapshot to the runtime user, mode and bsId, so only the same
    // launch restores it; e.g. user 12 with no mode and no bsId gives "bookset-create|12||0",
    // since asString yields "" and asLong yields 0 for missing values.
    val returnStateKey = remember(params) {
        val pageParams = params["param"].asMap() ?: params
        val mode = pageParams["mode"].asString()
        val bsId = pageParams["bsId"].asLong()
        "bookset-create|${getUserService().getRuntimeUserId()}|${mode}|${bsId}"
    }
    // A non-null snapshot marks a return from the linked-book page; it seeds the states below and
    // makes the LaunchedEffect skip initialization and auto-focus.
    val returnSnapshot = remember(returnStateKey) {
        PageReturnStateStore.take(returnStateKey) as CreateBooksetReturnSnapshot?
    }
    // Scroll resumes at the position saveReturnState recorded, or at the top on a fresh entry.
    val scrollState = rememberScrollState(initial = returnSnapshot?.scrollPosition ?: 0)
    val datePickerController = remember { DatePickerController() }
    val labelPickerController = remember { LabelPickerController() }

    // Form, init flag and link flag are keyed by returnStateKey, so a different key rebuilds them
    // from that key's snapshot or from defaults.
    val formState = remember(returnStateKey) { mutableStateOf(returnSnapshot?.form ?: CreateBooksetForm()) }
    var form by formState
    val isInitState = remember(returnStateKey) { mutableStateOf(returnSnapshot?.isInit ?: false) }
    var isInit by isInitState
    val isLinkState = remember(returnStateKey) { mutableStateOf(returnSnapshot?.isLink ?: false) }
    var isLink by isLinkState
    // Not keyed, so it survives params changes; submitCreate sets it before the request and its
    // finally block clears it.
    val isSubmittingState = remember { mutableStateOf(false) }
    val isSubmitting by isSubmittingState
    // Stays false until the LaunchedEffect has applied initial data and picked ids, so
    // hasUnsavedChanges cannot report edits on a half-loaded form.
    val formInitializedState = remember(params) { mutableStateOf(false) }
    var formInitialized by formInitializedState
    // Baseline for unsaved-change detection; restoring it from the snapshot means edits made
    // before opening the linked-book page still count as unsaved after returning.
    val initialUnsavedState = remember(params) {
        mutableStateOf<CreateBooksetUnsavedSnapshot?>(returnSnapshot?.initialUnsavedSnapshot)
    }
    var initialUnsavedSnapshot by initialUnsavedState

    // Reruns whenever params change; formInitialized is dropped first so the unsaved check is off
    // while the form is being rebuilt.
    LaunchedEffect(params) {
        formInitialized = false
        if (returnSnapshot == null) {
            // Cleared before the suspend call, then recorded after it, so values filled in by
            // initialization (uid, default date, loaded name) are part of the baseline and not
            // seen as edits.
            initialUnsavedSnapshot = null
            initializePage(params, isInitState, formState, isLinkState)
            initialUnsavedSnapshot = CreateBooksetUnsavedSnapshot(
                form = form,
                isLink = isLink
            )
        }
        // Ids delivered by the sticky event win; a null result makes applySelectedBookIds return
        // false and leave the form alone.
        val selectedIds = EventUtil.consumeSticky(SELECTED_BOOKSET_BOOKS_EVENT)
        val appliedFromEvent = applySelectedBookIds(formState, isLinkState, selectedIds)
        // Only on a restored return without an event, the ids openBooks stored are reapplied; an
        // empty stored text maps to null, so nothing is applied when no ids were selected.
        if (!appliedFromEvent && returnSnapshot != null) {
            applySelectedBookIds(
                formState,
                isLinkState,
                StorageUtil.getInstance().getSync(SELECTED_BOOKSET_BOOKS_KEY, "").takeIf { it != "" }
            )
        }
        // Removes the stored ids once they were used or the page was restored, so a later entry
        // does not pick them up.
        if (returnSnapshot != null || appliedFromEvent) {
            StorageUtil.getInstance().delete(SELECTED_BOOKSET_BOOKS_KEY)
        }
        formInitialized = true
        // Only a fresh entry moves focus to the company name field and opens the keyboard.
        if (returnSnapshot != null) return@LaunchedEffect
        // After the pause, requestFocus can throw if the requester is not yet attached to a field;
        // runCatching absorbs that, and the keyboard is shown only when focus succeeded.
        delay(380)
        if (companyNameFocusRequester.runCatching { requestFocus() }.isSuccess) {
            keyboardController?.show()
        }
    }
    // Leaving composition also drops the stored ids, whatever path led out of the page.
    DisposableEffect(Unit) {
        onDispose {
            StorageUtil.getInstance().delete(SELECTED_BOOKSET_BOOKS_KEY)
        }
    }

    val createBooksetColor = colorResource(R.color.color_F0F0F0)
    val backgroundColor = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    // isInit switches the title here and the bottom button label between the init and create
    // texts.
    val title = if (isInit) "初始化账套" else "新建账套"
    // Period text is built from the "year-month" form date; it is blank when either part is
    // missing, which makes SelectRow show its placeholder.
    val datePeriod = form.date.toDatePeriodText()
    // An unknown rule value displays as the first option.
    val rule = RuleOptions.firstOrNull { it.value == form.rule } ?: RuleOptions.first()

    Box(modifier = Modifier.customKeyboardPan().fillMaxSize().background(createBooksetColor)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Unsaved changes exist once the form has loaded and differs from its initial state.
            val hasUnsavedChanges = formInitialized && initialUnsavedSnapshot != null &&
                initialUnsavedSnapshot != CreateBooksetUnsavedSnapshot(form = form, isLink = isLink)
            // Back drops the saved return snapshot before leaving; the right action runs the same
            // validation and confirm flow as the bottom button.
            NavBar(
                title = title,
                onBackClick = { exitPage(returnStateKey, onBack) },
                confirmUnsavedChanges = hasUnsavedChanges,
                onRightClick = {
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

            // weight(1f) gives the scroll area the height left under the nav bar; the bottom
            // padding and trailing spacer keep the last rows clear of the bottom bar drawn over
            // it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(createBooksetColor)
                    .verticalScroll(scrollState)
                    .padding(bottom = 110.dp)
            ) {
                // Only this field gets the focus requester used for auto-focus; onNameChange caps
                // the text at 50 characters.
                FormTextRow(
                    label = "企业名称",
                    value = form.name,
                    placeholder = "填写企业名称",
                    backgroundColor = backgroundColor,
                    modifier = Modifier.padding(top = 10.dp),
                    focusRequester = companyNameFocusRequester,
                    onValueChange = { value ->
                        onNameChange(formState, value)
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
                        onDateClick(datePickerController, focusManager, formState)
                    }
                )
                DividerLine(color = dividerColor)
                // Switch is on only for type 1; onTypeToggle maps 0 to 1 and any other value to 0.
                TogglePairRow(
                    label = "增值税种类",
                    offText = "小规模纳税人",
                    onText = "一般纳税人",
                    checked = form.type == 1,
                    backgroundColor = backgroundColor,
                    onToggle = {
                        onTypeToggle(formState)
                    }
                )
                DividerLine(color = dividerColor)
                SelectRow(
                    label = "会计准则",
                    value = rule.label,
                    placeholder = "请选择",
                    backgroundColor = backgroundColor,
                    onClick = {
                        onRuleClick(labelPickerController, focusManager, formState)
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
                        onApprToggle(formState)
                    }
                )
                DividerLine(color = dividerColor)
                // Read once so the switch and the conditional book row below use the same value in
                // this composition.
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
                // Book selection appears only while linked; with three ids the row shows the count
                // text for 3, with none it shows the placeholder.
                if (isLinkedState) {
                    DividerLine(color = dividerColor)
                    // Tapping saves the page state and opens the linked-book page; the picked ids
                    // come back through the event consumed in the LaunchedEffect.
                    SelectRow(
                        label = "选择关联账本",
                        value = if (form.bookIds.isEmpty()) "" else "已选择${form.bookIds.size}个账本",
                        placeholder = "未选择",
                        backgroundColor = backgroundColor,
                        onClick = {
                            onBooksClick(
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

        // Button is disabled for a blank name or during a request; onCreateTap still checks the
        // trimmed name, so a name of only spaces passes here but is rejected there.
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
        // Pickers come last in the Box so they draw above the form; they stay hidden until a
        // handler calls open on their controller.
        LabelDatePicker(datePickerController)
        LabelPicker(labelPickerController)
    }
}

@Composable
private fun DividerLine(color: Color) {
    // Half-dp line placed between form rows.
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
    // Label column is fixed at 120dp; the input takes the remaining width and is right-aligned.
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
                    // Placeholder is shown only for an empty value and drawn before the inner
                    // field, so the cursor draws over it.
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
    // The whole row is the tap target, not only the arrow.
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
        // Empty value shows the placeholder in gray; a set value is drawn in the dark text color.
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
    // Both side labels and the switch call the same onToggle, and the active side's label is drawn
    // in orange.
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).background(backgroundColor).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, fontSize = 14.sp, color = colorResource(R.color.color_323232), modifier = Modifier.width(120.dp))
        Spacer(modifier = Modifier.weight(1f))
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
    // One-dp divider above the button separates the bar from the scrolling form behind it.
    Column(modifier = modifier.fillMaxWidth().background(backgroundColor)) {
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(dividerColor))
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

/**
 * Handlers read state through .value at call time, so callbacks created in an earlier composition
 * still see the latest form.
 */
private fun readBooksetForm(state: MutableState<CreateBooksetForm>): CreateBooksetForm =
  state.value

private fun readPanelFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePanelFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readEditMode(state: MutableState<Boolean>): Boolean = state.value

private fun writeEditMode(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readLinkFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeLinkFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readExtraFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeExtraFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readUnsavedSnapshot(
  state: MutableState<CreateBooksetUnsavedSnapshot?>
): CreateBooksetUnsavedSnapshot? = state.value

/**
 * Clears focus and hides the keyboard; used before opening pickers, leaving the page and
 * submitting.
 */
private fun hideInput(focusManager: FocusManager) {
  focusManager.clearFocus()
  Uni.hideKeyboard()
}

/**
 * Stores form, flags, unsaved baseline and scroll position under the page key; ManageCreatePage
 * takes it back on return to rebuild its state.
 */
private fun saveReturnState(
  path: String,
  scrollState: ScrollState,
  form: MutableState<CreateBooksetForm>,
  isEdit: MutableState<Boolean>,
  hasLinked: MutableState<Boolean>,
  unsaved: MutableState<CreateBooksetUnsavedSnapshot?>
) {
  PageReturnStateStore.put(
    path,
    CreateBooksetReturnSnapshot(
      form = readBooksetForm(form),
      isInit = readEditMode(isEdit),
      isLink = readLinkFlag(hasLinked),
      initialUnsavedSnapshot = readUnsavedSnapshot(unsaved),
      scrollPosition = scrollState.value
    )
  )
}

/**
 * Removing the snapshot before going back keeps a later entry with the same key from restoring
 * stale input.
 */
private fun exitPage(path: String, onBack: () -> Unit) {
  PageReturnStateStore.remove(path)
  onBack()
}

/**
 * Mode "init" turns on init mode; the form gets the runtime user id, and its date defaults to the
 * current year-month when blank.
 */
private suspend fun initializePage(
  args: Map<String, Any?>,
  isEdit: MutableState<Boolean>,
  form: MutableState<CreateBooksetForm>,
  hasLinked: MutableState<Boolean>
) {
  val param = args["param"].asMap() ?: args
  val mode = param["mode"].asString()
  val userId = getUserService().runtimeUserId
  writeEditMode(isEdit, mode == "init")
  val current = readBooksetForm(form).copy(
    uid = userId,
    date = readBooksetForm(form).date.ifBlank { currentYearMonth() }
  )
  val next = if (readEditMode(isEdit)) {
    // The database lookup runs on the IO dispatcher; only bsId and name are taken from it, and
    // other fields keep their form values.
    val snapshot = withContext(Dispatchers.IO) {
      loadCurrentBooksetSnapshot(userId)
    }
    current.copy(bsId = snapshot.bsId, name = snapshot.name)
  } else {
    current
  }
  writeBooksetForm(form, next)
  // The link switch starts on only if the form already holds book ids.
  writeLinkFlag(hasLinked, next.bookIds.isNotEmpty())
}

// The payload is either a map holding "bookIds" or the id list itself.
private fun applySelectedBookIds(
  state: MutableState<CreateBooksetForm>,
  hasLinked: MutableState<Boolean>,
  payload: Any?
): Boolean {
  // Null means nothing was selected; returning false lets callers try the storage fallback and
  // keep the stored entry.
  if (payload == null) return false
  val map = payload.asMap()
  // A map such as {"bookIds": "[3,0,7]"} gives [3,7] after asLongList drops 0; a plain text "5,6"
  // fails JSON object parsing in asMap, so the text itself is parsed to [5,6].
  val ids = if (map?.containsKey("bookIds") == true) map["bookIds"] else payload
  writeBooksetForm(state, readBooksetForm(state).copy(bookIds = ids.asLongList()))
  // The link flag is forced on whenever a payload exists, even if the parsed id list is empty.
  writeLinkFlag(hasLinked, true)
  return true
}

private fun openDatePicker(
  controller: DatePickerController,
  focusManager: FocusManager,
  state: MutableState<CreateBooksetForm>
) {
  hideInput(focusManager)
  // Selectable range runs from January fifty years back to December of next year, listed newest
  // first.
  val year = Calendar.getInstance().get(Calendar.YEAR)
  controller.open(
    DatePickerOptions(
      mode = DatePickerMode.YEAR_MONTH,
      value = readBooksetForm(state).date,
      start = "${year - 50}-01",
      end = "${year + 1}-12",
      sortOrder = DatePickerSortOrder.DESC,
      onConfirm = { result ->
        val date = result.label.trim().ifBlank { null }
        if (date != null) {
          writeBooksetForm(state, readBooksetForm(state).copy(date = date))
        }
      }
    )
  )
}

private fun openRulePicker(
  controller: LabelPickerController,
  focusManager: FocusManager,
  state: MutableState<CreateBooksetForm>
) {
  hideInput(focusManager)
  // indexOfFirst gives -1 for an unknown rule, so the picker starts on the first option.
  val selectedIndex = RuleOptions
    .indexOfFirst { it.value == readBooksetForm(state).rule }
    .coerceAtLeast(0)
  controller.open(
    LabelPickerOptions(
      data = RuleOptions.map {
        PickerItem(it.label, it.value.toString())
      },
      value = listOf(selectedIndex),
      onConfirm = { result ->
        val rule = result.value.firstOrNull()?.toIntOrNull() ?: 0
        writeBooksetForm(state, readBooksetForm(state).copy(rule = rule))
      }
    )
  )
}

private fun toggleLink(state: MutableState<Boolean>) {
  // Users whose VIP status is the not-opened text get a toast and the flag stays as it was,
  // whether it is on or off.
  if (getUserService().getUser().vip.status == "未开通") {
    Uni.showToast("该功能仅VIP版系统可使用")
    return
  }
  writeLinkFlag(state, !readLinkFlag(state))
}

private fun openBooks(
  pushSubPage: (String, Map<String, Any?>) -> Unit,
  focusManager: FocusManager,
  form: MutableState<CreateBooksetForm>,
  path: String,
  scrollState: ScrollState,
  isEdit: MutableState<Boolean>,
  hasLinked: MutableState<Boolean>,
  unsaved: MutableState<CreateBooksetUnsavedSnapshot?>
) {
  // The return state is saved before navigating so the form can be rebuilt when the linked-book
  // page returns.
  hideInput(focusManager)
  val currentForm = readBooksetForm(form)
  val bookIds = currentForm.bookIds
  saveReturnState(path, scrollState, form, isEdit, hasLinked, unsaved)
  // Ids are stored comma-joined, e.g. [3,7] becomes "3,7" and an empty list becomes empty text,
  // which the restore path treats as no selection.
  StorageUtil.getInstance().put("selected_bookset_books", bookIds.joinToString(","))
  // The linked-book page gets the current ids, the bsId and the event name to reply on; "isSave"
  // is false.
  pushSubPage(
    "pages/bookset/manage/linkbook/linkbook",
    mapOf(
      "bookIds" to bookIds,
      "isSave" to false,
      "bsId" to currentForm.bsId,
      "event" to "bookset.create.selectedBooks"
    )
  )
}

private fun showVipUpgradeDialog(pushSubPage: (String, Map<String, Any?>) -> Unit, content: String) {
  // Only confirming navigates, opening the VIP page with "up" set to 1; cancel just closes the
  // dialog.
  Uni.showModal(
    title = "提示",
    content = content,
    showCancel = true,
    cancelText = "取消",
    confirmText = "立即升级VIP",
    success = { result ->
      if (result.confirm) {
        pushSubPage("pages/payment/vip/vip", mapOf("up" to 1))
      }
    }
  )
}

private fun submitCreate(
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    form: MutableState<CreateBooksetForm>,
    isInit: MutableState<Boolean>,
    returnStateKey: String,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    logger: Logger
) {
    // A request already in flight makes repeated taps return without doing anything.
    if (readForm(isSubmitting)) return
    val userId = userService.runtimeUserId
    // A non-positive runtime user id stops the submit before any state or loading UI changes.
    if (userId <= 0L) {
        Uni.showToast("用户信息异常，请重新登录后重试")
        return
    }

    // The flag is set before the coroutine starts, so a tap landing before the request begins is
    // already rejected.
    setSubmitting(isSubmitting, true)
    val payload = readForm(form).copy(uid = userId)
    // The stored form gets the uid too, so it matches what is sent.
    writeForm(form, payload)

    Uni.showLoading(if (readEditMode(isInit)) "正在初始化" else "正在新建")
    scope.launch {
        // The request is built inside the coroutine from the form value at that moment.
        val request = readForm(form).copy(uid = userId).toRequestMap()
        val path = if (readEditMode(isInit)) "finance/bookset/init" else "finance/bookset/crt"
        try {
            try {
            // Loading is hidden as soon as a response arrives; the catch blocks hide it when the
            // post throws.
            val response = httpManager.post<Map<String, Any?>>(path, request)
            Uni.hideLoading()

            when (response.responseCode()) {
                200 -> {
                    val data = response["data"].asMap()
                    // Entries without a positive bsId are dropped, first by toBookset and then by
                    // the filter.
                    val booksets = data?.get("booksets").asMapList()
                        .mapNotNull { it.toBookset() }
                        .filter { it.bsId > 0L }

                    if (booksets.isNotEmpty()) {
                        // The returned booksets are written to the database on IO before the
                        // manager is set up from the same list.
                        withContext(Dispatchers.IO) {
                            dbManager.saveBooksetEntities(booksets.toBooksetEntities(userId))
                        }

                        // In init mode the form carries the bsId from initializePage, so that
                        // bookset stays current if it is in the response; a result of 0 skips
                        // selectBookset.
                        val selectedBsId = pickNextCurrentBsId(booksets, readForm(form).bsId, userId)
                        booksetManagerService.initializeBooksetsFromModels(booksets, selectedBsId)
                        if (selectedBsId > 0L) {
                            booksetManagerService.selectBookset(selectedBsId)
                        }
                    }

                    Uni.showToast(if (readEditMode(isInit)) "初始化成功" else "新建成功")
                    // The return snapshot is removed before the main route opens at index 0, so a
                    // later entry starts fresh.
                    delay(1100)
                    PageReturnStateStore.remove(returnStateKey)
                    onNavigate("pages/MainPage", mapOf(
                        "index" to 0
                    ))
                }
                // 600: the feature requires a VIP upgrade
                600 -> {
                    showVipUpgradeDialog(
                        onNavigate,
                        response.responseMsg("该功能需要升级VIP")
                    )
                }
                else -> {
                    // Any other code shows the server message, or the init or create failure text
                    // when the message is blank.
                    Uni.showToast(
                        response.responseMsg(
                            if (readEditMode(isInit)) "初始化失败" else "新建失败"
                        )
                    )
                }
            }
            } catch (e: CancellationException) {
                // Loading is hidden and cancellation is rethrown, so the coroutine still ends as
                // cancelled.
                Uni.hideLoading()
                throw e
            } catch (e: Throwable) {
                // Any other failure, such as a network or parsing error, is logged and a generic
                // network toast is shown.
                logger.error("[BooksetCreate] submit failed", e.message ?: "")
                Uni.showToast("网络异常，请稍后再试")
                Uni.hideLoading()
            }
        } finally {
            // Runs on every outcome, cancellation included, so the button enables again.
            setSubmitting(isSubmitting, false)
        }
    }
}

private fun onCreateTap(
    manager: androidx.compose.ui.focus.FocusManager,
    form: MutableState<CreateBooksetForm>,
    linkState: MutableState<Boolean>,
    isInit: MutableState<Boolean>,
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    returnStateKey: String,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    logger: Logger
) {
    // Validation order: the trimmed name must be set, then the linked-book list if linking is on;
    // either failure shows a toast and stops before the modal.
    hideInput(manager)
    if (readForm(form).name.trim().isBlank()) {
        Uni.showToast("请填写企业名称")
        return
    }
    if (readLinkFlag(linkState) && readForm(form).bookIds.isEmpty()) {
        Uni.showToast("请选择关联账本")
        return
    }

    Uni.showModal(
        title = "提示",
        content = if (readEditMode(isInit)) "确定初始化此账套吗?" else "确定新建此账套吗?",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                // With linking off, the book ids are cleared so a selection made earlier is not
                // sent.
                if (!readLinkFlag(linkState)) {
                    writeForm(form, readForm(form).copy(bookIds = emptyList()))
                }
                submitCreate(scope, isSubmitting, form, isInit, returnStateKey, onNavigate, logger)
            }
        }
    )
}

@Composable
private fun registerSelectionListener(
    form: MutableState<CreateBooksetForm>,
    linkState: MutableState<Boolean>
) {
    DisposableEffect(Unit) {
        val listenerId = EventUtil.on("bookset.create.selectedBooks") { payload ->
            if (applySelectedBookIds(form, linkState, payload)) {
                StorageUtil.getInstance().delete("selected_bookset_books")
            }
        }
        onDispose {
            EventUtil.off("bookset.create.selectedBooks", listenerId)
        }
    }
}

private fun onNameChange(form: MutableState<CreateBooksetForm>, it: String) {
    // take(50) keeps only the first 50 characters, e.g. a pasted 60-character name is truncated to
    // 50.
    writeForm(form, readForm(form).copy(name = it.take(50)))
}

private fun onSocialCodeChange(form: MutableState<CreateBooksetForm>, it: String) {
    // The credit code is capped at 50 characters the same way.
    writeForm(form, readForm(form).copy(code = it.take(50)))
}

private fun onDateClick(
    controller: DatePickerController,
    manager: androidx.compose.ui.focus.FocusManager,
    form: MutableState<CreateBooksetForm>
) {
    openDatePicker(controller, manager, form)
}

private fun onTypeToggle(form: MutableState<CreateBooksetForm>) {
    // Flips type 0 to 1; every other value, 1 included, becomes 0.
    writeForm(
        form,
        readForm(form).copy(type = if (readForm(form).type == 0) 1 else 0)
    )
}

private fun onRuleClick(
    controller: LabelPickerController,
    manager: androidx.compose.ui.focus.FocusManager,
    form: MutableState<CreateBooksetForm>
) {
    openRulePicker(controller, manager, form)
}

private fun onApprToggle(form: MutableState<CreateBooksetForm>) {
    writeForm(
        form,
        readForm(form).copy(isAppr = !readForm(form).isAppr)
    )
}

private fun onLinkToggle(linkState: MutableState<Boolean>) {
    toggleLink(linkState)
}

/**
 * Arguments pass positionally to openBooks: pickerVisible becomes its isEdit state,
 * createCategoryDialogVisible its hasLinked state and closingPicker its unsaved baseline.
 */
private fun onBooksClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    manager: androidx.compose.ui.focus.FocusManager,
    form: MutableState<CreateBooksetForm>,
    returnStateKey: String,
    scrollState: ScrollState,
    pickerVisible: MutableState<Boolean>,
    createCategoryDialogVisible: MutableState<Boolean>,
    closingPicker: MutableState<CreateBooksetUnsavedSnapshot?>
) {
    openBooks(
        onNavigate,
        manager,
        form,
        returnStateKey,
        scrollState,
        pickerVisible,
        createCategoryDialogVisible,
        closingPicker
    )
}

private fun onUseCarToggle(form: MutableState<CreateBooksetForm>) {
    writeForm(
        form,
        readForm(form).copy(useCar = !readForm(form).useCar)
    )
}

private fun onCreateClick(
    manager: androidx.compose.ui.focus.FocusManager,
    form: MutableState<CreateBooksetForm>,
    linkState: MutableState<Boolean>,
    isInit: MutableState<Boolean>,
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    returnStateKey: String,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    logger: Logger
) {
    onCreateTap(manager, form, linkState, isInit, scope, isSubmitting, returnStateKey, onNavigate, logger)
}

/**
 * Picks this user's locally stored bookset, preferring the manager's current bsId and otherwise
 * the first stored entry; a missing user or entry yields bsId 0 with a default name.
 */
private suspend fun loadCurrentBooksetSnapshot(userId: Long): BooksetInitSnapshot {
    val fallback = BooksetInitSnapshot(
        bsId = 0L,
        name = defaultBooksetName()
    )
    // A non-positive user id returns the fallback without reading the database.
    if (userId <= 0L) {
        return fallback
    }
    val target = dbManager.listBooksetEntities()
        .filter { it.userId == userId }
        .let { items ->
            if (items.isEmpty()) null
            else {
                val currentBsId = booksetManagerService.getCurrentBsId()
                items.firstOrNull { it.bsId == currentBsId } ?: items.first()
            }
        }
    if (target == null) {
        return fallback
    }
    // jsonData is JSON text, which asMap parses; its non-blank "name" is used first, then the
    // entity name, then the default name.
    val map = target.jsonData.asMap()
    val name = map?.get("name").asString().takeIf { it.isNotBlank() }
        ?: target.name.ifBlank { fallback.name }
    return BooksetInitSnapshot(bsId = target.bsId, name = name)
}

/**
 * The default name is prefixed with the last four characters of the trimmed phone; a phone shorter
 * than four gives the bare default text.
 */
private fun defaultBooksetName(): String {
    val user = userService.getUser()
    val phone = user.phone.trim()
    return if (phone.length >= 4) {
        val suffix = phone.takeLast(4)
        "${suffix}默认账套"
    } else {
        "默认账套"
    }
}

private fun currentYearMonth(): String {
    val now = Calendar.getInstance()
    val year = now.get(Calendar.YEAR).toString()
    // Calendar months start at 0, so the index is raised by one and zero-padded, e.g. index 2
    // becomes "03".
    val month = (now.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
    return "$year-$month"
}

private fun String.toDatePeriodText(): String {
    // Splits on "-" and needs two non-blank leading parts; any further parts are ignored, and text
    // without a dash gives "".
    val parts = split("-")
    return if (parts.size >= 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
        val year = parts[0]
        val month = parts[1]
        "${year}年第${month}期"
    } else {
        ""
    }
}

/**
 * bookIds go out as JSON array text, e.g. [3,7] becomes "[3,7]"; the other fields are sent as they
 * are.
 */
private fun CreateBooksetForm.toRequestMap(): Map<String, Any?> {
    return mapOf(
        "bsId" to bsId,
        "uid" to uid,
        "name" to name,
        "date" to date,
        "rule" to rule,
        "type" to type,
        "code" to code,
        "bookIds" to JSONArray(bookIds).toString(),
        "isAppr" to isAppr,
        "useCar" to useCar
    )
}

internal fun List<Bookset>.toBooksetEntities(userId: Long): List<BooksetEntity> {
    // jsonData stores toMapValue's fields; nested account, corp, books, member list and creator
    // are not part of it.
    return map { item ->
        BooksetEntity(
            userId = userId,
            bsId = item.bsId,
            name = item.name,
            members = item.members,
            uid = item.uid,
            role = item.role,
            date = item.date,
            jsonData = item.toMapValue().toJsonString()
        )
    }
}

// Keeps the current bookset if still present, otherwise prefers the last one owned by the user,
// then the last valid one.
private fun pickNextCurrentBsId(
    list: List<Bookset>,
    currentBsId: Long,
    userId: Long
): Long {
    // Example: with bsIds 4 (uid 9), 5 (uid 2) and 6 (uid 9), current 5 is kept; with current 8
    // and user 9 the result is 6; with user 3 it is 6 as the last valid entry.
    if (currentBsId > 0L && list.any { it.bsId == currentBsId }) {
        return currentBsId
    }
    val owned = list.lastOrNull { it.bsId > 0L && it.uid == userId }
    if (owned != null) {
        return owned.bsId
    }
    val latest = list.lastOrNull { it.bsId > 0L }
    if (latest != null) {
        return latest.bsId
    }
    // No positive bsId in the list gives 0.
    return 0L
}

private fun Map<String, Any?>.toBookset(): Bookset? {
    // A missing or non-positive bsId rejects the entry; other fields fall back to the converter
    // defaults, and nested objects to default instances.
    val bsId = this["bsId"].asLong()
    if (bsId <= 0L) {
        return null
    }
    return Bookset(
        uid = this["uid"].asLong(),
        bsId = bsId,
        name = this["name"].asString(),
        sname = this["sname"].asString(),
        date = this["date"].asString(),
        rule = this["rule"].asInt(),
        type = this["type"].asInt(),
        uptAuth = this["uptAuth"].asBoolean(),
        isAppr = this["isAppr"].asBoolean(),
        useCar = this["useCar"].asBoolean(),
        bookIds = this["bookIds"].asLongList(),
        role = this["role"].asString(),
        roleId = this["roleId"].asLong(),
        pwd = this["pwd"].asString(),
        encLevel = this["encLevel"].asInt(),
        encoder = this["encoder"].asLongList(),
        account = this["account"].asMap()?.let { it.toBooksetAccount() } ?: BooksetAccount(),
        corp = this["corp"].asMap()?.let { it.toBooksetCorp() } ?: BooksetCorp(),
        books = this["books"].asMapList().map { it.toBookLink() },
        members = this["members"].asInt(),
        memberList = this["memberList"].asMapList().map { it.toBooksetMember() },
        creator = this["creator"].asMap()?.let { it.toBooksetCreator() } ?: BooksetCreator()
    )
}

private fun Map<String, Any?>.toBooksetAccount(): BooksetAccount {
    // Maps the "account" object; each missing key becomes an empty string.
    return BooksetAccount(
        taxNum = this["taxNum"].asString(),
        taxPwd = this["taxPwd"].asString(),
        address = this["address"].asString(),
        name = this["name"].asString(),
        phone = this["phone"].asString(),
        pwd = this["pwd"].asString()
    )
}

private fun Map<String, Any?>.toBooksetCorp(): BooksetCorp {
    // Maps the "corp" object by key; each missing key becomes an empty string.
    return BooksetCorp(
        code = this["code"].asString(),
        legalPerson = this["legalPerson"].asString(),
        legalPhone = this["legalPhone"].asString(),
        person = this["person"].asString(),
        phone = this["phone"].asString(),
        address = this["address"].asString(),
        email = this["email"].asString(),
        number = this["number"].asString()
    )
}

private fun Map<String, Any?>.toBooksetCreator(): BooksetCreator {
    // Maps the "creator" object; a missing uid becomes 0.
    return BooksetCreator(
        uid = this["uid"].asLong(),
        name = this["name"].asString(),
        phone = this["phone"].asString(),
        avatar = this["avatar"].asString()
    )
}

private fun Map<String, Any?>.toBooksetMember(): BooksetMember {
    // Maps one "memberList" entry; flags default to false and ids to 0.
    return BooksetMember(
        id = this["id"].asLong(),
        bsId = this["bsId"].asLong(),
        uid = this["uid"].asLong(),
        name = this["name"].asString(),
        alias = this["alias"].asString(),
        phone = this["phone"].asString(),
        avatar = this["avatar"].asString(),
        role = this["role"].asString(),
        roleId = this["roleId"].asLong(),
        uptAuth = this["uptAuth"].asBoolean(),
        master = this["master"].asBoolean()
    )
}

private fun Map<String, Any?>.toBookLink(): BookLink {
    // Maps one "books" entry linking a book id to a bookset.
    return BookLink(
        bsId = this["bsId"].asLong(),
        bookId = this["bookId"].asLong(),
        bookName = this["bookName"].asString(),
        booksetName = this["booksetName"].asString()
    )
}

private fun Bookset.toMapValue(): Map<String, Any?> {
    // Keys match those toBookset reads, so these scalar and list fields can be read back from the
    // stored JSON.
    return mapOf(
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
        "members" to members
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" is used unless it is absent or null, then "status"; with neither, 0 falls into the
    // failure branch.
    return (this["code"] ?: this["status"]).asInt()
}

private fun Map<String, Any?>.responseMsg(fallback: String): String {
    // An absent, null or blank "msg" gives the fallback text.
    return this["msg"].asString(fallback).takeIf { it.isNotBlank() } ?: fallback
}

/**
 * Map keys are turned into strings, JSONObject is converted, and text is parsed as a JSON object;
 * text that does not parse, or any other type, gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * JSONObject.NULL becomes Kotlin null so the as-converters return their defaults; key order
 * follows the object's iterator.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iter = keys()
    while (iter.hasNext()) {
        val key = iter.next()
        val raw = opt(key)
        map[key] = if (raw == JSONObject.NULL) null else raw
    }
    return map
}

/**
 * JSON nulls become Kotlin null here too, keeping the same index positions.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val list = ArrayList<Any?>(length())
    for (i in 0 until length()) {
        val raw = opt(i)
        list.add(if (raw == JSONObject.NULL) null else raw)
    }
    return list
}

/**
 * Elements that are not maps are dropped; unparsable text or any other type gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is Iterable<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }
            .getOrDefault(emptyList())
        else -> emptyList()
    }
}

// Reads positive ids from a JSON array, a collection, an array, a JSON array text or a comma-separated text.
private fun Any?.asLongList(): List<Long> = when (this) {
    is JSONArray -> toListValue()
        .mapNotNull { it.asLong().takeIf { id -> id > 0L } }
    is Iterable<*> -> mapNotNull { it.asLong().takeIf { id -> id > 0L } }
    is Array<*> -> mapNotNull { it.asLong().takeIf { id -> id > 0L } }
    is String -> {
        // Text starting with "[" is parsed as a JSON array, and a parse failure gives an empty
        // list; other text is comma-split, so " 3, x,0,7" gives [3,7].
        val text = trim()
        if (text.startsWith("[")) {
            runCatching {
                JSONArray(text).toListValue()
                    .mapNotNull { it.asLong().takeIf { id -> id > 0L } }
            }.getOrDefault(emptyList())
        } else {
            text.split(",")
                .mapNotNull { item -> item.trim().toLongOrNull()?.takeIf { it > 0L } }
        }
    }
    else -> emptyList()
}

/**
 * Fractions are truncated, e.g. 3.9 becomes 3; non-numeric text gives the default; true gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Long -> this
    is Int -> toLong()
    is Double -> toLong()
    is Float -> toLong()
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Other numbers are narrowed with toInt; non-numeric text gives the default; true gives 1.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Int -> this
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    // Numbers and booleans are stringified, e.g. 12 becomes "12"; maps, lists and other types give
    // the default.
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    // Non-zero numbers are true; text counts only as "true" or "1" in any case, so "yes" is false.
    null, JSONObject.NULL -> defaultValue
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> trim().lowercase().let { it == "true" || it == "1" }
    else -> defaultValue
}

private fun Any?.toJsonString(): String = when (this) {
    is Map<*, *> -> JSONObject(this).toString()
    is Iterable<*> -> JSONArray(this.toList()).toString()
    is Array<*> -> JSONArray(this.toList()).toString()
    is JSONObject, is JSONArray -> this.toString()
    null -> ""
    else -> this.toString()
}

private fun manageCreatePageSetForm(
    state: MutableState<CreateBooksetForm>,
    form: CreateBooksetForm,
) {
    state.value = form
}

private fun manageCreatePageSetSnapshot(
    state: MutableState<CreateBooksetUnsavedSnapshot>,
    snapshot: CreateBooksetUnsavedSnapshot,
) {
    state.value = snapshot
}

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> readForm(state: androidx.compose.runtime.State<T>): T = state.value

private fun <T> setSubmitting(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeBooksetForm(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeForm(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

