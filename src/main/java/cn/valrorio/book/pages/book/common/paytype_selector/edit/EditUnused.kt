/*
 * Provides a Compose page that edits the account items of one book. When params change, a
 * LaunchedEffect unwraps them and fills type, status, canEdit and book. If the nested book lacks a
 * positive id, the book is rebuilt from separate bookId, bookRole and managerRole values. The
 * effect then loads the items and either shows a failure toast and goes back, or marks the route
 * ready and hands any pending sticky sort event to submitSortPayload. The list and the sort action
 * both read sortList. A bottom button overlays the list, so the list ends with a spacer sized from
 * the navigation bar inset.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.userService
import java.util.Locale

// Other version of the page, moved here unchanged from Edit.kt: account cards (PaytypeEditAccountCard,
// PaytypeEditSortAction, PAGE_PAYTYPE_SORT/DETAIL, PaytypeDetailBook) that no file holds. Edit.kt keeps the page
// on the edit-list helpers.
@Composable
fun BookCommonPaytypeSelectorEditEditPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (key: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Wrapping the callbacks lets the LaunchedEffect and NavBar call the newest onBack and
    // onNavigate, even though the effect restarts only when params change.
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val logger = remember { Logger("PaytypeEdit") }
    val scope = rememberCoroutineScope()
    var routeReady by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("编辑账户") }
    var type by remember { mutableStateOf("payType") }
    var status by remember { mutableStateOf("支出") }
    var canEdit by remember { mutableStateOf("否") }
    var book by remember { mutableStateOf(PaytypeBookData()) }
    var customItems by remember { mutableStateOf(emptyList<PaytypeCustomItem>()) }
    var sortList by remember { mutableStateOf(emptyList<PaytypeCustomItem>()) }

    // Keyed on params, so a new params map cancels the running block and starts it again with the
    // new values.
    LaunchedEffect(params) {
        val source = unwrapPaytypeEditParams(params)
        // A present but blank value is treated like a missing one and gets the same default.
        type = source["type"].asString("payType").ifBlank { "payType" }
        status = source["status"].asString("支出").ifBlank { "支出" }
        canEdit = source["canEdit"].asString("否").ifBlank { "否" }
        // A nested book with bookId 0 or less, for example one that could not be read, is dropped
        // in favour of a PaytypeBookData built from the flat bookId, bookRole and managerRole
        // keys.
        val routeBook = toPaytypeBookData(source["book"]).takeIf { it.bookId > 0L }
            ?: PaytypeBookData(
                source["bookId"].asLong(),
                source["bookRole"].asString(),
                source["managerRole"].asBoolean()
            )
        book = routeBook
        // "customItems" takes precedence, and "items" is read only when "customItems" is absent or
        // null.
        syncItems(asItemList(source["customItems"] ?: source["items"]))
        // Returning here skips setting routeReady, so the page never becomes ready and sortList is
        // not filled by the DisposableEffect below.
        if (!hasRouteData(source, type, book, customItems)) {
            Uni.showFailToast(msg = "参数错误")
            latestOnBack()
            return@LaunchedEffect
        }
        title = "编辑${status}账户"
        routeReady = true
        // The sticky key combines book id, type and status. It is read only after the route is
        // ready, and only a non-null result is passed to submitSortPayload.
        EventUtil.consumeSticky(paytypeEditSortEventKey(book.bookId, type, status))?.let { latest ->
            submitSortPayload(latest)
        }
    }

    val bottomBarFallbackHeight = 10.dp
    val bottomBarExtraHeight = 20.dp
    val navigationBarInset = with(LocalDensity.current) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // With a 24dp navigation bar, the button sits 24dp up and the list spacer is 54 + 24 = 78dp.
    // With no inset, the button padding is 10dp and the spacer is 54 + 20 = 74dp.
    val buttonBottomPadding = if (navigationBarInset > 0.dp) navigationBarInset else bottomBarFallbackHeight
    val buttonHeight = 54.dp
    // Space kept free for the bottom button, including the navigation bar inset
    val contentBottomPadding = buttonHeight + (if (navigationBarInset > 0.dp) navigationBarInset else bottomBarExtraHeight)

    // onDispose reads the current routeReady state, not the key it was created with. When
    // routeReady flips from false to true, the old effect is disposed while routeReady is already
    // true, which copies customItems into sortList. The same copy happens when the page leaves
    // composition after becoming ready.
    DisposableEffect(routeReady) {
        onDispose {
            if (routeReady) {
                sortList = customItems
            }
        }
    }

    // The button is drawn over the list at the bottom centre instead of below it, which is why the
    // list ends with contentBottomPadding.
    Box(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The sort action passes the current sortList, along with type, status and book, to
            // the sort page.
            NavBar(
                title,
                onGoBack = latestOnBack,
                rightButton = {
                    PaytypeEditSortAction(
                        onClick = {
                            latestOnNavigate(
                                PAGE_PAYTYPE_SORT,
                                mapOf(
                                    "type" to type,
                                    "status" to status,
                                    "book" to book,
                                    "items" to sortList
                                )
                            )
                        }
                    )
                }
            )
            Box(modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0))) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
                    horizontalAlignment = Alignment.Start
                ) {
                    items(sortList) { item ->
                        PaytypeEditAccountCard(
                            item = item,
                            status = status,
                            onEdit = {
                                if (item.isCanMove) {
                                    // Only items with isCanMove open the detail page; taps on
                                    // other items do nothing. The book is passed as a
                                    // PaytypeDetailBook built from the same three fields.
                                    latestOnNavigate(
                                        PAGE_PAYTYPE_DETAIL,
                                        mapOf(
                                            "type" to type,
                                            "book" to PaytypeDetailBook(
                                                bookId = book.bookId,
                                                bookRole = book.bookRole,
                                                managerRole = book.managerRole
                                            ),
                                            "item" to item
                                        )
                                    )
                                }
                            }
                        )
                    }
                    // Lets the last card scroll clear of the overlaid button.
                    item {
                        Spacer(modifier = Modifier.height(contentBottomPadding))
                    }
                }
            }
        }
        // The button label is built from status, in the same way as the page title.
        PaytypeEditBottomButton(
            title = "新增${status}账户",
            buttonHeight = buttonHeight,
            buttonBottomPadding = buttonBottomPadding,
            onClick = ::openAddPage,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

// Toggle row of another version (EditPageSaveAction, toggleValue), moved here unchanged from Edit.kt.
@Composable
private fun LazyItemScope.ToggleRowItem(
    scope: CoroutineScope,
    logger: Logger,
    isShowNoPointerState: MutableState<String>,
    addRemoveStatusState: MutableState<String>,
    addRemoveVersionState: MutableState<String>
) {
    // The row is shown as checked only when the stored value equals "是"; any other value,
    // including a blank one, shows it unchecked.
    val isShowNoPointer = toggleValue(isShowNoPointerState) == "是"
    // The lambda is remembered with only scope and logger as keys. It is therefore reused across
    // recompositions and keeps the three state objects passed when it was first created.
    val onToggle: () -> Unit = remember(scope, logger) {
        {
            // EditPageSaveAction runs in a coroutine on the caller's scope, so the tap returns at
            // once and the save ends if that scope is cancelled.
            scope.launch {
                EditPageSaveAction(
                    logger = logger,
                    isShowNoPointerState = isShowNoPointerState,
                    addRemoveStatusState = addRemoveStatusState,
                    addRemoveVersionState = addRemoveVersionState
                )
            }
        }
    }
    // The row gets only the derived checked flag and the remembered callback, so the state objects
    // do not reach it.
    PaytypeEditToggleRow(checked = isShowNoPointer, onToggle = onToggle)
}

