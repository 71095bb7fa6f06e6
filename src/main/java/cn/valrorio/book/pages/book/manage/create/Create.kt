/*
 * Renders the new-book page and sends the create request. The page keeps its state in remembered
 * MutableState holders and passes the holders themselves to the top-level helpers, so code outside
 * composition reads and writes the same state that drives the UI. When params arrive, they are
 * parsed into a route state; invalid params send the user back, and valid ones load the user's own
 * administrator, non-overview books for the optional selection list. Submitting checks the name
 * and user, calls the create request on the IO dispatcher, reads code or status from a loosely
 * shaped response, works out the new book's id, selects it, fires reload events and opens the main
 * page. The as* converters at the end turn Maps, JSONObjects, JSON strings, numbers and booleans
 * into the maps, lists and scalars the rest of the code expects.
 */
package cn.valrorio.book.pages.book.manage.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.draw.clip
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.StorageUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * 账本名称输入框渲染状态。
 */
private data class CreateBookNameInputState(
    val hasFocus: Boolean,
    val showActiveHint: Boolean
)

/**
 * 新建账本页面入口。
 */
@Composable
fun BookManageCreatePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookManageCreatePage") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // A single FocusRequester survives recomposition. BookNameRow attaches it to the name field,
    // and the auto-focus handler uses it, so both must receive this same instance.
    val bookNameFocusRequester = remember { FocusRequester() }

    // 状态对象本身需要传给提交、加载等辅助函数，供其读写
    val routeStateHolder = remember(params) { mutableStateOf(params.toCreatePageRouteState()) }
    var routeState by routeStateHolder
    val bookNameState = remember { mutableStateOf("") }
    var bookName by bookNameState
    // Ids are kept in tap order. toggleBook appends an id when it is selected and removes it when
    // it is deselected.
    val selectedBookIdsState = remember { mutableStateOf<List<Long>>(emptyList()) }
    val selectedBookIds by selectedBookIdsState
    val overviewBooksState = remember { mutableStateOf<List<Book>>(emptyList()) }
    // Records whether the length-limit toast was already shown during the current stretch at the
    // limit. This keeps the toast from appearing on every keystroke until the name drops below the
    // limit.
    val limitToastShownState = remember { mutableStateOf(false) }
    // Set to true inside the submit coroutine and cleared in its finally block. submitCreate
    // returns early while it is true.
    val isSubmittingState = remember { mutableStateOf(false) }
    val isSubmitting by isSubmittingState
    // Starts false, so the name field is disabled until the LaunchedEffect below or the auto-focus
    // handler sets it to true.
    val nameInputEnabledState = remember { mutableStateOf(false) }
    var nameInputEnabled by nameInputEnabledState
    // Read from the top-level params, not from the nested param or data map that route parsing
    // uses. An absent or unparsable value gives 0, and 0 turns auto-focus off.
    val routeAutoFocusRequestId = params["__routeAutoFocusRequestId"].asLong()

    val colorBg = colorResource(R.color.color_F0F0F0)
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorText = colorResource(R.color.color_000000)
    val colorGray = colorResource(R.color.color_333333)
    val colorHint = colorResource(R.color.color_A9A9A9)
    val colorDivider = colorResource(R.color.color_DCDCDC)
    val colorRed = colorResource(R.color.color_C40000)

    // Runs again whenever params changes. The route is invalid only when type is present but is
    // not a string; in that case the page shows a fail toast and goes back before any books are
    // loaded.
    LaunchedEffect(params) {
        // Name input is enabled for each new route; the auto-focus effect, which receives this
        // same state holder, only moves focus into it.
        nameInputEnabled = true
        routeState = params.toCreatePageRouteState()
        if (!routeState.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }

        // Books are loaded for every valid route, even though the list is shown only for overview
        // routes.
        loadBooks(overviewBooksState)
    }

    // Keyed by the request id, so a new id disposes the old event subscription and registers a new
    // one for that id.
    DisposableEffect(routeAutoFocusRequestId) {
        registerAutoFocus(
            seq = routeAutoFocusRequestId,
            scope = scope,
            controller = keyboardController,
            nameInputRequester = bookNameFocusRequester,
            focusRequestedState = nameInputEnabledState,
            disposableEffectScope = this
        )
    }
    DisposableEffect(Unit) {
        // Returns a dispose result with nothing to clean up.
        DisposeObserver()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(color = colorBg)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(color = colorBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The selection is deduplicated and sorted before the unsaved-changes check. Selecting
            // 7 then 3 gives the same list as selecting 3 then 7, because [7, 3] and [3, 7] both
            // become [3, 7].
            NavBar(
                title = if (routeState.isOverview) "新建总览账本" else "新建账本",
                onBackClick = { runAndHide(onBack, keyboardController, focusManager) },
                confirmUnsavedChanges = rememberHasUnsavedChanges(
                    listOf(bookName, selectedBookIds.distinct().sorted()),
                    false,
                    routeState
                ),
                onSaveUnsavedChanges = {
                    submitCreate(
                        scope = scope,
                        controller = keyboardController,
                        focusManager = focusManager,
                        submittingState = isSubmittingState,
                        nameState = bookNameState,
                        routeStateHolder = routeStateHolder,
                        logger = logger,
                        onNavigate = onNavigate,
                        selectedBookIdsState = selectedBookIdsState
                    )
                }
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(color = colorBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Every edit goes through onBookNameChange, which cuts the text to
                // BOOK_NAME_MAX_LENGTH characters before storing it.
                BookNameRow(
                    value = bookName,
                    focusRequester = bookNameFocusRequester,
                    inputEnabled = nameInputEnabled,
                    cardBg = colorWhite,
                    primaryTextColor = colorGray,
                    titleColor = colorText,
                    secondaryTextColor = colorHint,
                    redColor = colorRed,
                    onValueChange = {
                        onBookNameChange(
                            nameState = bookNameState,
                            nameWarningShownState = limitToastShownState,
                            next = it
                        )
                    }
                )

                // Only overview routes show the selectable book list. Other routes fill the same
                // space with a weighted Spacer, so the bottom bar stays at the bottom.
                if (routeState.isOverview) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(color = colorBg)
                    ) {
                        bookListContent(
                            colorWhite = colorWhite,
                            colorText = colorText,
                            colorHint = colorHint,
                            colorDivider = colorDivider,
                            colorRed = colorRed,
                            colorBg = colorBg,
                            books = overviewBooksState,
                            keyboardController = keyboardController,
                            focusManager = focusManager,
                            selectedBookIds = selectedBookIdsState,
                            lazyListScope = this
                        )
                    }
                } else {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }

            // This value only sets the button colour; a click still reaches submitCreate, which
            // repeats the blank-name and in-flight checks itself. For example, " abc " passes,
            // while "   " does not.
            val canSubmit = bookName.trim().isNotEmpty() && !isSubmitting
            BottomCreateBar(
                enabled = canSubmit,
                cardBg = colorWhite,
                activeColor = colorRed,
                disabledColor = colorHint,
                onClick = {
                    submitCreate(
                        scope = scope,
                        controller = keyboardController,
                        focusManager = focusManager,
                        submittingState = isSubmittingState,
                        nameState = bookNameState,
                        routeStateHolder = routeStateHolder,
                        logger = logger,
                        onNavigate = onNavigate,
                        selectedBookIdsState = selectedBookIdsState
                    )
                }
            )
        }
    }
}

/**
 * 账本名称最大长度。
 */
private const val BOOK_NAME_MAX_LENGTH = 12
/**
 * 新建账本接口路径。
 */
private const val CREATE_BOOK_API = "accountBook/create/v2"
/**
 * 主面板路由。
 */
private const val MAIN_PAGE_ROUTE = "pages/MainPage"
/**
 * 会员页面路由。
 */
private const val VIP_ROUTE = "pages/payment/vip/vip"

private fun emitEmpty() {}

private fun navigateEmpty(route: String, params: Map<String, Any>) {}

/**
 * These plain reads and writes of the state holders let the non-composable helpers below work on
 * the same MutableState objects that the page remembers.
 */
private fun routeState(state: MutableState<CreatePageRouteState>): CreatePageRouteState {
    return state.value
}

private fun nameText(state: MutableState<String>): String {
    return state.value
}

private fun selectedBookIds(state: MutableState<List<Long>>): List<Long> {
    return state.value
}

private fun books(state: MutableState<List<Book>>): List<Book> {
    return state.value
}

private fun isNameWarningShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setNameWarningShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun submitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun focusRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFocusRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Hides the input in three steps: the Compose keyboard controller if there is one, a forced clear
 * of focus, and then the platform keyboard call from Uni. Every submit, toggle and back action
 * runs this first.
 */
private fun hideInput(controller: SoftwareKeyboardController?, focusManager: FocusManager) {
    controller?.hide()
    focusManager.clearFocus(true)
    Uni.hideKeyboard()
}

/**
 * A missing or non-positive user id gives an empty list. Otherwise, only books owned by this user
 * are kept, where the role is administrator (管理员) and the type is not overview (总览账本). This means
 * an overview book never offers other overview books.
 */
private fun loadBooks(booksState: MutableState<List<Book>>) {
    val userId = userService.user.userId
    val books = if (userId <= 0L) {
        emptyList()
    } else {
        bookService.books.filter { book ->
            book.userId == userId &&
                book.bookRole == "管理员" &&
                book.bookType != "总览账本"
        }
    }
    setBookListState(booksState, books)
}

private fun onBookNameChange(
    nameState: MutableState<String>,
    nameWarningShownState: MutableState<Boolean>,
    next: String
) {
    // take never returns more than 12 characters, so a pasted 20-character name is stored as its
    // first 12 characters.
    val limited = next.take(BOOK_NAME_MAX_LENGTH)
    setStringState(nameState, limited)
    // Reaching exactly 12 characters already counts as exceeded. Typing the 12th character shows
    // the toast once, and deleting back to 11 resets the flag so that the next time the name
    // reaches 12 the toast shows again.
    val exceeded = next.length >= BOOK_NAME_MAX_LENGTH || limited.length >= BOOK_NAME_MAX_LENGTH
    if (!exceeded) {
        setNameWarningShown(nameWarningShownState, false)
        return
    }

    // The toast text states the limit separately from BOOK_NAME_MAX_LENGTH, so the two must be
    // changed together.
    if (!isNameWarningShown(nameWarningShownState)) {
        Uni.showToast("账本名称不超过12个字")
        setNameWarningShown(nameWarningShownState, true)
    }
}

/**
 * Hides the keyboard before flipping the selection, so tapping a row also ends name editing.
 */
internal fun toggleBook(
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    selectedBookIdsState: MutableState<List<Long>>,
    bookId: Long
) {
    hideInput(controller, focusManager)
    val current = selectedBookIds(selectedBookIdsState)
    // A selected id is removed, and removing it drops every copy. An unselected id is appended, so
    // toggling 5 on [3] gives [3, 5], and toggling 5 again gives [3].
    val next = if (current.contains(bookId)) {
        current.filterNot { it == bookId }
    } else {
        current + bookId
    }
    setIdListState(selectedBookIdsState, next)
}

/**
 * A blank message falls back to the default VIP text. Only the confirm button navigates to the VIP
 * page with up=1; cancelling just closes the dialog.
 */
private fun showVipDialog(onNavigate: (String, Map<String, Any>) -> Unit, message: String) {
    Uni.showModal(
        title = "提示",
        content = message.ifBlank { "需要升级VIP" },
        showCancel = true,
        cancelText = "取消",
        confirmText = "立即升级VIP"
    ) { result: UniShowModalResult ->
        if (result.confirm) {
            onNavigate("pages/payment/vip/vip", mapOf("up" to 1))
        }
    }
}

/**
 * Validates synchronously, then does the network work in a coroutine. The request carries the
 * trimmed name, the isOverview flag and the selected ids as they are at launch. Both the bottom
 * button and the NavBar save action go through here.
 */
private fun submitCreate(
    scope: CoroutineScope,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    submittingState: MutableState<Boolean>,
    nameState: MutableState<String>,
    routeStateHolder: MutableState<CreatePageRouteState>,
    logger: Logger,
    onNavigate: (String, Map<String, Any>) -> Unit,
    selectedBookIdsState: MutableState<List<Long>>
) {
    // Input is hidden even when the call then returns early.
    hideInput(controller, focusManager)
    // The flag is set only once the launched coroutine runs, so this check stops repeats after
    // that point.
    if (submitting(submittingState)) {
        return
    }

    val name = nameText(nameState).trim()
    if (name.isBlank()) {
        // The prompt depends on the route: overview routes ask for an overview book name, and
        // other routes ask for a book name.
        Uni.showToast(if (routeState(routeStateHolder).isOverview) "请输入总览账本名称" else "请输入账本名称")
        return
    }

    // A non-positive user id stops the submit with a re-login message before any request is made.
    val userId = userService.user.userId
    if (userId <= 0L) {
        Uni.showFailToast("用户信息异常，请重新登录后重试")
        return
    }

    // The coroutine belongs to the page's composition scope, so leaving the page cancels it; the
    // catch block below handles that cancellation separately.
    scope.launch {
        setSubmitting(submittingState, true)
        Uni.showLoading("正在新建账本")
        try {
            val createRequest = CreateBookRequest(
                userId,
                name,
                routeState(routeStateHolder).isOverview,
                selectedBookIds(selectedBookIdsState)
            )
            // The request block is built on the caller's thread and invoked on the IO dispatcher.
            // Its result is used as a string-keyed map.
            val response = withContext(Dispatchers.IO) {
                createBookResponseBlock(createRequest)()
            }

            // code falls back to status when code is missing or unparsable. {"status":"200"} gives
            // 200, {"code":"x","status":200} gives 200, and a response with neither gives 0, which
            // is treated as a failure.
            val code = response.responseCode()
            if (code != 200) {
                Uni.hideLoading()
                // 600 opens the VIP upgrade dialog instead of the plain failure toast; both paths
                // hide loading first.
                if (code == 600) {
                    showVipDialog(onNavigate, response.responseMsg("需要升级VIP"))
                } else {
                    Uni.showFailToast(response.responseMsg("新建失败"))
                }
                return@launch
            }

            val responseData = response["data"]
            // The id is taken from the response before the books are refreshed. The book name is
            // passed as a fallback for matching inside a returned book list.
            val createdBookId = resolveCreatedBookId(responseData, name)
            withContext(Dispatchers.IO) {
                bookService.refreshBooks()
            }

            val selectedBookId = applyCreatedBookSelection(
                data = responseData,
                createdBookId = createdBookId,
                createdBookName = name,
                createdUserId = userId
            )
            // A result of 0 means no id could be resolved. This is only logged; the page still
            // reports success and navigates.
            if (selectedBookId <= 0L) {
                logger.warn("[BookManageCreate] created book not found after create", "name=$name")
            }

            Uni.hideLoading()
            Uni.showSuccessToast("新建成功")
            // Waits 1.1 s after the success toast, then opens tab index 0 of the main page.
            delay(1100L)
            onNavigate("pages/MainPage", mapOf("index" to 0))
        } catch (error: Throwable) {
            // Cancellation hides the loading indicator and is rethrown, so the coroutine finishes
            // as cancelled instead of showing the network-error toast.
            if (error is CancellationException) {
                Uni.hideLoading()
                throw error
            }
            // Any other failure, including a malformed response, is reported as a network error,
            // and loading is hidden here because the success path never got to hide it.
            logger.error("[BookManageCreate] create failed", error.message ?: "")
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on every exit, including the early return for a non-200 code and cancellation,
            // so the submit flag is always cleared.
            setSubmitting(submittingState, false)
        }
    }
}

/**
 * Subscribes to the route auto-focus ready event and returns the dispose result for the calling
 * DisposableEffect. Disposing it removes the listener by the id returned from EventUtil.on.
 */
private fun registerAutoFocus(
    seq: Long,
    scope: CoroutineScope,
    controller: SoftwareKeyboardController?,
    nameInputRequester: FocusRequester,
    focusRequestedState: MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    val eventId = EventUtil.on(
        "main.routeAutoFocus.ready",
        { payload ->
            val payloadMap = payload.asMap()
            // The payload may be a Map, a JSONObject or a JSON string. Anything else, or a missing
            // id, gives 0.
            val payloadSeq = payloadMap?.get("__routeAutoFocusRequestId").asLong()
            // A seq of 0 never matches, so routes without a request id never auto-focus. With seq
            // 42, only a payload carrying 42 triggers focus; 41 or a missing id do not.
            if (seq != 0L && payloadSeq == seq) {
                scope.launch {
                    autoFocusSubscription(
                        controller = controller,
                        focusRequesterState = nameInputRequester,
                        focusRequestedState = focusRequestedState
                    )
                }
            }
        }
    )
    return disposableEffectScope.onDispose {
        EventUtil.off(eventId)
    }
}

/**
 * Runs on the page scope after a matching ready event. It enables the field, tries to focus it and
 * open the Compose keyboard, and then calls the platform keyboard.
 */
private fun autoFocusSubscription(
    controller: SoftwareKeyboardController?,
    focusRequesterState: FocusRequester,
    focusRequestedState: MutableState<Boolean>
) {
    // The field must be enabled to accept focus, so the flag is set before focus is requested.
    setFocusRequested(focusRequestedState, true)
    // Exceptions from the focus calls, such as a requester that is not attached yet, are swallowed
    // here. The platform keyboard call below still runs either way.
    runCatching {
        focusRequesterState.requestFocus()
        focusRequesterState.captureFocus()
        controller?.show()
    }
    Uni.showKeyboard("")
}

/**
 * Hides the keyboard and clears focus before running the action, so leaving the page does not
 * leave the keyboard open.
 */
private fun runAndHide(
    action: () -> Unit,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager
) {
    hideInput(controller, focusManager)
    action()
}

/**
 * Fills the LazyColumn with a header item, one item per book and one trailing item. The book list
 * is read from its state holder each time this content is built.
 */
private fun bookListContent(
    colorWhite: Color,
    colorText: Color,
    colorHint: Color,
    colorDivider: Color,
    colorRed: Color,
    colorBg: Color,
    books: MutableState<List<Book>>,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    selectedBookIds: MutableState<List<Long>>,
    lazyListScope: LazyListScope
) {
    val list = books(books)
    lazyListScope.item { OverviewHeader(colorBg, colorHint) }
    // Each row is keyed through IndexedItemKey with a bookId selector; the row itself gets the
    // index, the whole list and the selection holder.
    lazyListScope.items(list.size, key = IndexedItemKey({ book: Book -> book.bookId }, list)) { index ->
        BookManageListItem(index, list, colorWhite, colorText, colorHint, colorDivider, colorRed, keyboardController, focusManager, selectedBookIds)
    }
    lazyListScope.item(content = `ComposableSingletons$CreateKt`.bottomSpacer)
}

/**
 * A single-line row with a fixed label on the left and a right-aligned text field. The field's
 * value and enabled flag come entirely from the caller.
 */
@Composable
private fun BookNameRow(
    value: String,
    focusRequester: FocusRequester,
    inputEnabled: Boolean,
    cardBg: Color,
    primaryTextColor: Color,
    titleColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onValueChange: (String) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .height(55.dp)
            .background(cardBg)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "账本名称",
            color = primaryTextColor,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Medium
        )
        // Disabled while inputEnabled is false, so it cannot be focused or edited until the page
        // or the auto-focus handler enables it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp)
                .focusRequester(focusRequester),
            enabled = inputEnabled,
            textStyle = TextStyle(
                color = titleColor,
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(redColor),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder is drawn only while the value is empty, in the same
                    // right-aligned box under the inner text field, so the cursor and the hint
                    // share one position.
                    if (value.isEmpty()) {
                        Text(
                            text = "请输入账本名称",
                            modifier = Modifier.fillMaxWidth(),
                            color = secondaryTextColor,
                            fontSize = displayService.getFontSize(15f).sp,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/**
 * A fixed-height header with two centred hint lines shown above the selectable books.
 */
@Composable
private fun OverviewHeader(
    pageBg: Color,
    secondaryTextColor: Color
) {
    Column(
        Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(pageBg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "请选择需要同步到总览账本里的默认账本",
            color = secondaryTextColor,
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.Center
        )
        Text(
            text = "(仅可同步自己账号创建的默认账本)",
            modifier = Modifier.padding(top = 2.dp),
            color = secondaryTextColor,
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Draws one selectable book row. Its state comes only from the book and the selected flag, and a
 * tap anywhere on the row calls onClick.
 */
@Composable
internal fun OverviewBookRow(
    book: Book,
    selected: Boolean,
    cardBg: Color,
    titleColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    redColor: Color,
    onClick: () -> Unit
) {
    // Books linked to a bookset get an extra line with the bookset name
    val linked = (book.bookset?.bsId ?: 0L) > 0L

    // A linked book needs room for the extra bookset line, so its row is 96 dp instead of 76 dp.
    Column(
        Modifier
            .fillMaxWidth()
            .height(if (linked) 96.dp else 76.dp)
            .background(cardBg)
            .clickable { onClick() }
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp, top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .width(39.dp)
                    .height(24.dp)
                    .padding(end = 5.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Overview books (总览账本) use the overview icon; every other type uses the plain
                // book icon.
                Image(
                    painter = painterResource(
                        if (book.bookType == "总览账本")
                            R.drawable.book_overview else R.drawable.book
                    ),
                    contentDescription = null,
                    modifier = Modifier.width(23.dp).height(14.dp),
                    contentScale = ContentScale.Fit
                )
            }
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 5.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    book.bookName,
                    color = titleColor,
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (linked) {
                    Row(
                        Modifier.padding(top = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.link),
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            contentScale = ContentScale.Fit
                        )
                        // Shown only when bsId is positive, so a missing bookset name here
                        // displays as empty text.
                        Text(
                            book.bookset?.booksetName ?: "",
                            Modifier.padding(start = 6.dp),
                            color = secondaryTextColor,
                            fontSize = displayService.getFontSize(12f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                Row(
                    Modifier.padding(top = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RoleMark(book, secondaryTextColor)
                    Box(
                        Modifier
                            .height(18.dp)
                            .border(1.dp, redColor, RoundedCornerShape(4.dp))
                            .padding(horizontal = 3.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "${book.contactCount}人",
                            color = redColor,
                            fontSize = displayService.getFontSize(11f).sp
                        )
                    }
                    // The stock line appears only for a positive count; zero or negative counts
                    // hide it.
                    if (book.stockCount > 0) {
                        Text(
                            "库存${book.stockCount}辆",
                            Modifier.padding(start = 8.dp),
                            color = secondaryTextColor,
                            fontSize = displayService.getFontSize(12f).sp
                        )
                    }
                }
            }
            // The right-hand image reflects the selected flag only; the row does not change the
            // selection itself.
            Image(
                painter = painterResource(
                    if (selected) R.drawable.toggle2 else R.drawable.toggle1
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .width(38.dp)
                    .height(23.dp),
                contentScale = ContentScale.Fit
            )
        }
        // A thin divider is drawn under each row, inside the same clickable column.
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

/**
 * Chooses between an icon and a text label for the book's role; the icon resource is always
 * computed, but it is used only in the icon branch.
 */
@androidx.compose.runtime.Composable
private fun RoleMark(
    book: Book,
    secondaryTextColor: Color
) {
    val roleIconRes = roleIconRes(book)
    // The icon is used when managerRole is set or the role is administrator or partner. For
    // example, role 员工 with managerRole true shows the book_member icon, while role 核心员工 without
    // managerRole shows the text 核心成员.
    if (book.managerRole || book.bookRole == "管理员" || book.bookRole == "合伙人") {
        Image(
            painter = painterResource(roleIconRes),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 10.dp, bottom = 1.dp)
                .width(54.dp)
                .height(12.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        Text(
            text = roleDisplayName(book),
            modifier = Modifier.padding(end = 10.dp),
            color = secondaryTextColor,
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

/**
 * The button ignores enabled for clicks; enabled only selects the active or disabled colour, and
 * onClick runs on every tap.
 */
@androidx.compose.runtime.Composable
private fun BottomCreateBar(
    enabled: Boolean,
    cardBg: Color,
    activeColor: Color,
    disabledColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Takes 92% of the bar width; the rounded shape with a 42 dp radius on a 42 dp height
        // makes the ends fully round.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(42.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(if (enabled) activeColor else disabledColor)
                .clickable { onClick() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "确定新建",
                color = Color.White,
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Selects the new book and returns its id, or 0 if none is found. It prefers the book list inside
 * the response and falls back to the book manager's current books. Whenever an id is resolved, it
 * stores lastBookId, stores lastType 2, selects the book and fires reload events.
 */
private fun applyCreatedBookSelection(
    data: Any?,
    createdBookId: Long,
    createdBookName: String,
    createdUserId: Long
): Long {
    val map = data.asMap()
    val apiBooks = map?.let { findBookList(it) }.orEmpty()
    if (apiBooks.isNotEmpty()) {
        // An id from the response wins. Otherwise the last listed book with the same name is used,
        // so for [{bookId:3,"A"},{bookId:8,"A"}] and name A the result is 8. No match gives 0.
        val resolvedId = createdBookId.takeIf { it > 0L } ?: apiBooks.lastOrNull {
            it["bookName"].asString() == createdBookName
        }?.get("bookId").asLong()
        if (resolvedId > 0L) {
            // Only this path rebuilds the manager's books from the response list before the new
            // book is selected.
            bookManagerService.initializeBooks(
                items = apiBooks,
                lastBookId = resolvedId,
                showBookset = false,
                userId = createdUserId
            )
            StorageUtil.getInstance().put("lastBookId", resolvedId)
            StorageUtil.getInstance().put("lastType", 2)
            bookManagerService.selectBook(resolvedId)
            notifyBookHomeReload()
            return resolvedId
        }
    }

    // Fallback when the response has no usable list or no id could be resolved from it. It again
    // prefers createdBookId, then the last book with the same name, then 0.
    val resolvedId = createdBookId.takeIf { it > 0L } ?: bookManagerService.books.lastOrNull {
        it.bookName == createdBookName
    }?.bookId ?: 0L
    if (resolvedId > 0L) {
        StorageUtil.getInstance().put("lastBookId", resolvedId)
        StorageUtil.getInstance().put("lastType", 2)
        bookManagerService.selectBook(resolvedId)
        notifyBookHomeReload()
    }
    return resolvedId
}

/**
 * All three events carry the same millisecond timestamp token, so listeners receive one shared
 * value for this reload.
 */
private fun notifyBookHomeReload() {
    val token = System.currentTimeMillis()
    EventUtil.fire("book.tabIndex", mapOf("index" to 2L, "token" to token))
    EventUtil.fire("book.stock.reload", mapOf("tag" to "loading", "token" to token))
    EventUtil.fire("book.menus.count.refresh", mapOf("token" to token))
}

/**
 * Reads type from the nested source map. A non-string type makes the route invalid, "all" is kept,
 * and any other string or a missing type becomes an empty type. For example,
 * {"param":{"type":"all"}} gives "all", {"type":1} gives an invalid route, and {"type":"x"} gives
 * "".
 */
private fun Map<String, Any?>.toCreatePageRouteState(): CreatePageRouteState {
    val routeType = routeSource()["type"]
    if (routeType != null && routeType !is String) {
        return CreatePageRouteState(valid = false)
    }
    return CreatePageRouteState(
        type = if (routeType == "all") "all" else ""
    )
}

/**
 * param is tried first, then data, then the params map itself. A value that cannot be read as a
 * map is skipped, so {"param":5,"type":"all"} still reads type from the top level.
 */
private fun Map<String, Any?>.routeSource(): Map<String, Any?> {
    return this["param"].asMap() ?: this["data"].asMap() ?: this
}

/**
 * Maps raw roles to display labels. Partners split on managerRole, and 员工 and any unknown role
 * share the member label.
 */
private fun roleDisplayName(book: Book): String {
    return when {
        book.bookRole == "管理员" -> "账本创建人"
        book.bookRole == "合伙人" && book.managerRole -> "账本管理员"
        book.bookRole == "合伙人" && !book.managerRole -> "账本合伙人"
        book.bookRole == "核心员工" -> "核心成员"
        book.bookRole == "员工" -> "账本成员"
        else -> "账本成员"
    }
}

/**
 * Follows the same role cases as roleDisplayName but returns a drawable, with the member icon used
 * for 员工 and any unknown role.
 */
private fun roleIconRes(book: Book): Int {
    return when {
        book.bookRole == "管理员" -> R.drawable.book_root
        book.bookRole == "合伙人" && book.managerRole -> R.drawable.book_manager
        book.bookRole == "合伙人" && !book.managerRole -> R.drawable.book_partner
        book.bookRole == "核心员工" -> R.drawable.book_core
        book.bookRole == "员工" -> R.drawable.book_member
        else -> R.drawable.book_member
    }
}

/**
 * code is read first, and status is used as its default, so status applies only when code is
 * missing or does not parse as an Int.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * A missing, null or blank msg falls back to the default, so {"msg":"  "} gives the default text.
 * A numeric msg is turned into its string form.
 */
private fun Map<String, Any?>.responseMsg(defaultMessage: String): String {
    return this["msg"].asString(defaultMessage).takeIf { it.isNotBlank() } ?: defaultMessage
}

/**
 * Tries each source of an id in order: the value itself as a number, a bookId field, the last
 * matching entry in a book list, and then the nested data value recursively. A blank name matches
 * any listed book.
 */
private fun resolveCreatedBookId(source: Any?, bookName: String = ""): Long {
    val direct = asLong(source)
    if (direct > 0L) return direct

    val map = asMap(source) ?: return 0L
    val directMapId = asLong(map["bookId"])
    if (directMapId > 0L) return directMapId

    val bookList = findBookList(map)
    val matched = bookList?.lastOrNull { book ->
        bookName.isBlank() || asString(book["bookName"]) == bookName
    }
    val matchedId = asLong(matched?.get("bookId"))
    if (matchedId > 0L) return matchedId

    // Recursion ends when nested is null or not a map, because both then resolve to 0. For
    // example, {"data":{"bookId":9}} gives 0 at the top level and 9 one level down.
    val nested = map["data"]
    if (nested !== source) {
        return resolveCreatedBookId(nested, bookName)
    }
    return 0L
}

/**
 * Checks the keys books, accountBook and list in that order and returns the first non-empty list.
 * List elements that cannot be read as maps are dropped, and the result is null when no key has
 * any.
 */
private fun findBookList(map: Map<String, Any?>): List<Map<String, Any?>>? =
    sequenceOf("books", "accountBook", "list")
        .map { asMapList(map[it]) }
        .firstOrNull { it.isNotEmpty() }

/**
 * Map keys are turned into strings, JSONObjects are converted, and strings are parsed as JSON
 * objects. An unparsable string or any other type gives null instead of throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> value.entries.associate { "${it.key}" to it.value }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

/**
 * Accepts a List, a JSONArray or a JSON array string. Elements that are not maps are dropped, and
 * unparsable input gives an empty list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> = when (value) {
    null, JSONObject.NULL -> emptyList()
    is List<*> -> value.mapNotNull { asMap(it) }
    is JSONArray -> value.toListValue().mapNotNull { asMap(it) }
    is String -> runCatching { JSONArray(value).toListValue().mapNotNull { asMap(it) } }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Converts only the top level, and JSONObject.NULL becomes Kotlin null. Nested JSONObject and
 * JSONArray values are left as they are for asMap and asMapList to convert later.
 */
private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key ->
        when (val item = opt(key)) {
            JSONObject.NULL -> null
            else -> item
        }
    }

/**
 * Builds an index-ordered list of the array, replacing JSONObject.NULL with null and leaving
 * nested values unconverted.
 */
private fun JSONArray.toListValue(): List<Any?> =
    List(length()) { index ->
        when (val item = opt(index)) {
            JSONObject.NULL -> null
            else -> item
        }
    }

/**
 * The JvmName annotations are needed because each receiver extension has the same JVM signature as
 * the top-level function it calls, such as asMap(Object).
 */
@JvmName("asMapOf") private fun Any?.asMap() = asMap(this)
@JvmName("asLongOf") private fun Any?.asLong(defaultValue: Long = 0L) = asLong(this, defaultValue)
@JvmName("asIntOf") private fun Any?.asInt(defaultValue: Int = 0) = asInt(this, defaultValue)
@JvmName("asStringOf") private fun Any?.asString(defaultValue: String = "") = asString(this, defaultValue)

/**
 * Doubles and Floats are truncated, so 12.9 gives 12. Strings are trimmed first, so " 42 " gives
 * 42, while "4.2" gives the default. true gives 1, and any other type gives the default.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> defaultValue
    is Long -> value
    is Int -> value.toLong()
    is Double -> value.toLong()
    is Float -> value.toLong()
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

/**
 * Any Number is converted with toInt, and strings are trimmed and parsed. Booleans give 1 or 0,
 * and anything else gives the default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    null, JSONObject.NULL -> defaultValue
    is Int -> value
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}

/**
 * Only strings, numbers and booleans produce text; maps, lists and other objects give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    null, JSONObject.NULL -> defaultValue
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

/**
 * Returns a dispose result that does nothing when the effect leaves composition.
 */
private fun DisposableEffectScope.DisposeObserver(): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
        }
    }
}

private fun setRouteState(target: MutableState<CreatePageRouteState>, newValue: CreatePageRouteState) {
    target.value = newValue
}

private fun setStringState(target: MutableState<String>, newValue: String) {
    target.value = newValue
}

private fun setIdListState(target: MutableState<List<Long>>, newValue: List<Long>) {
    target.value = newValue
}

private fun setBookListState(target: MutableState<List<Book>>, newValue: List<Book>) {
    target.value = newValue
}
