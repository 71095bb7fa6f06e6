// Kept out of the build (build/sources/finance.txt): declarations moved here from Manage.kt that nothing
// calls; they are written against another version of the page (names and arguments the rest of
// the package does not have) and would need more than small mends to compile.
package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.services.systemService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.finance.R
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Runs the bookset management page: renaming, opening the member list, transferring, deleting or
 * leaving a bookset, checking a bookset password, and drawing a management screen driven by a
 * state object and an action callback. Several tap handlers pass through a gate: guardReady calls
 * ifInit, which needs a selected bookset with a non-blank date, and then ifPwd, before the action
 * runs. Network steps show a loading indicator, post to a finance/bookset endpoint, hide the
 * indicator, and then either update booksetManagerService and the view on code 200 or show the
 * server message. When bsId is 0, createDefaultBookset runs first, and applyBooksetList picks and
 * stores the selected bookset from the returned list. booksetManageDisposable registers
 * bookset-change, reload and route-transition listeners and removes all three when the effect is
 * disposed.
 */
private suspend fun Manage.onPromptConfirm(input: String) {
  val trimmedName = input.trim()
  // The input is trimmed first, so whitespace-only text such as "   " becomes empty and stops here
  // with a toast, before any default bookset is created or a request is sent.
  if (trimmedName.isEmpty()) {
    Uni.showToast("账套名称不能为空")
    return
  }
  // A default bookset is created first when none is selected yet.
  if (booksetManagerService.bookset.bsId == 0L && !createDefaultBookset()) return
  // bsId is read after the possible default-bookset creation above, so a bookset created there is
  // the one that gets renamed.
  val params = mapOf(
    "uid" to userId,
    "bsId" to booksetManagerService.bookset.bsId,
    "name" to trimmedName,
  )
  try {
    Uni.showLoading("修改中...")
    // The body is cast to a map. A body of another type throws here, and the catch below reports
    // it as a network error.
    val response = httpManager.post("finance/bookset/upt/name?", params) as Map<String, Any?>
    // The loading indicator is hidden before the code is checked, so it closes on both the
    // accepted and the rejected path. The catch hides it when the request throws.
    Uni.hideLoading()
    if (response.responseCode() == 200) {
      // The local name changes only after the server accepts it. syncViewBookset then carries the
      // new name into the displayed bookset.
      booksetManagerService.bookset.name = trimmedName
      syncViewBookset()
      Uni.showToast("修改成功")
    } else {
      // Shows the server's message, or "修改失败" (update failed) when the response has none.
      Uni.showToast(response.responseMsg("修改失败"))
    }
  } catch (error: Throwable) {
    Uni.hideLoading()
    // Only the exception message is logged, not the stack trace.
    logger.error("[BooksetManageComponent] update name failed", error.message)
    Uni.showToast("网络异常，请稍候再试")
  }
}

/**
 * The steps run in this order: password gate, edit permission, behaviour log, then the edit
 * dialog. A failed check returns before the dialog opens.
 */
private fun Manage.onBooksetName() {
  // When ifPwd returns true, the tap stops here. Its own handling is not shown.
  if (ifPwd()) return
  if (!canEdit) {
      Uni.showToast("仅创建人和管理员可修改")
      return
  }
  // The behaviour log runs in its own coroutine inside runCatching. A failed log cannot stop or
  // delay the dialog.
  scope.launch {
    runCatching { systemService.reportBehaviorLog("点击", "修改账套名称") }
  }
  // The dialog is prefilled with the current view name and limited to 30 characters. On confirm, a
  // null content becomes "", which onPromptConfirm then rejects as empty.
  Uni.showModal(
    title = "修改账套名称",
    content = viewBookset.name,
    showCancel = true,
    editable = true,
    cancelText = "取消",
    confirmText = "确定",
    placeholderText = "请输入账套名称",
    maxlength = 30,
    success = { result ->
      if (result.confirm) scope.launch { onPromptConfirm(result.content ?: "") }
    },
  )
}

/**
 * Uses the same password and permission checks as the rename handler. The toast here says the user
 * has no permission to view.
 */
private fun Manage.onBooksetMember() {
  if (ifPwd()) return
  if (!canEdit) {
    Uni.showToast("您暂无权限查看")
    return
  }
  // Ignore taps while a navigation is already in progress.
  if (navigationTransitionRequestId != 0L) return
  val path = "pages/bookset/manage/contacts/contacts/contacts"
  // The route is marked as pressed before the coroutine starts, so the row reacts at once. It is
  // cleared if the bookset cannot be made ready.
  navigationPressedRoute = path
  scope.launch {
    // Short-circuit: createDefaultBookset runs only when no bookset is selected (bsId 0). Its
    // false result cancels the navigation.
    val ready = booksetManagerService.bookset.bsId != 0L || createDefaultBookset()
    if (!ready) {
      navigationPressedRoute = ""
      return@launch
    }
    // bsId is read again here, so a bookset just created by createDefaultBookset is the one passed
    // to the contacts page.
    navigateFromRow(
      path,
      mapOf("bsId" to booksetManagerService.bookset.bsId),
    )
  }
}

/**
 * Navigation comes first, and the behaviour log is sent afterwards. A failure while logging is
 * swallowed by runCatching and does not affect the navigation.
 */
private fun Manage.onTransfer() {
  // Nothing runs unless guardReady finds the bookset initialised and the password check passed.
  guardReady {
    navigateFromRow("pages/bookset/manage/transfer/transfer")
    scope.launch {
      runCatching {
        systemService.reportBehaviorLog(
          eventAction = "点击",
          eventLabel = "点击转让账套",
        )
      }
    }
  }
}

/**
 * Called inside a DisposableEffect. It wires three listeners when the effect starts and returns
 * the result that removes them. A bookset change triggers a reload that uses loadVersion and the
 * changed id. A "bookset.reload" event reloads the bookset. A finished route transition is passed
 * on together with requestId and pendingLabel.
 */
private fun DisposableEffectScope.booksetManageDisposable(
    scope: CoroutineScope,
    loadVersion: MutableLongState,
    loading: MutableState<*>,
    loadError: MutableState<*>,
    members: MutableState<*>,
    bookset: MutableState<*>,
    booksetId: Long,
    logger: Logger,
    requestId: MutableLongState,
    pendingLabel: MutableState<String>,
    pageKey: String,
    scrollState: ScrollState
): DisposableEffectResult {
    // onBooksetChange returns an unsubscribe function, which is kept here for onDispose.
    // EventUtil.on returns a subscription id, which is later handed to EventUtil.off.
    val offBooksetChange = booksetManagerService.onBooksetChange { changedId ->
        onBooksetChangehandler(scope, loadVersion, loading, loadError, members, bookset, booksetId, logger, changedId)
    }
    val reloadSubscriptionId = EventUtil.on("bookset.reload") { event ->
        onReloadHandlerhandler(scope, bookset, booksetId, logger, event)
    }
    val routeTransitionSubscriptionId = EventUtil.on("main.routeTransition.finished") { event ->
        onRouteTransitionFinishedhandler(requestId, pendingLabel, event)
    }
    // All three listeners are removed together, so none of them can fire into state after the
    // composition has left.
    return onDispose {
        offBooksetChange()
        EventUtil.off(reloadSubscriptionId)
        EventUtil.off(routeTransitionSubscriptionId)
    }
}

/**
 * Launches the reload in the given scope, so the change callback returns at once and the reload
 * runs as a coroutine.
 */
private fun onBooksetChangehandler(
    scope: CoroutineScope,
    loadVersion: MutableLongState,
    loading: MutableState<*>,
    loadError: MutableState<*>,
    members: MutableState<*>,
    bookset: MutableState<*>,
    booksetId: Long,
    logger: Logger,
    changedId: Long
) {
    scope.launch {
        reloadAfterBooksetChange(changedId, loadVersion, loading, loadError, members, bookset, booksetId, logger)
    }
}

/**
 * The event payload is not read. Any "bookset.reload" event triggers the same reload of the
 * bookset.
 */
private fun onReloadHandlerhandler(
    scope: CoroutineScope,
    bookset: MutableState<*>,
    booksetId: Long,
    logger: Logger,
    event: Any?
) {
    scope.launch {
        reloadBookset(bookset, booksetId, logger)
    }
}

/**
 * Passes all of its arguments straight to onBooksetName and adds no logic of its own.
 */
private fun onBooksetNameClickhandler(
    editable: Boolean,
    scope: CoroutineScope,
    loading: MutableState<*>,
    loadError: MutableState<*>,
    bookset: MutableState<*>,
    booksetId: Long,
    logger: Logger,
    loadVersion: MutableLongState,
    members: MutableState<*>
) {
    onBooksetName(editable, scope, loading, loadError, bookset, booksetId, logger, loadVersion, members)
}

/**
 * Passes all of its arguments straight to onBooksetMember. Any gating is done by that method.
 */
private fun onBooksetMemberClickhandler(
    editable: Boolean,
    scope: CoroutineScope,
    loading: MutableState<*>,
    loadError: MutableState<*>,
    memberRequestId: MutableLongState,
    bookset: MutableState<*>,
    booksetId: Long,
    logger: Logger,
    requestId: MutableLongState,
    pendingLabel: MutableState<*>,
    members: MutableState<*>,
    pageKey: String,
    scrollState: ScrollState,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    onBooksetMember(
        editable, scope, loading, loadError, memberRequestId, bookset, booksetId, logger,
        requestId, pendingLabel, members, pageKey, scrollState, onNavigate
    )
}

/**
 * Navigation to the link-book page is handed to guardReady as the block to run once its readiness
 * checks pass.
 */
private fun onLinkBookClickhandler(
    pageKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    requestId: MutableLongState,
    pendingLabel: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    loading: MutableState<*>,
    bookset: MutableState<*>,
    booksetId: Long,
    logger: Logger,
    loadVersion: MutableLongState,
    loadError: MutableState<*>,
    members: MutableState<*>
) {
    guardReady(
        loading, bookset, scope, booksetId, logger, loadVersion, loadError, members,
        pageKey, scrollState, requestId, pendingLabel, onNavigate
    ) {
        navigateToLinkBookhandler(pageKey, scrollState, scope, requestId, pendingLabel, onNavigate)
    }
}

// Row clicks run through guardReady, which only navigates once the bookset is ready.
fun subjectRowClick(
    bookId: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    tapTime: MutableLongState,
    busy: MutableState<Boolean>,
    onResult: (String, Long) -> Unit,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    timeoutMs: Long,
    logger: Logger,
    lastTap: MutableLongState,
    confirmed: MutableState<Boolean>,
    input: MutableState<String>,
) {
    // Every argument is forwarded by name. Only the block below is specific to this row.
    guardReady(
        ready = ready,
        message = message,
        scope = scope,
        timeoutMs = timeoutMs,
        logger = logger,
        lastTap = lastTap,
        confirmed = confirmed,
        input = input,
        bookId = bookId,
        scrollState = scrollState,
        tapTime = tapTime,
        busy = busy,
        onResult = onResult,
    ) {
        // The subject page path is the only thing that changes between this handler and the
        // setting and balance handlers below.
        navigateFromRow(
            bookId = bookId,
            scrollState = scrollState,
            scope = scope,
            tapTime = tapTime,
            busy = busy,
            onResult = onResult,
            path = "pages/bookset/manage/subject/subject/subject",
        )
    }
}

/**
 * Works the same way as subjectRowClick but opens the setting page.
 */
fun settingRowClick(
    bookId: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    tapTime: MutableLongState,
    busy: MutableState<Boolean>,
    onResult: (String, Long) -> Unit,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    timeoutMs: Long,
    logger: Logger,
    lastTap: MutableLongState,
    confirmed: MutableState<Boolean>,
    input: MutableState<String>,
) {
    guardReady(
        ready = ready,
        message = message,
        scope = scope,
        timeoutMs = timeoutMs,
        logger = logger,
        lastTap = lastTap,
        confirmed = confirmed,
        input = input,
        bookId = bookId,
        scrollState = scrollState,
        tapTime = tapTime,
        busy = busy,
        onResult = onResult,
    ) {
        // The setting page path is passed together with the same tap and busy state that the other
        // row handlers share.
        navigateFromRow(
            bookId = bookId,
            scrollState = scrollState,
            scope = scope,
            tapTime = tapTime,
            busy = busy,
            onResult = onResult,
            path = "pages/bookset/manage/setting/setting/setting",
        )
    }
}

/**
 * Works the same way as subjectRowClick but opens the balance page.
 */
fun balanceRowClick(
    bookId: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    tapTime: MutableLongState,
    busy: MutableState<Boolean>,
    onResult: (String, Long) -> Unit,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    timeoutMs: Long,
    logger: Logger,
    lastTap: MutableLongState,
    confirmed: MutableState<Boolean>,
    input: MutableState<String>,
) {
    guardReady(
        ready = ready,
        message = message,
        scope = scope,
        timeoutMs = timeoutMs,
        logger = logger,
        lastTap = lastTap,
        confirmed = confirmed,
        input = input,
        bookId = bookId,
        scrollState = scrollState,
        tapTime = tapTime,
        busy = busy,
        onResult = onResult,
    ) {
        // The balance page path is the only argument that differs from the sibling row handlers.
        navigateFromRow(
            bookId = bookId,
            scrollState = scrollState,
            scope = scope,
            tapTime = tapTime,
            busy = busy,
            onResult = onResult,
            path = "pages/bookset/manage/balance/balance/balance",
        )
    }
}

/**
 * Passes every argument on to onTransfer. Any readiness checks happen inside that method.
 */
fun transferClick(
    scope: CoroutineScope,
    bookId: String,
    scrollState: ScrollState,
    tapTime: MutableLongState,
    busy: MutableState<Boolean>,
    onResult: (String, Long) -> Unit,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    timeoutMs: Long,
    logger: Logger,
    lastTap: MutableLongState,
    confirmed: MutableState<Boolean>,
    input: MutableState<String>,
) {
    onTransfer(
        scope = scope,
        bookId = bookId,
        scrollState = scrollState,
        tapTime = tapTime,
        busy = busy,
        onResult = onResult,
        ready = ready,
        message = message,
        timeoutMs = timeoutMs,
        logger = logger,
        lastTap = lastTap,
        confirmed = confirmed,
        input = input,
    )
}

/**
 * Passes every argument on to onDelBookset, including the confirm flag and the onDismiss and
 * onDone callbacks.
 */
fun deleteBooksetClick(
    confirm: Boolean,
    scope: CoroutineScope,
    timeoutMs: Long,
    onDismiss: () -> Unit,
    logger: Logger,
    tapTime: MutableLongState,
    busy: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
    confirmed: MutableState<Boolean>,
    bookId: String,
    scrollState: ScrollState,
    lastTap: MutableLongState,
    input: MutableState<String>,
    onDone: (String, Long) -> Unit,
) {
    onDelBookset(
        confirm = confirm,
        scope = scope,
        timeoutMs = timeoutMs,
        onDismiss = onDismiss,
        logger = logger,
        tapTime = tapTime,
        busy = busy,
        ready = ready,
        message = message,
        confirmed = confirmed,
        bookId = bookId,
        scrollState = scrollState,
        lastTap = lastTap,
        input = input,
        onDone = onDone,
    )
}

// Keeps at most 20 characters of the typed name.
fun nameInputChanged(input: MutableState<String>, it: String) {
    // For example, pasting a 25-character name keeps characters 1 to 20. A name of 20 characters
    // or fewer is stored unchanged.
    setNameState(input, it.take(20))
}

/**
 * Passes the password field, confirm field, visibility flag and focus manager on to onPwd, which
 * does the checking.
 */
fun pwdSubmit(
    pwd: MutableState<String>,
    confirmPwd: MutableState<String>,
    pwdVisible: MutableState<Boolean>,
    focusManager: FocusManager,
) {
    onPwd(
        pwd = pwd,
        confirmPwd = confirmPwd,
        pwdVisible = pwdVisible,
        focusManager = focusManager,
    )
}

/**
 * Passes the visibility flag, the field and the focus manager on to hidePwd.
 */
fun pwdHide(
    pwdVisible: MutableState<Boolean>,
    pwd: MutableState<String>,
    focusManager: FocusManager,
) {
    hidePwd(
        pwdVisible = pwdVisible,
        pwd = pwd,
        focusManager = focusManager,
    )
}

/**
 * Draws the management screen from state and reports user choices as BooksetManageAction values
 * through onAction. One-off commands from state.commanders are turned into activity launches or a
 * back-press event.
 */
@Composable
fun BooksetManageScreen(
    state: BooksetManageScreenState,
    onAction: (BooksetManageAction) -> Unit,
    @StringRes throwBack: Int,
    @StringRes title: Int
) {
    val context = LocalContext.current
    val backPressedActivity = LocalOnBackPressedActivity.current
    val coreScrollState = rememberCoreScrollState()
    // Keyed on state.commanders, so command handling restarts when that object changes. Each
    // command type leads to one activity launch or to a switched-bookset event sent back.
    LaunchedEffect(state.commanders) {
        state.commanders.handle { command ->
            when (command) {
                is LaunchBookset -> context.launchActivity(BooksetListActivityTransformer(ManageType.LAUNCH))
                is JumpManage -> context.launchActivity(NavigationActivityTransformer(command.bookset.id))
                is JumpSwitchedToDashboard -> backPressedActivity.invoke(
                    Event.SwitchedBookset(
                        command.bookset
                    )
                )
                // 去手机扫码添加管理者
                is TabBarData -> context.launchActivity(AddManagerByScanActivityTransformer())
                // 同意管理员授权
                is TabBarRefuse -> context.launchActivity(ReceiveAuthorizedActivityTransformer())
            }
        }
    }
    // Inside the Box, the scrolling column comes first. The role menu, the bookset switcher and
    // the delete question are drawn after it, each only while its isShow flag is set, so they
    // appear on top.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            ManageTitleTopBar(
                throwBack = throwBack,
                title = title,
                scrollState = coreScrollState
            )
            CoreScrollLayout(
                coreScrollState = coreScrollState,
                header = {
                    if (state.currentBookset != null) {
                        // The header exists only when a current bookset is set. A tap sends
                        // ToManageNav with that bookset's id, tag type and role type.
                        BooksetHeader(
                            state.currentBookset,
                            state.tagType,
                            state.managerCount,
                            state.navigationPressed
                        ) {
                            onAction.invoke(
                                BooksetManageAction.ToManageNav(
                                    state.currentBookset.id,
                                    state.currentBookset.tagEnumType,
                                    state.currentBookset.role.type
                                )
                            )
                        }
                    }
                },
                floating = {
                    if (state.currentBooksetManagerRole != BooksetRole.OTHERS) {
                        // Bookset and Manage are always present. Switch is added only with more
                        // than one relation, and AdminAuthorized only for ORIGINAL_HOLDER. For
                        // example, three relations and an original holder give four middle items,
                        // while one relation and another role give two.
                        val middleItems = mutableListOf(TabItem.Bookset(), TabItem.Manage())
                            .apply {
                                if (state.relations.size > 1) {
                                    add(TabItem.Switch())
                                }
                                if (state.currentBooksetManagerRole == BooksetRole.ORIGINAL_HOLDER) {
                                    add(TabItem.AdminAuthorized())
                                }
                            }
                        // Only Switch and AdminAuthorized taps are turned into actions. Taps on
                        // any other tab item fall through the when and do nothing.
                        CoreTabContent(
                            autoDismiss = false,
                            tabItems = TabItem.default(middleItems = middleItems.toTypedArray()),
                            handler = { item ->
                                when (item) {
                                    // 切换账本
                                    is TabItem.Switch -> onAction(BooksetManageAction.Switch)
                                    // 接受管理授权
                                    is TabItem.AdminAuthorized -> onAction(
                                        BooksetManageAction.AdminAuthorized
                                    )
                                }
                            }
                        )
                    }
                },
                matchedPairs = listOf(
                    MatchedPair(
                        ScrollRole.Panel,
                        ScrollRole.Panel,
                        ScrollLayoutModifierScope::pair
                    )
                ),
            ) {
                // Each relation row reports role, name, head icon and status. These are sent as
                // ToSetRole together with the viewer's current role, so permission decisions can
                // be made from both.
                Content(state.relations) { role, name, headIcon, status ->
                    onAction(
                        BooksetManageAction.ToSetRole(
                            currentRole = state.currentBooksetManagerRole,
                            people = role,
                            peopleName = name,
                            peopleTag = status,
                            headIcon = headIcon
                        )
                    )
                }
                // A record tap is dropped when there is no current bookset, because
                // OperationChoice needs one.
                Items(records = state.currentApplicationDetails) {
                    state.currentBookset?.let { bookset ->
                        onAction(BooksetManageAction.OperationChoice(bookset, it))
                    }
                }
            }
        }
        if (state.managerSingleMenu.isShow) {
            // On confirm, a missing current bookset id throws IllegalArgumentException instead of
            // sending an action. The acted-on user's id, role and tag are read from the menu
            // state.
            SingleMenu(
                role = state.managerSingleMenu.people,
                state = state.managerSingleMenu,
                chosen = { singleTag, enableStatus ->
                    onAction(
                        BooksetManageAction.ConfirmRole(
                            currentRole = state.currentBooksetManagerRole,
                            currentBooksetId = state.currentBookset?.id
                                ?: throw IllegalArgumentException("当前账本配置出现问题"),
                            userId = state.managerSingleMenu.people.userId,//被操作用户的userId
                            people = state.managerSingleMenu.singleTag,//被操作用户的角色权限
                            peopleTag = state.managerSingleMenu.singleTagIs,//被操作用户的角色类型
                            changedPeople = singleTag,//被修改后的类新
                            changedPeopleTag = enableStatus//被修改用户的账户类性
                        )
                    )
                },
                dismissRequest = {
                    onAction(BooksetManageAction.CloseManagerSingleSelected)
                }
            )
        }
        if (state.bookSetSwitcherMenu.isShow) {
            // Shows the sorted booksets. Picking one sends SwitchBooksetSingleSelected, and
            // dismissing sends the close action.
            BookSwitcherMenu(
                currentBookset = state.currentBookset,
                bookSetSwitcherSingleMenu = state.bookSetSwitcherMenu,
                sortedBooksets = state.sortedBooksets,
                selectedChange = {
                    onAction(BooksetManageAction.SwitchBooksetSingleSelected(it))
                },
                dismissRequest = {
                    onAction(BooksetManageAction.CloseSwitchBooksetSingleSelected)
                }
            )
        }
        if (state.question.isShow) {
            // The choice throws if no current bookset id is set. The record is read with !!, so a
            // shown question must carry a record.
            DeleteQuestion(
                income = state.question.income,
                expense = state.question.expense,
                left = state.question.left,
                management = state.question.management,
                nonparticipation = state.question.nonparticipation,
                name = state.question.name,
                headIcon = state.question.headIcon,
                choice = { deleteAccountScope ->
                    onAction(
                        BooksetManageAction.DeleteManager(
                            currentRole = state.currentBooksetManagerRole,
                            currentBooksetId = state.currentBookset?.id ?: throw IllegalArgumentException("当前账本配置出现问题"),
                            record = state.question.record!!,
                            deleteAccountScope = deleteAccountScope
                        )
                    )
                },
                dismissRequest = {
                    onAction(BooksetManageAction.ToReset)
                }
            )
        }
    }
}

/**
 * 应用当前用户名下的 bookset 列表。
 * 选中项不存在时依次选择当前账套或第一个。
 */
private fun applyBooksetList(
    bsIdState: MutableLongState,
    pwdState: MutableState<String>,
    pwdFlagState: MutableState<Boolean>,
    pwdHintState: MutableState<String>,
    booksetState: MutableState<Bookset>,
    booksets: List<Bookset>,
    keepBsId: Long
) {
    // The first rule that matches wins: keepBsId if positive and in the list, then the service's
    // current id if positive and in the list, then the first bookset, then 0. Example: keepBsId 5
    // with list [3, 7] and current id 7 selects 7. An empty list gives 0.
    val preferredBsId = when {
        keepBsId > 0L && booksets.any { it.bsId == keepBsId } -> keepBsId
        booksetManagerService.getCurrentBsId() > 0L &&
            booksets.any { it.bsId == booksetManagerService.getCurrentBsId() } ->
            booksetManagerService.getCurrentBsId()

        else -> booksets.firstOrNull()?.bsId ?: 0L
    }
    // The service is loaded with the whole list and the chosen id before selectBookset runs, so
    // the selection refers to a bookset it already holds.
    booksetManagerService.initializeBooksetsFromModels(
        booksets = booksets,
        selectedBsId = preferredBsId
    )
    // A positive id is selected. With 0, the books are re-initialised from the service's own list
    // and the stored lastBooksetId is reset to 0.
    if (preferredBsId > 0L) {
        booksetManagerService.selectBookset(preferredBsId)
    } else {
        bookManagerService.initializeBooksFromModels(
            books = bookManagerService.books,
            selectedBookId = bookManagerService.getCurrentBookId(),
            blacklistConfig = false
        )
        StorageUtil.getInstance().put("lastBooksetId", 0)
    }
    // The password state is synced for the chosen id first, and the view bookset after that, so
    // both reflect the same selection.
    syncSelectionPwdState(
        bsIdState = bsIdState,
        pwdState = pwdState,
        pwdFlagState = pwdFlagState,
        pwdHintState = pwdHintState,
        bsId = preferredBsId
    )
    syncViewBookset(booksetState)
}

/**
 * 为当前用户创建一个默认 bookset。
 */
suspend fun createDefaultBookset(
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    pwdState: MutableState<String>,
    pwdFlagState: MutableState<Boolean>,
    pwdHintState: MutableState<String>,
    booksetState: MutableState<Bookset>
): Boolean {
    // A non-positive userId stops here with a toast, before the loading indicator or any request.
    if (userId <= 0L) {
        Uni.showToast("用户信息异常，请重新登录后重试")
        return false
    }

    try {
        Uni.showLoading()
        // The default bookset takes the name of the bookset currently held in the service.
        val params = mapOf(
            "uid" to userId,
            "name" to booksetManagerService.bookset.name
        )
        val response = httpManager.post<Map<String, Any?>>("finance/bookset/default/crt?", params)
        Uni.hideLoading()

        // A rejected request returns false, so callers such as the member and rename handlers
        // cancel what they were doing.
        if (responseCode(response) != 200) {
            Uni.showToast(responseMsg(response, "创建失败"))
            return false
        }

        // Parsing is lenient. A missing data or booksets entry gives an empty list, and entries
        // that toBookset cannot convert are dropped.
        val data = asMap(response["data"])
        val booksets = asMapList(data?.get("booksets"))
            .mapNotNull { toBookset(it) }
        // An empty list still counts as success: nothing is saved or applied, and callers go on.
        if (booksets.isEmpty()) return true

        // The database write runs on the IO dispatcher and is awaited, so the list is stored
        // before it is applied.
        withContext(Dispatchers.IO) {
            dbManager.saveBooksetEntities(toBooksetEntities(booksets, userId))
        }
        // Callers shown here come only after finding bsId 0, so keepBsId is 0 and the choice falls
        // to the service's current id or the first bookset.
        applyBooksetList(
            bsIdState = bsIdState,
            pwdState = pwdState,
            pwdFlagState = pwdFlagState,
            pwdHintState = pwdHintState,
            booksetState = booksetState,
            booksets = booksets,
            keepBsId = booksetManagerService.bookset.bsId
        )

        return true
    } catch (e: Throwable) {
        // Loading is hidden here too, because the exception may be thrown before the hideLoading
        // after the request runs.
        Uni.hideLoading()
        // Only the message is logged. Any throw, whether from the request, parsing, the database
        // or applyBooksetList, returns false.
        logger.error("[BooksetManageComponent] createDefaultBookset failed", e.message)
        Uni.showToast("网络异常，请稍候再试")
        return false
    }
}

/** 检查初始化设置 */
private fun ifInit(
    scope: CoroutineScope,
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    pwdHintState: MutableState<String>,
    pwdFlagState: MutableState<Boolean>,
    pwdState: MutableState<String>,
    booksetState: MutableState<Bookset>,
    rowKey: String,
    scrollState: ScrollState,
    navBsIdState: MutableLongState,
    navPwdState: MutableState<String>,
    navigate: (String, Map<String, Any?>) -> Unit,
    onReady: () -> Unit
) {
    val bookset = booksetManagerService.bookset
    // A bookset counts as not initialised when none is selected or its date is blank.
    // Whitespace-only counts as blank.
    if (bookset.bsId == 0L || bookset.date.trim().isEmpty()) {
        Uni.showModal(
            content = "当前账套暂未初始化设置，请先设置好之后再使用",
            showCancel = true,
            confirmText = "去设置",
            cancelText = "取消",
            success = { res ->
                if (res.confirm) {
                    // Setup starts only when the user confirms. onReady is not called on this
                    // path, even after setup finishes, so the user has to tap again.
                    scope.launch {
                        setupBookset(userId, logger, bsIdState, pwdHintState, pwdFlagState, pwdState, booksetState, rowKey, scrollState, scope, navBsIdState, navPwdState, navigate)
                    }
                }
            }
        )
        return
    }
    // Reached only when a bookset is selected and its date is set.
    onReady()
}

/** 检查准备就绪 */
private fun guardReady(
    pwdState: MutableState<String>,
    pwdFlagState: MutableState<Boolean>,
    scope: CoroutineScope,
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    pwdHintState: MutableState<String>,
    booksetState: MutableState<Bookset>,
    rowKey: String,
    scrollState: ScrollState,
    navBsIdState: MutableLongState,
    navPwdState: MutableState<String>,
    navigate: (String, Map<String, Any?>) -> Unit,
    onReady: () -> Unit
) {
    // ifInit runs first and ifPwd second. onReady runs only when the bookset is initialised and
    // ifPwd returns false.
    ifInit(
        scope = scope,
        userId = userId,
        logger = logger,
        bsIdState = bsIdState,
        pwdHintState = pwdHintState,
        pwdFlagState = pwdFlagState,
        pwdState = pwdState,
        booksetState = booksetState,
        rowKey = rowKey,
        scrollState = scrollState,
        navBsIdState = navBsIdState,
        navPwdState = navPwdState,
        navigate = navigate,
        onReady = {
            if (ifPwd(pwdState, pwdFlagState)) return@ifInit
            onReady()
        }
    )
}

private suspend fun BooksetManageComponent_confirmDelBookset(
  userId: Long,
  onDone: () -> Unit,
  logger: Logger,
  bsIdState: MutableLongState,
  nameState: MutableState<String>,
  loadingState: MutableState<Boolean>,
  pwdState: MutableState<String>,
  booksetState: MutableState<Bookset>,
  isDelete: Boolean
) {
  // Deleting and leaving share the same flow and endpoint. isDelete only changes the log label,
  // the modal texts and the toasts.
  val action = if (isDelete) "删除" else "退出"
  // A failed behaviour log is ignored and does not stop the request.
  runCatching {
    systemService.reportBehaviorLog(action, "账套")
  }

  val payload = mapOf(
    "uid" to userId,
    "bsId" to booksetManagerService.bookset.bsId
  )

  try {
    Uni.showLoading(if (isDelete) "正在删除账套" else "正在退出账套")
    val response = httpManager.post<Map<String, Any?>>("finance/bookset/del", payload)
    Uni.hideLoading()

    val code = response.responseCode()
    // A rejection is shown in a modal that needs acknowledging, not in a toast. No local state
    // changes.
    if (code != 200) {
      Uni.showModal(
        title = "警告",
        content = response.responseMsg("操作失败"),
        showCancel = false,
        confirmText = "知道了"
      )
      return
    }

    val data = response["data"].asMap()
    // Reads the booksets the server returns after the removal. Items that cannot be converted are
    // dropped.
    val list = data?.get("booksets").asMapList().mapNotNull { item -> item.toBookset() }

    // The user's stored booksets are replaced, not merged, so the removed bookset leaves the
    // database as well.
    withContext(Dispatchers.IO) {
      dbManager.replaceBooksetEntities(userId, list.toBooksetEntities(userId))
    }

    // The remaining list is applied so that a new selection is made, or 0 when nothing is left.
    BooksetManageComponent_applyBooksetList(
      bsIdState = bsIdState,
      nameState = nameState,
      loadingState = loadingState,
      pwdState = pwdState,
      booksetState = booksetState,
      list = list,
      userId = 0L
    )

    Uni.showToast(if (isDelete) "删除账套成功" else "退出账套成功")
    // Waits 1100 ms so the success toast can be seen before the reload event and onDone. The token
    // is the current time, so each event payload differs.
    delay(1100)
    EventUtil.fire("bookset.reload", mapOf("token" to System.currentTimeMillis()))
    onDone()
  } catch (e: Throwable) {
    // The catch covers the request, parsing, database and apply steps, and hides the loading
    // indicator left open by any of them.
    Uni.hideLoading()
    logger.error("[BooksetManageComponent] delete bookset failed", e.message)
    Uni.showToast("网络异常，请稍后再试")
  }
}

/**
 * Gated by guardReady, then asks for confirmation. The request runs only after the user picks the
 * delete or leave button.
 */
private fun BooksetManageComponent_onDelBookset(
  isDelete: Boolean,
  scope: CoroutineScope,
  userId: Long,
  onDone: () -> Unit,
  logger: Logger,
  bsIdState: MutableLongState,
  nameState: MutableState<String>,
  loadingState: MutableState<Boolean>,
  pwdState: MutableState<String>,
  booksetState: MutableState<Bookset>,
  method: String,
  scrollState: ScrollState,
  flashE: MutableLongState,
  touchMsg: MutableState<String>,
  triggerUniEvent: (method: String, data: Map<String, Any?>) -> Unit
) {
  BooksetManageComponent_guardReady(
    pwdState, loadingState, scope, userId, logger, bsIdState, nameState, booksetState,
    method, scrollState, flashE, touchMsg, triggerUniEvent
  ) {
    Uni.showModal(
      title = "重要提示",
      content = if (isDelete) "确定删除该账套吗？" else "确定退出该账套吗？",
      showCancel = true,
      cancelText = "取消",
      confirmText = if (isDelete) "删除" else "退出",
      onSubmit = confirmSubmit@{ res: UniShowModalResult ->
        if (!res.confirm) return@confirmSubmit
        // The confirmation callback is not a coroutine, so the suspend flow is launched in the
        // given scope.
        scope.launch {
          BooksetManageComponent_confirmDelBookset(
            userId = userId,
            onDone = onDone,
            logger = logger,
            bsIdState = bsIdState,
            nameState = nameState,
            loadingState = loadingState,
            pwdState = pwdState,
            booksetState = booksetState,
            isDelete = isDelete
          )
        }
      }
    )
  }
}

private fun BooksetManageComponent_onPwd(
  pwdState: MutableState<String>,
  lastVerifiedPwdState: MutableState<String>,
  showPwdState: MutableState<Boolean>,
  focusMgr: FocusManager
) {
  // With no bookset or no date set, the submission is ignored without a toast.
  if (booksetManagerService.bookset.bsId == 0L) return
  if (booksetManagerService.bookset.date.trim().isEmpty()) return

  val inputPwd = pwdState.value
  // Exact string comparison: surrounding spaces or a different case count as a wrong password.
  if (booksetManagerService.bookset.pwd != inputPwd) {
    Uni.showToast("验证失败")
    return
  }

  // On a match, the password is cached, the field is cleared, the input is hidden, a success toast
  // appears, and the keyboard is dismissed.
  BooksetManageComponent_cacheVerifiedPwd(lastVerifiedPwdState, inputPwd)
  pwdState.value = ""
  showPwdState.value = false
  Uni.showToast("密码验证成功")
  BooksetManageComponent_hideInput(focusMgr)
}

private fun BooksetManageComponent_hidePwd(
  showPwdState: MutableState<Boolean>,
  pwdState: MutableState<String>,
  focusMgr: FocusManager
) {
  // Hides the input and clears what was typed without checking it. A later submission starts from
  // an empty field.
  showPwdState.value = false
  pwdState.value = ""
  BooksetManageComponent_hideInput(focusMgr)
}
