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

private fun readBookset(state: MutableState<Bookset>): Bookset {
    return state.value
}

private fun readSelectionId(state: MutableLongState): Long {
    return state.longValue
}

private fun readPwdInput(state: MutableState<String>): String {
    return state.value
}

private fun readVerifiedPwd(state: MutableState<String>): String {
    return state.value
}

private fun readPwdVerified(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePwdVerified(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCachedPwd(state: MutableState<String>): String {
    return state.value
}

private fun readNavRequestId(state: MutableLongState): Long {
    return state.longValue
}

internal fun navigateFromRow(
    scrollPositionCacheKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    navRequestId: MutableLongState,
    currentRoute: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    route: String,
    routeParams: Map<String, Any?> = emptyMap()
) {
    // While a request is pending (non-zero id), further row taps are ignored, so a double tap
    // cannot start a second navigation.
    if (readNavRequestId(navRequestId) != 0L) return
    // The scroll offset is stored under the cache key before anything else changes.
    BooksetManageScrollCache.update(scrollPositionCacheKey, scrollState.value)
    // Each request gets its own id, so the launched coroutine can tell whether a later request has
    // replaced it.
    val requestId = System.nanoTime()
    writeCachedPwd(currentRoute, route)
    writeNavRequestId(navRequestId, requestId)
    scope.launch {
        // Wait two frames, then navigate only if no newer request has replaced this one.
        withFrameNanos {}
        withFrameNanos {}
        if (readNavRequestId(navRequestId) != requestId) return@launch
        onNavigate(route, routeParams + ("__routeTransitionRequestId" to requestId))
    }
}

private fun syncViewBookset(state: MutableState<Bookset>) {
    val latest = booksetManagerService.bookset
    writeBookset(state, latest.snapshot())
}

private fun clearVerifiedPwdCache(
    verifyInput: MutableState<String>,
    pwdVerified: MutableState<Boolean>,
    verifiedPwdState: MutableState<String>
) {
    writePwdInput(verifyInput, "")
    writePwdVerified(pwdVerified, false)
    writeVerifiedPwd(verifiedPwdState, "")
    StorageUtil.getInstance().put("booksetVerifiedPwd", "")
}

private fun syncVerifiedPwdCache(verifiedPwdState: MutableState<String>) {
    writeVerifiedPwd(
        verifiedPwdState,
        StorageUtil.getInstance().getSync("booksetVerifiedPwd", "").toString()
    )
}

private fun cacheVerifiedPwd(verifiedPwdState: MutableState<String>, pwd: String) {
    writeVerifiedPwd(verifiedPwdState, pwd)
    // The password is stored as well so that syncVerifiedPwdCache can reload it later.
    StorageUtil.getInstance().put("booksetVerifiedPwd", pwd)
}

internal fun syncSelectionPwdState(
    selectionId: MutableLongState,
    verifyInput: MutableState<String>,
    pwdVerified: MutableState<Boolean>,
    verifiedPwdState: MutableState<String>,
    nextId: Long
) {
    // A non-positive id means nothing is selected, so the selection resets to 0 and the verified
    // password is cleared in memory and in storage.
    if (nextId <= 0) {
        writeSelectionId(selectionId, 0)
        clearVerifiedPwdCache(verifyInput, pwdVerified, verifiedPwdState)
        return
    } else if (readSelectionId(selectionId) > 0 && readSelectionId(selectionId) != nextId) {
        clearVerifiedPwdCache(verifyInput, pwdVerified, verifiedPwdState)
    } else {
        // On a first selection or a reselection, the stored verified password is reloaded, but the
        // input and the verified flag still reset.
        syncVerifiedPwdCache(verifiedPwdState)
        writePwdInput(verifyInput, "")
        writePwdVerified(pwdVerified, false)
    }
    writeSelectionId(selectionId, nextId)
}

private fun needPwd(verifiedPwdState: MutableState<String>): Boolean {
    if (booksetManagerService.currentBsId <= 0) return false
    val pwd = booksetManagerService.bookset.pwd.trim()
    // A prompt is needed only when the current bookset has a non-blank password, after trimming,
    // that differs from the cached verified one.
    return pwd.isNotEmpty() && pwd != readVerifiedPwd(verifiedPwdState)
}

private fun ifPwd(
    verifiedPwdState: MutableState<String>,
    pwdVerified: MutableState<Boolean>
): Boolean {
    return needPwd(verifiedPwdState).also { needPwd ->
        if (needPwd) writePwdVerified(pwdVerified, true)
    }
}

private fun hideInput(focusManager: FocusManager) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

private suspend fun getMembers(userId: Long, logger: Logger, booksetState: MutableState<Bookset>) {
    val bsId = booksetManagerService.bookset.bsId

    // No request is sent without a positive bookset id and user id.
    if (bsId <= 0 || userId <= 0) return

    val payload = mapOf(
        "uid" to userId,
        "bsId" to bsId,
    )

    try {
        val response = httpManager.post("finance/member/get", payload)
        // Any non-200 response leaves the bookset as it was.
        if (response.responseCode() != 200) return

        val data = response["data"].asMap()
        val memberList = data?.get("members").asMapList()
        val members = memberList.map { item ->
            BooksetMember(
                uid = item["uid"].asLong(),
                name = item["name"].asString(),
                phone = item["phone"].asString()
            )
        }

        val bookset = booksetManagerService.bookset
        bookset.members = members.size
        bookset.memberList = members

        // The creator's name and phone are refreshed from the member whose uid matches the
        // bookset's uid, and stay unchanged if there is no match.
        val self = members.firstOrNull { it.uid == bookset.uid }
        if (self != null) {
            bookset.creator = bookset.creator.copy(
                name = self.name,
                phone = self.phone
            )
        }

        // The service bookset is changed in place, so the view state receives a new snapshot.
        syncViewBookset(booksetState)
    } catch (e: Throwable) {
        logger.warn("[BooksetManageComponent] getMembers failed", e.message)
    }
}

private suspend fun getLinkbook(
    userId: Long,
    logger: Logger,
    booksetState: MutableState<Bookset>
) {
    val bsId = booksetManagerService.bookset.bsId

    if (bsId <= 0 || userId <= 0) return

    val payload = mapOf(
        "uid" to userId,
        "bsId" to bsId,
        "bookIds" to "[]"
    )

    try {
        val response = httpManager.post("finance/bookset/linkbooks/get", payload)
        if (response.responseCode() != 200) return

        val data = response["data"].asMap()
        val bookList = data?.get("list").asMapList()
        val books = bookList.map { item ->
            BookLink(
                bookId = item["bookId"].asLong(),
                bookName = item["bookName"].asString()
            )
        }

        booksetManagerService.bookset.books = books
        syncViewBookset(booksetState)
    } catch (e: Throwable) {
        logger.warn("[BooksetManageComponent] getLinkbook failed", e.message)
    }
}

private suspend fun Manage.onPromptConfirm(input: String) {
  val trimmedName = input.trim()
  if (trimmedName.isEmpty()) {
    Uni.showToast("账套名称不能为空")
    return
  }
  // A default bookset is created first when none is selected yet.
  if (booksetManagerService.bookset.bsId == 0L && !createDefaultBookset()) return
  val params = mapOf(
    "uid" to userId,
    "bsId" to booksetManagerService.bookset.bsId,
    "name" to trimmedName,
  )
  try {
    Uni.showLoading("修改中...")
    val response = httpManager.post("finance/bookset/upt/name?", params) as Map<String, Any?>
    Uni.hideLoading()
    if (response.responseCode() == 200) {
      // The local name changes only after the server answers 200.
      booksetManagerService.bookset.name = trimmedName
      syncViewBookset()
      Uni.showToast("修改成功")
    } else {
      Uni.showToast(response.responseMsg("修改失败"))
    }
  } catch (error: Throwable) {
    // Hiding the loading here is needed because the call above is skipped when the post or the
    // cast throws.
    Uni.hideLoading()
    logger.error("[BooksetManageComponent] update name failed", error.message)
    Uni.showToast("网络异常，请稍候再试")
  }
}

private fun Manage.onBooksetName() {
  if (ifPwd()) return
  if (!canEdit) {
      Uni.showToast("仅创建人和管理员可修改")
      return
  }
  scope.launch {
    // runCatching keeps a failed behavior log from surfacing, and it runs apart from the modal.
    runCatching { systemService.reportBehaviorLog("点击", "修改账套名称") }
  }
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

private fun Manage.onBooksetMember() {
  if (ifPwd()) return
  if (!canEdit) {
    Uni.showToast("您暂无权限查看")
    return
  }
  // Ignore taps while a navigation is already in progress.
  if (navigationTransitionRequestId != 0L) return
  val path = "pages/bookset/manage/contacts/contacts/contacts"
  navigationPressedRoute = path
  scope.launch {
    val ready = booksetManagerService.bookset.bsId != 0L || createDefaultBookset()
    if (!ready) {
      // Cleared when no bookset could be created, so a later tap isn't left with a stale route.
      navigationPressedRoute = ""
      return@launch
    }
    navigateFromRow(
      path,
      mapOf("bsId" to booksetManagerService.bookset.bsId),
    )
  }
}

private fun Manage.onTransfer() {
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

// Handlers for the bookset manage screen: subscription callbacks, the disposable
// effect, and the composables for the name, creator, and linked-book rows.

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
    // onBooksetChange returns its own unsubscribe function, while EventUtil.on returns an id that
    // must be passed to EventUtil.off. The two are released differently in onDispose.
    val offBooksetChange = booksetManagerService.onBooksetChange { changedId ->
        onBooksetChangehandler(scope, loadVersion, loading, loadError, members, bookset, booksetId, logger, changedId)
    }
    val reloadSubscriptionId = EventUtil.on("bookset.reload") { event ->
        onReloadHandlerhandler(scope, bookset, booksetId, logger, event)
    }
    val routeTransitionSubscriptionId = EventUtil.on("main.routeTransition.finished") { event ->
        onRouteTransitionFinishedhandler(requestId, pendingLabel, event)
    }
    // Every subscription made above is released here. Otherwise the handlers would keep firing and
    // writing into this screen's state after it leaves the composition.
    return onDispose {
        offBooksetChange()
        EventUtil.off(reloadSubscriptionId)
        EventUtil.off(routeTransitionSubscriptionId)
    }
}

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
    // The callback returns at once and the reload runs as a coroutine in scope. changedId is
    // passed on unchanged, together with this page's booksetId.
    scope.launch {
        reloadAfterBooksetChange(changedId, loadVersion, loading, loadError, members, bookset, booksetId, logger)
    }
}

private fun onReloadHandlerhandler(
    scope: CoroutineScope,
    bookset: MutableState<*>,
    booksetId: Long,
    logger: Logger,
    event: Any?
) {
    // The event payload is not read; a reload always targets this page's booksetId.
    scope.launch {
        reloadBookset(bookset, booksetId, logger)
    }
}

private fun onRouteTransitionFinishedhandler(
    requestId: MutableLongState,
    pendingLabel: MutableState<String>,
    event: Any?
) {
    // Clear the pending navigation once its own route transition has finished.
    val payload = event as? Map<*, *>
    // A payload that is not a Map becomes null, so the lookup is skipped instead of throwing.
    val finishedRequestId = asTransitionRequestId(payload?.get("__routeTransitionRequestId"))
    // A zero id is never treated as a match. Zero is the idle value written back below, so only
    // the transition whose id equals the one stored by this page clears the pending label.
    if (finishedRequestId != 0L && finishedRequestId == requestId.value) {
        pendingLabel.value = ""
        // The request id is reset together with the label, so a later transition carrying the old
        // id no longer matches.
        requestId.value = 0
    }
}

private fun onSelectBooksetItemhandler(
    pageKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    requestId: MutableLongState,
    pendingLabel: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    onSelectBookset(pageKey, scrollState, scope, requestId, pendingLabel, onNavigate)
}

@Composable
private fun BooksetNameText(bookset: MutableState<Bookset>) {
    Text(
        text = booksetOf(bookset).name,
        modifier = Modifier.width(225.dp),
        color = colorResource(R.color.color_A9A9A9),
        fontSize = displayService.getFontSize(12.0f).sp,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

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

@Composable
private fun BooksetCreatorColumn(bookset: MutableState<Bookset>) {
    val creatorNameFontSize = displayService.getFontSize(12.0f).sp
    // Font padding is removed and lineHeight equals the font size, so the name and phone lines sit
    // tightly. The 1.dp spacer alone sets the gap between them.
    val creatorTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
    Column(
        modifier = Modifier.padding(top = 4.dp),
        horizontalAlignment = Alignment.End
    ) {
        Text(
            text = "账套创建人：${booksetOf(bookset).creator.name}",
            modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = creatorNameFontSize,
            textAlign = TextAlign.End,
            lineHeight = creatorNameFontSize,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = creatorTextStyle
        )
        // The spacer and phone line appear only for a non-blank phone, so no gap is left when it
        // is hidden.
        if (booksetOf(bookset).creator.phone.isNotBlank()) {
            Spacer(modifier = Modifier.height(1.dp))
            Text(
                text = booksetOf(bookset).creator.phone,
                modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = creatorNameFontSize,
                textAlign = TextAlign.End,
                lineHeight = creatorNameFontSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = creatorTextStyle
            )
        }
    }
}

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

@Composable
private fun LinkedBookRow(bookset: MutableState<Bookset>) {
    // Only the first linked book is shown. An empty list shows the "未关联" text instead of the icon
    // row.
    val linkedBook = booksetOf(bookset).books.firstOrNull()
    if (linkedBook != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.link),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Text(
                text = linkedBook.bookName,
                modifier = Modifier.padding(start = 7.5.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12.0f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    } else {
        Text(
            text = "未关联",
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(12.0f).sp
        )
    }
}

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
    // The navigation is handed to guardReady as a block and is not called here directly, so
    // whether it runs is up to guardReady.
    guardReady(
        loading, bookset, scope, booksetId, logger, loadVersion, loadError, members,
        pageKey, scrollState, requestId, pendingLabel, onNavigate
    ) {
        navigateToLinkBookhandler(pageKey, scrollState, scope, requestId, pendingLabel, onNavigate)
    }
}

private fun navigateToLinkBookhandler(
    pageKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    requestId: MutableLongState,
    pendingLabel: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    navigateFromRow(
        pageKey,
        scrollState,
        scope,
        requestId,
        pendingLabel,
        onNavigate,
        "pages/bookset/manage/linkbook/linkbook",
        mapOf("isSave" to true)
    )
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
    // guardReady receives the same tapTime, busy and onResult objects that the block below passes
    // to navigateFromRow, so any state one of them changes is what the other sees.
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
        // This navigation is the block handed to guardReady, so whether and when it runs depends
        // on guardReady. The path string is the only difference between the subject, setting and
        // balance handlers.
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
    // transferClick forwards every argument to onTransfer as given. Its parameter order differs
    // from the row handlers, but named arguments keep each value bound to the right parameter.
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
    // confirm is passed as a plain value read at click time, separate from the confirmed state
    // object; both reach onDelBookset unchanged.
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
    // Text of 20 characters or fewer, including an empty string, passes through unchanged; longer
    // text keeps its first 20, so 25 typed characters become 20. take counts UTF-16 code units,
    // not visible characters.
    setNameState(input, it.take(20))
}

fun pwdSubmit(
    pwd: MutableState<String>,
    confirmPwd: MutableState<String>,
    pwdVisible: MutableState<Boolean>,
    focusManager: FocusManager,
) {
    // The same pwd, confirmPwd and pwdVisible state objects are handed on, so onPwd's changes show
    // up wherever they are read.
    onPwd(
        pwd = pwd,
        confirmPwd = confirmPwd,
        pwdVisible = pwdVisible,
        focusManager = focusManager,
    )
}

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

@Composable
fun BooksetManageScreen(
    state: BooksetManageScreenState,
    onAction: (BooksetManageAction) -> Unit,
    @StringRes throwBack: Int,
    @StringRes title: Int
) {
    val context = LocalContext.current
    // Switching to another bookset is reported back through this handler as an
    // Event.SwitchedBookset, rather than by opening a new activity.
    val backPressedActivity = LocalOnBackPressedActivity.current
    val coreScrollState = rememberCoreScrollState()
    // Keyed on the commanders instance, so a new instance cancels the running handler and starts
    // one on it, while recompositions with the same instance keep the current handler.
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
    // The three dialogs below are later children of this Box, so they are drawn over the whole
    // column, including the top bar and the tab bar.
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
                        // The header is shown only while a current bookset exists. Its tap reuses
                        // the same non-null bookset for the navigation action.
                        BooksetHeader(
                            state.currentBookset,
                            state.tagType,
                            state.managerCount,
                            state.navigationPressed
                        ) {
                            // The action carries only the id, tag type and role type of the
                            // bookset, not the bookset object.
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
                        val middleItems = mutableListOf(TabItem.Bookset(), TabItem.Manage())
                            .apply {
                                if (state.relations.size > 1) {
                                    add(5, TabItem.Switch())
                                }
                                if (state.currentBooksetManagerRole == BooksetRole.ORIGINAL_HOLDER) {
                                    add(5, TabItem.AdminAuthorized())
                                }
                            }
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
                // A tap on a relation row opens role editing. The caller's own role goes with it,
                // so the handler can judge what changes are allowed.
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
                Items(records = state.currentApplicationDetails) {
                    // Taps on application records do nothing while there is no current bookset,
                    // because the choice needs a bookset to act on.
                    state.currentBookset?.let { bookset ->
                        onAction(BooksetManageAction.OperationChoice(bookset, it))
                    }
                }
            }
        }
        // Confirming a role throws IllegalArgumentException if the current bookset has become
        // null. The action sends both the member's present role and tag and the newly chosen ones,
        // so the handler can compare old with new.
        if (state.managerSingleMenu.isShow) {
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
        // The switcher gets the current bookset, which may be null, together with the sorted list.
        // Dismissing it and selecting in it are sent as separate actions.
        if (state.bookSetSwitcherMenu.isShow) {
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
        // Choosing a delete scope needs both a current bookset and state.question.record. A null
        // bookset throws IllegalArgumentException, and a null record throws NullPointerException
        // through the !! operator. Dismissing resets the question through ToReset.
        if (state.question.isShow) {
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
 * isAdminVip receives state.tagType. When it is true, the card is 15dp taller (72.5 against 57.5),
 * has more bottom padding under the title row (15 against 10), and shows the member-count strip.
 */
@Composable
private fun BooksetHeader(
    bookset: Bookset,
    isAdminVip: Boolean,
    managerCount: Int,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // The source is remembered so the pressed state lasts across recompositions. It is also handed
    // to clickable, so that presses on the card drive the pressed value.
    val interactionSource = remember { MutableInteractionSource() }

    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(
                    height = if (isAdminVip) (72.5f).dp else (57.5f).dp
                )
                .clip(RoundedCornerShape(size = 4.dp))
                .background(
                    // Highlighted while pressed or while navigating away
                    color = if (pressed || navigationPressed) {
                        colorResource(R.color.color_pressed)
                    } else {
                        colorResource(
                            R.color.color_F0F0F0
                        )
                    }
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .padding(
                        top = 10.dp,
                        bottom = if (isAdminVip) 15.dp else 10.dp
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.bookset),
                    contentDescription = null,
                    modifier = Modifier
                        .width(
                            width = (29f).dp
                        )
                        .height(
                            height = (18).dp
                        )
                )
                // A single line capped at 260dp, so a long bookset name ends in an ellipsis and
                // does not push the arrow icon out of the row.
                Text(
                    modifier = Modifier
                        .padding(
                            start = (7.5f).dp
                        )
                        .widthIn(max = (260).dp),
                    text = bookset.name,
                    color = colorResource(id = R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(19f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Image(
                    painter = painterResource(id = R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(
                            start = (7.5f).dp
                        )
                        .size(
                            size = 14.dp
                        )
                )
            }
            if (isAdminVip) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((28f).dp),
                    contentAlignment = Alignment.Center
                ) {
                    // FillBounds stretches the background image to the full width and the 28dp
                    // height of the strip, whatever its own aspect ratio.
                    Image(
                        painter = painterResource(R.drawable.count_bg),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((28f).dp)
                    )
                    // fillMaxSize with wrapContentHeight centres the text vertically in the 28dp
                    // strip. With lineHeight equal to fontSize and font padding turned off, no
                    // extra space above or below the text shifts it off centre.
                    Text(
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentHeight(Alignment.CenterVertically),
                        text = "已管理账本帐套总人数${managerCount}人",
                        color = colorResource(R.color.color_keyboard_confirm_text),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(12f).sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(
                            platformStyle = PlatformTextStyle(
                                includeFontPadding = false
                            )
                        )
                    )
                }
            }
        }
    }
}

/**
 * Padding is applied before background, so the 0.5dp line starts 15dp in and the strip before it
 * stays transparent.
 */
@Composable
private fun DividerLine() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .padding(start = 15.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

@Composable
private fun SectionGap() {
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(5.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

@Composable
private fun PasswordMask(
    value: String,
    onValueChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // This is remembered so the same source survives recomposition. It is paired with indication =
    // null so the swallowing click shows no ripple.
    val noRippleInteractionSource = remember { MutableInteractionSource() }
    // The mask fills the screen, so any tap outside the dialog calls onDismiss and never reaches
    // the content below.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_keyboard_mask))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Clip comes before background so the white fill gets rounded corners, and padding comes
        // last so the 15dp sits inside the white area and inside the tap-swallowing region. The
        // -24dp offset lifts the dialog slightly above centre.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .offset(y = (-24).dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(R.color.color_FFFFFF))
                // Swallows taps on the dialog so they don't reach the dismissing mask
                .clickable(interactionSource = noRippleInteractionSource, indication = null) {}
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "登录账套独立密码",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )

            // The outer 12dp top padding comes before clip and background, so the gap stays
            // transparent and the grey box alone is 42dp tall (54dp in all).
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(start = 12.dp, end = 12.dp),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The placeholder shows only while value is empty. The value is held by
                        // the caller, so it reappears whenever the caller clears it.
                        if (value.isEmpty()) {
                            Text(
                                text = "请输入独立密码",
                                color = colorResource(R.color.color_797979),
                                fontSize = getDisplayService().getFontSize(14f).sp
                            )
                        }
                        // The decoration box must call innerTextField exactly once, or the field
                        // has no editable text. It is drawn after the placeholder, so the cursor
                        // sits on top.
                        innerTextField()
                    }
                }
            )

            // onConfirm fires even when value is empty.
            Box(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable(onClick = onConfirm),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "验证密码",
                    color = colorResource(R.color.color_keyboard_confirm_text),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
