/*
 * Drives the bookset management screen: guarded row navigation, a per-bookset password cache,
 * loading of members and linked books, and the header, rows, divider and password dialog UI.
 * navigateFromRow stamps a nonzero request id, carries it into the route params, and blocks
 * further taps until onRouteTransitionFinishedhandler sees the same id come back and resets it to
 * zero. getMembers and getLinkbook mutate the service's bookset object in place and then write its
 * snapshot() into the Compose state through syncViewBookset, which is how rows reading that state
 * pick up the new data. The verified password is held both in a state and in StorageUtil under
 * "booksetVerifiedPwd", and syncSelectionPwdState decides on each selection change whether to
 * clear or reload it.
 */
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
 * These small readers and writePwdVerified only unwrap or set a state's value, so every state
 * access in the file goes through a named helper.
 */
private fun booksetOf(state: MutableState<Bookset>): Bookset {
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

/**
 * Starts at most one navigation at a time: the nonzero request id written here is the pending
 * marker, and it is only cleared to zero by onRouteTransitionFinishedhandler when the matching
 * transition reports back.
 */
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
    // A nonzero id means a navigation is still pending, so repeated taps during a transition are
    // dropped.
    if (readNavRequestId(navRequestId) != 0L) return
    // The scroll offset is saved under the caller's key before leaving, so the list position is on
    // hand when the screen is shown again.
    BooksetManageScrollCache.update(scrollPositionCacheKey, scrollState.value)
    // System.nanoTime gives a nonzero, increasing value in practice, which the zero checks here
    // and in the finish handler rely on.
    val requestId = System.nanoTime()
    writeCachedPwd(currentRoute, route)
    writeNavRequestId(navRequestId, requestId)
    scope.launch {
        // Wait two frames, then navigate only if no newer request has replaced this one.
        withFrameNanos {}
        withFrameNanos {}
        // Any later write to navRequestId during the two frames, such as a reset to zero, cancels
        // this launch without navigating.
        if (readNavRequestId(navRequestId) != requestId) return@launch
        // The + makes a new map, so the caller's routeParams stay untouched; a caller key named
        // "__routeTransitionRequestId" would be replaced by this id.
        onNavigate(route, routeParams + ("__routeTransitionRequestId" to requestId))
    }
}

/**
 * The service's bookset is mutated in place elsewhere, so the view state is refreshed by writing
 * the result of its snapshot() rather than the shared object itself.
 */
internal fun syncViewBookset(state: MutableState<Bookset>) {
    val latest = booksetManagerService.bookset
    writeBookset(state, latest.snapshot())
}

/**
 * Resets input, flag and in-memory password, and overwrites the stored key with an empty string so
 * a later syncVerifiedPwdCache also reads back empty.
 */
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

/**
 * Reloads the in-memory verified password from storage; an absent key yields the empty default,
 * which needPwd never treats as a match for a non-blank password.
 */
private fun syncVerifiedPwdCache(verifiedPwdState: MutableState<String>) {
    writeVerifiedPwd(
        verifiedPwdState,
        StorageUtil.getInstance().getSync("booksetVerifiedPwd", "").toString()
    )
}

/**
 * Keeps the state and storage copies equal, so the password survives a later syncVerifiedPwdCache.
 */
private fun cacheVerifiedPwd(verifiedPwdState: MutableState<String>, pwd: String) {
    writeVerifiedPwd(verifiedPwdState, pwd)
    StorageUtil.getInstance().put("booksetVerifiedPwd", pwd)
}

/**
 * Three cases by nextId and the current selection: nextId 0 clears everything and stores 0;
 * switching from 5 to 7 clears the cached password; going from 0 to 7, or re-selecting 7, reloads
 * the stored password and only resets the input and flag.
 */
internal fun syncSelectionPwdState(
    selectionId: MutableLongState,
    verifyInput: MutableState<String>,
    pwdVerified: MutableState<Boolean>,
    verifiedPwdState: MutableState<String>,
    nextId: Long
) {
    // Non-positive ids mean no selection, so the selection is forced to 0 and the early return
    // skips the final write of nextId.
    if (nextId <= 0) {
        writeSelectionId(selectionId, 0)
        clearVerifiedPwdCache(verifyInput, pwdVerified, verifiedPwdState)
        return
    } else if (readSelectionId(selectionId) > 0 && readSelectionId(selectionId) != nextId) {
        // A different previously selected bookset must not reuse the password verified for the old
        // one.
        clearVerifiedPwdCache(verifyInput, pwdVerified, verifiedPwdState)
    } else {
        // For a first selection or the same id, a password verified earlier stays valid, so it is
        // read back from storage.
        syncVerifiedPwdCache(verifiedPwdState)
        writePwdInput(verifyInput, "")
        writePwdVerified(pwdVerified, false)
    }
    // Stored last, so the comparisons above still saw the previous selection.
    writeSelectionId(selectionId, nextId)
}

/**
 * A password is needed only when a bookset is current and its trimmed password differs from the
 * cached one; with pwd " abc " and cached "abc" the result is false, with cached "" it is true.
 */
private fun needPwd(verifiedPwdState: MutableState<String>): Boolean {
    if (booksetManagerService.currentBsId <= 0) return false
    val pwd = booksetManagerService.bookset.pwd.trim()
    return pwd.isNotEmpty() && pwd != readVerifiedPwd(verifiedPwdState)
}

/**
 * Returns needPwd's answer unchanged, and as a side effect sets pwdVerified to true only when that
 * answer is true.
 */
internal fun ifPwd(
    verifiedPwdState: MutableState<String>,
    pwdVerified: MutableState<Boolean>
): Boolean {
    return needPwd(verifiedPwdState).also { needPwd ->
        if (needPwd) writePwdVerified(pwdVerified, true)
    }
}

/**
 * Focus is cleared before the keyboard is hidden, so no text field keeps focus afterwards.
 */
private fun hideInput(focusManager: FocusManager) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

/**
 * Loads the member list for the current bookset and copies it into the service's bookset, then
 * into the view state.
 */
internal suspend fun getMembers(userId: Long, logger: Logger, booksetState: MutableState<Bookset>) {
    val bsId = booksetManagerService.bookset.bsId

    // No request is sent without both a positive bookset id and a positive user id.
    if (bsId <= 0 || userId <= 0) return

    val payload = mapOf(
        "uid" to userId,
        "bsId" to bsId,
    )

    try {
        val response = httpManager.post<Map<String, Any?>>("finance/member/get", payload)
        // A non-200 code returns quietly, leaving members and creator as they were.
        if (response.responseCode() != 200) return

        val data = response["data"].asMap()
        // A missing data map passes null on, and the result feeds a map call below, which turns an
        // empty list into zero members.
        val memberList = data?.get("members").asMapList()
        val members = memberList.map { item ->
            BooksetMember(
                uid = item["uid"].asLong(),
                name = item["name"].asString(),
                phone = item["phone"].asString()
            )
        }

        val bookset = booksetManagerService.bookset
        // Count and list are set from the same parsed list, so members always equals
        // memberList.size after this call.
        bookset.members = members.size
        bookset.memberList = members

        // The member whose uid equals the bookset's uid supplies the creator's display name and
        // phone.
        val self = members.firstOrNull { it.uid == bookset.uid }
        if (self != null) {
            // copy keeps every other creator field and only replaces name and phone; without a
            // matching member the creator is left unchanged.
            bookset.creator = bookset.creator.copy(
                name = self.name,
                phone = self.phone
            )
        }

        // Without this the screen keeps showing the earlier snapshot even though the service
        // object changed.
        syncViewBookset(booksetState)
    } catch (e: Throwable) {
        // Any failure, including parsing, is logged with its message only; the mutations above
        // come after parsing, so a parse failure changes nothing.
        logger.warn("[BooksetManageComponent] getMembers failed", e.message)
    }
}

/**
 * Same flow as getMembers, but fills the bookset's linked books.
 */
internal suspend fun getLinkbook(
    userId: Long,
    logger: Logger,
    booksetState: MutableState<Bookset>
) {
    val bsId = booksetManagerService.bookset.bsId

    if (bsId <= 0 || userId <= 0) return

    // bookIds is sent as the text "[]", not as a list.
    val payload = mapOf(
        "uid" to userId,
        "bsId" to bsId,
        "bookIds" to "[]"
    )

    try {
        val response = httpManager.post<Map<String, Any?>>("finance/bookset/linkbooks/get", payload)
        if (response.responseCode() != 200) return

        val data = response["data"].asMap()
        val bookList = data?.get("list").asMapList()
        val books = bookList.map { item ->
            BookLink(
                bookId = item["bookId"].asLong(),
                bookName = item["bookName"].asString()
            )
        }

        // The whole list is replaced, so an empty response list clears any earlier links.
        booksetManagerService.bookset.books = books
        syncViewBookset(booksetState)
    } catch (e: Throwable) {
        logger.warn("[BooksetManageComponent] getLinkbook failed", e.message)
    }
}

// Handlers for the bookset manage screen: subscription callbacks, the disposable
// effect, and the composables for the name, creator, and linked-book rows.

internal fun onRouteTransitionFinishedhandler(
    requestId: MutableLongState,
    pendingLabel: MutableState<String>,
    event: Any?
) {
    // Clear the pending navigation once its own route transition has finished.
    val payload = event as? Map<*, *>
    // A payload that is not a map gives a null lookup here.
    val finishedRequestId = payload?.get("__routeTransitionRequestId").asTransitionRequestId()
    // The zero check keeps an event without a request id from matching; with pending id 123, an
    // event carrying 99 is ignored and the pending state stays.
    if (finishedRequestId != 0L && finishedRequestId == requestId.value) {
        pendingLabel.value = ""
        requestId.value = 0
    }
}

/**
 * Forwards unchanged to onSelectBookset with the same key, scroll, scope and pending states.
 */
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

/**
 * Single line at a fixed 225dp width, aligned to the end and cut with an ellipsis when too long.
 */
@Composable
internal fun BooksetNameText(bookset: MutableState<Bookset>) {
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

/**
 * Shows the creator name and, only when the phone is not blank, the phone under it.
 */
@Composable
internal fun BooksetCreatorColumn(bookset: MutableState<Bookset>) {
    val creatorNameFontSize = displayService.getFontSize(12.0f).sp
    // With font padding off and lineHeight equal to the font size, the two lines sit close, with
    // only the 1dp spacer between them.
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

@Composable
internal fun LinkedBookRow(bookset: MutableState<Bookset>) {
    // Only the first linked book is shown, even if the list holds several.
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
        // Shown when the bookset has no linked book at all, including after getLinkbook stored an
        // empty list.
        Text(
            text = "未关联",
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(12.0f).sp
        )
    }
}

/**
 * Routes through navigateFromRow, so the linkbook page opens only when no other navigation is
 * pending, and always with isSave set to true.
 */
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

/**
 * The inner card grows from 57.5dp to 72.5dp when isAdminVip is true, making room for the 28dp
 * count strip and the larger bottom padding of the title row.
 */
@Composable
internal fun BooksetHeader(
    bookset: Bookset,
    isAdminVip: Boolean,
    managerCount: Int,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // With indication set to null below, this source's pressed state is the only tap feedback,
    // shown through the background color.
    val interactionSource = remember { MutableInteractionSource() }

    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp)
    ) {
        // Height, padding and the count strip all switch on isAdminVip together, so changing one
        // needs the others checked.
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
            // Bottom padding is 15dp with the count strip and 10dp without it.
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
                // Capped at 260dp so a long name ellipsizes instead of pushing the arrow icon out.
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
            // The member count strip is shown only to admin VIP users and prints managerCount as
            // given.
            if (isAdminVip) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((28f).dp),
                    contentAlignment = Alignment.Center
                ) {
                    // FillBounds stretches the background image to the strip's full width and 28dp
                    // height.
                    Image(
                        painter = painterResource(R.drawable.count_bg),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((28f).dp)
                    )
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
 * Padding comes before background, so the 0.5dp line is inset 15dp at the start while the row
 * keeps full width.
 */
@Composable
internal fun DividerLine() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .padding(start = 15.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

@Composable
internal fun SectionGap() {
    // A 5dp gray band between sections.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(5.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

/**
 * Full-screen password dialog; the caller owns the input text and decides what confirm and dismiss
 * do.
 */
@Composable
internal fun PasswordMask(
    value: String,
    onValueChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Shared with the dialog body's clickable below so its empty handler shows no ripple.
    val noRippleInteractionSource = remember { MutableInteractionSource() }
    // Tapping anywhere on the dim mask outside the dialog calls onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_keyboard_mask))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // 80% of the screen width, raised 24dp above center.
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

            // Input is masked and on one line; the Done action has no handler here, so only the
            // button below calls onConfirm.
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
                        // The hint is drawn under the field only while the value is empty.
                        if (value.isEmpty()) {
                            Text(
                                text = "请输入独立密码",
                                color = colorResource(R.color.color_797979),
                                fontSize = getDisplayService().getFontSize(14f).sp
                            )
                        }
                        innerTextField()
                    }
                }
            )

            // Tapping this button is the only path in this dialog that calls onConfirm.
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
