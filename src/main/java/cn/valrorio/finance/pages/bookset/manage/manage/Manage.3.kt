package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
