/*
 * Shows a page where a car loan company name is either picked from a list of custom items or typed
 * into a top field, and then handed back through emitAndBack. Incoming route params are unwrapped
 * and parsed into a LoanCompanyRouteState. That state seeds several MutableState holders, which
 * the composable and the top-level handlers below share by reference. A params-keyed effect resets
 * those holders and calls ensureBookThenLoad. A lifecycle observer reloads the items on later
 * resumes. Adding an item posts to the server and then reloads the list. The converters at the end
 * accept loosely typed values: Map, JSONObject, JSON text, numbers and booleans.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.Composable
import kotlin.collections.emptyMap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.graphics.ColorFilter
import cn.valrorio.book.services.BookCustomItem
import kotlin.collections.mapOf
import kotlin.Unit
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextAlign
import java.util.Locale
import org.json.JSONObject

/**
 * The item type, request path and route below also appear as inline literals in onPromptConfirm
 * and onCustomClick, so a change here has to be repeated there.
 */
private const val LOAN_COMPANY_TYPE = "loanCompany"
private const val API_CUSTOM_ADD_ITEM = "customItem/add/item"
private const val ROUTE_CUSTOM_EDIT = "pages/book/common/custom/edit"

/**
 * This entry point and the next two have the same parameters. Each forwards to
 * BookCarLoanCompanyLoanCompanyPage, which is always given the default Modifier.
 */
@Composable
fun LoanCompany(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarLoanCompanyLoanCompanyPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun LoanCompanyPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarLoanCompanyLoanCompanyPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarLoanCompanyLoanCompanyPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarLoanCompanyLoanCompanyPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Holds all of the page state as MutableState objects and passes those objects, not their values,
 * to the top-level handlers. A handler's write therefore recomposes this page directly.
 */
@Composable
fun BookCarLoanCompanyLoanCompanyPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookCarLoanCompany") }
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // rememberUpdatedState lets callbacks that were captured earlier, such as the lifecycle
    // observer path or the modal result, call the newest onBack and onNavigate lambdas.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Recomputed only when the params map changes. Unwrapping first means that nested "param" or
    // "data" payloads are parsed the same way as flat ones.
    val initialRoute = remember(params) { params.unwrapLoanCompanyRouteParams().toLoanCompanyRouteState() }
    // These holders are keyed on params, so new params give fresh holders. selectedName and
    // inputName both start from the resolved route item.
    val routeState = remember(params) { mutableStateOf(initialRoute) }
    val book = remember(params) { mutableStateOf(initialRoute.book) }
    val selectedName = remember(params) { mutableStateOf(initialRoute.item) }
    val inputName = remember(params) { mutableStateOf(initialRoute.item) }
    // Not keyed on params, so the loaded list survives a params change until the next load
    // replaces it.
    val customItems = remember { mutableStateOf<List<LoanCompanyItem>>(emptyList()) }
    // Stays false during the first composition. It is set to true only inside the LaunchedEffect,
    // and that restarts the DisposableEffect below so the resume observer gets registered.
    val routeReady = remember { mutableStateOf(false) }
    // The first ON_RESUME after entering does not reload, only a later one.
    val hasResumed = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Re-applies the parsed route to the holders, then suspends in ensureBookThenLoad. If params
    // change while the load is running, this coroutine is cancelled and started again with the new
    // route.
    LaunchedEffect(params) {
        routeState.value = initialRoute
        book.value = initialRoute.book
        selectedName.value = initialRoute.item
        inputName.value = initialRoute.item
        routeReady.value = true
        ensureBookThenLoad(book, logger, customItems, selectedName, inputName)
    }
    // Keeps the selected name in view whenever the list or the selection changes. For example,
    // with items [A, B, C] and "C" selected, idx is 2. A name that is not in the list gives -1,
    // and then nothing scrolls.
    LaunchedEffect(customItems.value, selectedName.value) {
        val idx = customItems.value.indexOfFirst { it.itemName == selectedName.value }
        if (idx >= 0) listState.scrollToItem(idx)
    }
    // Keyed on routeReady, so the first run, while it is still false, registers nothing. Once it
    // becomes true the effect runs again and adds the observer. Changing the lifecycle owner
    // removes the old observer first.
    DisposableEffect(owner, routeReady.value) {
        observeResume(owner, routeReady, scope, hasResumed, logger, book, customItems, selectedName, inputName)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The right button opens the custom item editor, but only after the permission check in
        // onCustomClick passes.
        NavBar(
            title = "车贷公司",
            onBackClick = latestOnBack.value,
            rightButton = {
                LoanCompanyNavAction(text = "自定义", onClick = { onCustomClick(book, latestOnNavigate, customItems) })
            }
        )
        // Typing updates only inputName. Confirming returns the trimmed text through onSaveClick
        // without touching selectedName.
        LoanCompanyTopInputBar(
            value = inputName.value,
            onValueChange = { inputName.value = it },
            onConfirm = { onSaveClick(inputName, routeState, latestOnBack) }
        )
        // With an empty list, the add button appears only when showEdit(book) allows it. Otherwise
        // the list fills the remaining height.
        if (customItems.value.isEmpty()) {
            LoanCompanyEmptyContent(
                showAddButton = showEdit(book),
                onAddClick = { onAddClick(scope, logger, book, customItems, selectedName, inputName) },
                modifier = Modifier.weight(1f)
            )
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0)),
                state = listState
            ) {
                // Each row gets its index and the whole current list, so it reads its own item
                // from that list.
                items(customItems.value.size) { index ->
                    LoanCompanyItemContent(index, customItems.value, selectedName, routeState, latestOnBack)
                }
            }
        }
    }
}

/**
 * Records the tapped name as the selection before returning it, so the selection state matches
 * what was sent back.
 */
internal fun onSelectClick(
    selectedName: MutableState<String>,
    routeState: MutableState<LoanCompanyRouteState>,
    onBack: State<() -> Unit>,
    item: LoanCompanyItem,
) {
    selectedName.value = item.itemName
    emitAndBack(routeState, onBack, item.itemName)
}

/**
 * Trims before validating. For example, "  abc " is returned as "abc". Input that is empty or only
 * spaces shows a toast and keeps the page open.
 */
private fun onSaveClick(
    inputName: MutableState<String>,
    routeState: MutableState<LoanCompanyRouteState>,
    onBack: State<() -> Unit>,
) {
    val name = inputName.value.trim()
    if (name.isBlank()) {
        Uni.showToast("\u8bf7\u586b\u5199\u8f66\u8d37\u516c\u53f8")
        return
    }
    emitAndBack(routeState, onBack, name)
}

/**
 * Runs the add request that the editable modal triggers. It reloads the list only when the
 * response code is 200.
 */
private suspend fun onPromptConfirm(
    logger: Logger,
    book: MutableState<LoanCompanyBookData>,
    customItems: MutableState<List<LoanCompanyItem>>,
    selectedName: MutableState<String>,
    inputName: MutableState<String>,
    name: String,
) {
    val itemName = name.trim()
    // A blank name from the modal is dropped without any message, unlike the top field, which
    // shows a toast.
    if (itemName.isBlank()) {
        return
    }
    // A bookId of zero or less means no usable book was resolved, so the request is never sent.
    if (book.value.bookId <= 0L) {
        Uni.showToast("\u8d26\u672c\u4fe1\u606f\u7f3a\u5931")
        return
    }
    try {
        Uni.showLoading("\u6b63\u5728\u6dfb\u52a0")
        // The network call runs on Dispatchers.IO. The loading indicator is hidden on success, on
        // a server failure and on an exception alike.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "customItem/add/item",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to book.value.bookId,
                    "itemName" to itemName,
                    "itemStatus" to "",
                    "itemType" to "loanCompany",
                ),
            )
        }
        Uni.hideLoading()
        // responseCode reads "code" and falls back to "status". For example, {"status":"200"}
        // gives 200, and a response with neither key gives 0, which counts as a failure.
        if (response.responseCode() == 200) {
            Uni.showSuccessToast("\u6dfb\u52a0\u6210\u529f")
            loadCustomItems(logger, book, customItems, selectedName, inputName)
        } else {
            Uni.showFailToast(response.responseMessage("\u6dfb\u52a0\u5931\u8d25"))
        }
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[LoanCompany] add custom item failed", e.message ?: "")
        Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5")
    }
}

/**
 * The modal limits input to 9 characters, while the top field allows 12. The launch uses the
 * composition scope, so leaving the page cancels a pending add.
 */
private fun onAddClick(
    scope: CoroutineScope,
    logger: Logger,
    book: MutableState<LoanCompanyBookData>,
    customItems: MutableState<List<LoanCompanyItem>>,
    selectedName: MutableState<String>,
    inputName: MutableState<String>,
) {
    Uni.showModal(
        title = "\u6dfb\u52a0\u5e38\u7528\u8f66\u8d37\u516c\u53f8",
        content = "",
        showCancel = true,
        cancelText = "\u53d6\u6d88",
        confirmText = "\u786e\u5b9a",
        editable = true,
        placeholderText = "\u8bf7\u8f93\u5165",
        maxLength = 9,
    ) { result ->
        if (result.confirm) {
            scope.launch {
                onPromptConfirm(logger, book, customItems, selectedName, inputName, result.content)
            }
        }
    }
}

/**
 * Opens the shared custom item editor with the book's permission fields and the current items,
 * each converted to a route map.
 */
private fun onCustomClick(
    book: MutableState<LoanCompanyBookData>,
    openPage: State<(String, Map<String, Any>) -> Unit>,
    customItems: MutableState<List<LoanCompanyItem>>,
) {
    // Access is granted when bookRole equals the fixed role string, or when managerRole or
    // customItem is true. In any other case only an explanatory modal is shown.
    if (book.value.bookRole != "\u7ba1\u7406\u5458" && !book.value.managerRole && !book.value.customItem) {
        Uni.showModal(
            content = "\u60a8\u6682\u65e0\u81ea\u5b9a\u4e49\u9879\u76ee\u540d\u79f0\u7684\u6743\u9650\uff0c\u5982\u9700\u81ea\u5b9a\u4e49\u8bf7\u8054\u7cfb\u6b64\u8d26\u672c\u7ba1\u7406\u5458\u8bbe\u7f6e\u3002",
            showCancel = false,
            confirmText = "\u786e\u5b9a",
        )
        return
    }
    openPage.value(
        "pages/book/common/custom/edit",
        mapOf(
            "title" to "\u7f16\u8f91\u8f66\u8d37\u516c\u53f8",
            "type" to "loanCompany",
            "book" to book.value.toRouteMap(),
            "customItems" to customItems.value.map { it.toRouteMap() },
        ),
    )
}

/**
 * Builds the body of the DisposableEffect. The returned onDispose removes the observer that this
 * call added.
 */
private fun DisposableEffectScope.observeResume(
    owner: LifecycleOwner,
    ready: MutableState<Boolean>,
    scope: CoroutineScope,
    hasResumed: MutableState<Boolean>,
    logger: Logger,
    book: MutableState<LoanCompanyBookData>,
    customItems: MutableState<List<LoanCompanyItem>>,
    selectedName: MutableState<String>,
    inputName: MutableState<String>,
): DisposableEffectResult {
    // Before the route is applied there is nothing to observe, so an empty disposer is returned.
    if (!ready.value) {
        return onDispose {}
    }
    // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME to it right
    // away. That first delivery only sets hasResumed. Later resumes, such as coming back from the
    // editor, reload the items.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // The first resume only marks the page as shown; later resumes reload the custom items.
            if (hasResumed.value) {
                scope.launch {
                    loadCustomItems(logger, book, customItems, selectedName, inputName)
                }
                return@LifecycleEventObserver
            }
            hasResumed.value = true
        }
    }
    // The observer stays registered until the owner or routeReady changes, or the page leaves
    // composition.
    owner.lifecycle.addObserver(observer)
    return onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

/**
 * A fixed 85 by 44 dp touch area with centered bold text. remember(onClick) reuses the wrapper
 * lambda as long as the same onClick instance is passed.
 */
@Composable
private fun LoanCompanyNavAction(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .width(85.dp)
            .height(44.dp)
            .clickable(
                onClick = remember(onClick) {
                    { onClick() }
                },
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(size = 16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Top input bar: a text field beside a red confirm button.
@Composable
private fun LoanCompanyTopInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onConfirm: () -> Unit,
) {
    // The field takes the remaining width. The red button on the right has a fixed width of 86 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The decorationBox only centers the text vertically and shows no placeholder text.
        BasicTextField(
            value = value,
            // Input is capped at 12 characters.
            onValueChange = { next -> onValueChange(next.take(12)) },
            modifier = Modifier
                .weight(1f)
                .height(42.dp)
                .padding(start = 10.dp, end = 10.dp)
                .background(colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
            textStyle = TextStyle(
                color = colorResource(R.color.color_454545),
                fontSize = getDisplayService().getFontSize(17f).sp,
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    innerTextField()
                }
            },
        )

        // The button has no enabled state. Rejecting blank input happens in the onConfirm handler.
        Row(
            modifier = Modifier
                .padding(end = 10.dp)
                .size(86.dp, 42.dp)
                .background(colorResource(R.color.color_C40000), RoundedCornerShape(4.dp))
                .clickable { onConfirm() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "确定",
                color = Color.White,
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// Part of the LoanCompany screen's top-level functions: the decorator that wraps
// the top input bar's text field, the action helper for that bar, and the
// composable row used for each loan company in the list.

@Composable
fun loanCompanyTopInputBarDecorator(inputValue: String, innerTextField: @Composable () -> Unit) {
    // The placeholder and innerTextField share one Box, so the hint is drawn under the cursor and
    // disappears once inputValue is not empty.
    Box(
        modifier = Modifier.fillMaxSize().padding(start = 25.dp, end = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Placeholder shown while the field is empty
        if (inputValue.isEmpty()) {
            Text(
                text = "填写其他车贷公司",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(17.0f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        innerTextField()
    }
}

/**
 * Calls the given function at once on the calling thread and does nothing else.
 */
fun loanCompanyTopInputBarAction(function: () -> Unit) {
    function()
}

/**
 * A selected row gets a grey background, red text and a trailing check image. Tapping anywhere on
 * the row calls onClick.
 */
@Composable
fun LoanCompanyListItemRow(
    itemName: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The color is resolved here because colorResource is composable and cannot be called inside
    // the drawBehind lambda.
    val color8DCDCDC = colorResource(R.color.color_DCDCDC)

    val modified = Modifier
        .fillMaxWidth()
        .height(50.dp)
        .background(color = colorResource(if (selected) R.color.color_DCDCDC else R.color.color_FFFFFF))
        .drawBehind {
            // Bottom divider line
            val strokeWidth = 0.5f.dp.toPx()
            // The line is centered half a stroke above the bottom edge so that it stays inside the
            // row. For example, a 50 dp row with a 0.5 dp stroke draws the line at 49.75 dp.
            drawLine(
                color = color8DCDCDC,
                start = Offset(0f, size.height - strokeWidth / 2f),
                end = Offset(size.width, size.height - strokeWidth / 2f),
                strokeWidth = strokeWidth
            )
        }
        .clickable(
            onClick = {
                onClick()
            }
        )

    Row(
        modifier = modified,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes long names ellipsize before the check icon instead of pushing it off
        // screen.
        Text(
            text = itemName,
            modifier = Modifier.weight(1f).padding(start = 15.dp, end = 15.dp),
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_454545),
            fontSize = getDisplayService().getFontSize(15.0f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (selected) {
            // The 75 dp end padding keeps the check icon well away from the right edge.
            val modified = Modifier.padding(end = 75.dp).size(20.dp)
            Image(painter = painterResource(R.drawable.check), modifier = modified, contentDescription = null)
        }
    }
}

/**
 * Shows a fixed message 75 dp below the top. The add button and its spacer appear only when
 * showAddButton is true.
 */
@Composable
private fun LoanCompanyEmptyContent(
    showAddButton: Boolean,
    onAddClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "暂无车贷公司",
            modifier = Modifier.padding(top = 75.dp),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp
        )

        if (showAddButton) {
            Spacer(modifier = Modifier.height(75.dp))
            LoanCompanyAddButton(onClick = onAddClick)
        }
    }
}

/**
 * The corner radius of 22 dp is half the 44 dp height, so the button has fully rounded ends. It
 * spans 80 percent of the width.
 */
@Composable
private fun LoanCompanyAddButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth(0.8f)
            .height(44.dp)
            .background(
                color = colorResource(id = R.color.color_C40000),
                shape = RoundedCornerShape(22.dp)
            )
            .clickable(onClick = { onClick() }),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.add_member),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 7.5.dp)
                .size(17.5.dp),
            colorFilter = ColorFilter.tint(Color.White)
        )
        Text(
            text = "添加常用车贷公司",
            color = Color.White,
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The list label comes from displayName. id, remarks and sort are copied unchanged.
 */
internal fun BookCustomItem.toLoanCompanyItem(): LoanCompanyItem {
    return LoanCompanyItem(
        id = id,
        itemName = displayName,
        remarks = remarks,
        sort = sort
    )
}

/**
 * The name is written under both "itemName" and "name", so the receiving page can read either key.
 */
private fun LoanCompanyItem.toRouteMap(): Map<String, Any> {
    return mapOf(
        "id" to id,
        "itemName" to itemName,
        "name" to itemName,
        "remarks" to remarks,
        "sort" to sort
    )
}

/**
 * Carries only the four permission-related fields that onCustomClick needs.
 */
private fun LoanCompanyBookData.toRouteMap(): Map<String, Any> {
    return mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "customItem" to customItem
    )
}

// Route params may arrive nested under "param" or "data"; use the nested map only when the top level has no known keys.
private fun Map<String, Any?>.unwrapLoanCompanyRouteParams(): Map<String, Any?> {
    // Both nested candidates are parsed up front, whichever branch is chosen. For example,
    // {"param":"{\"item\":\"A\"}"} has no known top-level key, so the parsed param map with item A
    // is used.
    val paramMap = get("param").asLoanCompanyMap()
    val dataMap = get("data").asLoanCompanyMap()
    return when {
        hasLoanCompanyRouteKeys() -> this
        paramMap != null && paramMap.hasLoanCompanyRouteKeys() -> paramMap
        dataMap != null && dataMap.hasLoanCompanyRouteKeys() -> dataMap
        else -> this
    }
}

/**
 * Only the presence of a key counts, so a key whose value is null still selects that map.
 */
private fun Map<String, Any?>.hasLoanCompanyRouteKeys(): Boolean {
    return containsKey("item") ||
            containsKey("value") ||
            containsKey("name") ||
            containsKey("callbackId") ||
            containsKey("event") ||
            containsKey("book") ||
            containsKey("bookId")
}

// 名称依次取 item、value、name 中第一个非空值；book 中缺失的字段回退到路由参数本身
private fun Map<String, Any?>.toLoanCompanyRouteState(): LoanCompanyRouteState {
    // The name example: item "" with value "X" resolves to "X". callbackId falls back to event.
    // Each book field prefers the nested book map, then the top-level key, then the converter's
    // default, such as 0 for bookId.
    val book = this["book"].asLoanCompanyMap() ?: emptyMap()
    val item = this["item"].asLoanCompanyString()
    val value = this["value"].asLoanCompanyString()
    val name = this["name"].asLoanCompanyString()
    val resolvedName = item.ifBlank { value.ifBlank { name } }
    return LoanCompanyRouteState(
        resolvedName,
        this["callbackId"].asLoanCompanyString(this["event"].asLoanCompanyString()),
        LoanCompanyBookData(
            book["bookId"].asLoanCompanyLong(this["bookId"].asLoanCompanyLong()),
            book["bookRole"].asLoanCompanyString(this["bookRole"].asLoanCompanyString()),
            book["managerRole"].asLoanCompanyBoolean(this["managerRole"].asLoanCompanyBoolean()),
            book["customItem"].asLoanCompanyBoolean(this["customItem"].asLoanCompanyBoolean()),
        ),
    )
}

// 支持 Map、JSONObject 以及 JSON 字符串，无法解析时返回 null
internal fun Any?.asLoanCompanyMap(): Map<String, Any?>? {
    // Map keys are turned into strings with toString, and the entries are copied into a new map.
    // Text that fails to parse as a JSON object, such as a JSON array, yields null through
    // runCatching.
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toLoanCompanyMap()
        is String -> runCatching { JSONObject(this).toLoanCompanyMap() }.getOrNull()
        else -> null
    }
}

/**
 * Keeps the order in which keys() returns the keys. Values are stored as opt returns them, so
 * nested JSONObjects and JSONObject.NULL are left as they are for the converters to handle later.
 */
private fun JSONObject.toLoanCompanyMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key)
    }
    return map
}

/**
 * An empty string is returned as is and not replaced by the default. Numbers and booleans become
 * their text, such as 12 to "12". Any other type falls back to defaultValue.
 */
private fun Any?.asLoanCompanyString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

// 字符串先按整数解析，失败再按小数解析后截断
private fun Any?.asLoanCompanyLong(defaultValue: Long = 0L): Long {
    // Doubles are truncated. For example, 3.7 gives 3, and "12.9" fails toLongOrNull and then
    // parses as 12. true gives 1. Unparsable text such as "abc" returns defaultValue.
    if (this != null && this != JSONObject.NULL) {
        when (this) {
            is Number -> return toLong()
            is String -> {
                val parsed = trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong()
                if (parsed != null) return parsed
            }
            is Boolean -> return if (this) 1L else 0L
        }
    }
    return defaultValue
}

internal fun Any?.asLoanCompanyBoolean(defaultValue: Boolean = false): Boolean {
    // Any nonzero number after toInt counts as true, so 0.5 becomes false. For strings, only
    // "true" or "1" after trimming and lowercasing give true. Any other string, such as "yes",
    // returns false rather than the default.
    if (this != null && this != JSONObject.NULL) {
        when (this) {
            is Boolean -> return this
            is Number -> return toInt() != 0
            is String -> {
                val normalized = trim().lowercase(Locale.ROOT)
                return normalized == "true" || normalized == "1"
            }
        }
    }
    return defaultValue
}

/**
 * Prefers "code" over "status". The Long result is narrowed to Int with toInt.
 */
private fun Map<String, Any?>.responseCode(): Int =
    this["code"].asLoanCompanyLong(this["status"].asLoanCompanyLong()).toInt()

/**
 * Checks "msg", then "message", then defaultValue. A blank string such as "msg":"" is still
 * replaced by defaultValue through ifBlank.
 */
private fun Map<String, Any?>.responseMessage(defaultValue: String): String =
    this["msg"].asLoanCompanyString(this["message"].asLoanCompanyString(defaultValue)).ifBlank { defaultValue }
