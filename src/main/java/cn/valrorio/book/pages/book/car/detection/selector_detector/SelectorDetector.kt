/*
 * Builds a screen for picking one detector from a ledger's contacts and returning the choice to
 * the page that opened it. Route parameters are parsed once into a route state. Contacts are then
 * loaded off the main thread, narrowed by the optional id list, and narrowed again by the search
 * keyword on every recomposition. A tap marks the row, fires a sticky event with the result and
 * goes back after a short delay. The page also listens for a "signature" event: it patches the
 * logged-in user's row at once, posts the new signature to the server, and puts the earlier list
 * back if that save fails.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

// ---------------------------------------------------------------------------
// 常量
// ---------------------------------------------------------------------------

/** 行高 dp */
private const val SELECTOR_ROW_HEIGHT_DP = 50

/** 签名图尺寸 dp */
private const val SELECTOR_SIGNATURE_SIZE_DP = 40

/** 实名跳转路由 */
private const val ROUTE_IDCARD = "pages/payment/idcard/idcard"

/** 签名跳转路由 */
private const val ROUTE_SIGNATURE = "pages/common/signature/signature"

/** 修改签名 API */
private const val API_MODIFY_SIGNATURE = "user/modify/signature"

// =========================================================================
// Page builder / wrapper
// =========================================================================

/**
 * 选择检测师页面构建器。
 */
@Composable
fun CashbookCarDetectionSelectorDetectorPageBuilder(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Passes the parameters and callbacks through unchanged, so this builder and both page
    // functions below render the same screen.
    BookCarDetectionSelectorDetectorSelectorDetectorPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Another entry name for the same screen; it only forwards to SelectorDetector.
 */
@Composable
fun BookCarDetectionSelectorDetectorSelectorDetectorPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    SelectorDetector(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * A third entry name that also forwards unchanged to SelectorDetector.
 */
@Composable
fun BookCarDetectionSelectorDetectorPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    SelectorDetector(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

// =========================================================================
// Component
// =========================================================================

/**
 * 选择检测师
 *
 * 【参数】
 * - event: 事件名，选中结果通过 EventUtil.fireSticky(event, item.toSelectResult()) 回传。
 * - bookId: 当前账本 id。
 * - item: 当前选中项。
 * - inList: 可选择 userId 集合；为空不过滤。
 * - showSignature: 是否显示左上角“设置签名”入口。
 */
@Composable
fun SelectorDetector(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("SelectorDetectorPage") }
    val scope = rememberCoroutineScope()
    // Wrapped with rememberUpdatedState so coroutines started earlier, such as the delayed back in
    // selectItem, call the newest callback rather than the one captured at launch.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)

    // 解析路由参数。
    val routeState = remember(params) { params.toSelectorDetectorRouteState() }
    // Keeps the item passed in by the caller. resolveCurrentSelection matches against this value,
    // not against currentId, so every load starts from the original choice.
    val initialCurrentItem = remember(routeState) { routeState.currentItem }

    // Seeded with the incoming item's userId so a highlight can show before loading, and
    // overwritten once contacts arrive. This state and the three below are keyed on routeState, so
    // a new params map that parses to a different state resets all of them.
    val currentId = remember(routeState) { mutableLongStateOf(routeState.currentItem.userId) }
    val contactList = remember(routeState) { mutableStateOf<List<DetectorItem>>(emptyList()) }
    val keyword = remember(routeState) { mutableStateOf("") }
    val loading = remember(routeState) { mutableStateOf(false) }

    // Recomputed on each recomposition from the full list, so clearing the keyword brings every
    // loaded row back without reloading.
    fun visibleContacts(): List<DetectorItem> =
        contactList.value.filter { contact -> contact.matches(keyword.value) }

    // Picks the highlight after a load. Example: the default item (userId 0, name "项目") gets no
    // userId match in a list of ids 3 and 5. It then falls back to a row named "项目"; if there is
    // none, currentId becomes 0.
    fun resolveCurrentSelection(list: List<DetectorItem>) {
        // 优先按 userId 精确匹配，再按 name 匹配，否则清空。
        val userMatch = list.firstOrNull { value -> value.userId == initialCurrentItem.userId }
        if (userMatch != null) {
            currentId.longValue = userMatch.userId
            return
        }

        val nameMatch = list.firstOrNull { value -> value.name == initialCurrentItem.name }
        currentId.longValue = nameMatch?.userId ?: 0L
    }

    fun loadContacts() {
        // Stops a second request while one is in flight; the flag is cleared in the finally block
        // below.
        if (loading.value) return
        // Repeats the validity check from the LaunchedEffect because this function can run on its
        // own; here any invalid state shows the generic message.
        if (!routeState.valid) {
            Uni.showFailToast("页面参数无效")
            currentOnBack()
            return
        }

        loading.value = true
        Uni.showLoading("加载中...")
        // 加载联系人，按 inList 过滤并初始化 currentId。
        scope.launch {
            try {
                val contacts = withContext(Dispatchers.IO) {
                    bookContactService.getContacts(routeState.bookId)
                }
                // The loading overlay is hidden on both the success path and the error path before
                // the state is updated.
                Uni.hideLoading()
                val items = contacts.map { contact -> contact.toDetectorItem() }
                    .filter { item -> routeState.inList.isEmpty() || routeState.inList.contains(item.userId) }
                contactList.value = items
                resolveCurrentSelection(items)
            } catch (e: Throwable) {
                Uni.hideLoading()
                logger.error("[SelectorDetectorPage] loadContacts error", e.message.orEmpty())
                contactList.value = emptyList()
            } finally {
                // Resetting the flag in finally lets a later call load again, whatever the
                // outcome.
                loading.value = false
            }
        }
    }

    // Sets the highlight first, so the tapped row shows as selected during the short delay before
    // leaving.
    fun selectItem(item: DetectorItem) {
        currentId.longValue = item.userId
        // A valid route already requires a non-blank event, so this guard only matters if
        // selectItem is reached some other way.
        if (routeState.event.isNotBlank()) {
            EventUtil.fireSticky(routeState.event, item.toSelectResult())
        }
        // 延迟 100ms 后返回上一页。
        scope.launch {
            delay(100)
            currentOnBack()
        }
    }

    // previousList is the list as it was before the optimistic signature change; it is the
    // rollback target if the save fails.
    fun modifySignature(signature: String, previousList: List<DetectorItem>) {
        val userId = getUserService().getRuntimeUserId()
        // userId 无效或签名为空时不请求。
        if (userId > 0 && signature.isNotBlank()) {
            // 后台保存签名失败时恢复原列表并提示。
            scope.launch {
                // A failed save (an error or a code other than 200) is logged, the list shown
                // before the change is restored, and a failure toast is shown. The success toast
                // only follows a completed save.
                runCatching {
                    val response = withContext(Dispatchers.IO) {
                        httpManager.post<Map<String, Any?>>(
                            url = API_MODIFY_SIGNATURE,
                            data = mapOf(
                                "userId" to userId,
                                "signature" to signature,
                            ),
                        )
                    }
                    // Turns any response code other than 200 into an exception, so a rejected save
                    // takes the same onFailure path as a network error.
                    check(response.responseCode() == 200) { "code ${response.responseCode()}" }
                }.onSuccess {
                    // The success toast waits one second, the same delay used when no row was
                    // patched.
                    delay(1000)
                    Uni.showSuccessToast("签字成功")
                }.onFailure {
                    // Cancellation is rethrown so a cancelled coroutine ends quietly, without a
                    // rollback or an error toast.
                    if (it is CancellationException) throw it
                    logger.error(
                        "[SelectorDetectorPage] modifySignature error",
                        it.message.orEmpty(),
                    )
                    // Restores the whole snapshot, so any change made to contactList between the
                    // patch and this failure is overwritten as well.
                    contactList.value = previousList
                    Uni.showFailToast("签名保存失败")
                }
            }
        }
    }

    // The payload is reduced to a string by signatureValue; a blank result ends the handler with
    // no toast and no request.
    fun onSignatureChanged(value: Any?) {
        val signature = value.signatureValue()
        if (signature.isBlank()) return

        // 替换列表中当前登录人的签名。
        val userId = getUserService().getRuntimeUserId()
        val previousList = contactList.value
        // Every row whose userId equals the runtime user id gets the new signature. The flag
        // records whether at least one row matched.
        var modified = false
        contactList.value = contactList.value.map { item ->
            if (item.userId == userId) {
                modified = true
                item.copy(signature = signature)
            } else {
                item
            }
        }

        // Only a patched list leads to a server save. Otherwise only the delayed success toast
        // below is shown and nothing is sent.
        if (modified) {
            modifySignature(signature, previousList)
            return
        }

        // 延迟 1 秒提示“签字成功”。
        scope.launch {
            delay(1000)
            Uni.showSuccessToast("签字成功")
        }
    }

    // Keyed on routeState, so it runs once per parsed parameter set. The toast says whether a
    // required key was absent or whether its values failed validation.
    LaunchedEffect(routeState) {
        if (!routeState.valid) {
            Uni.showFailToast(if (routeState.missingRequiredParam) "页面参数缺失" else "页面参数无效")
            currentOnBack()
            return@LaunchedEffect
        }
        // Triggers the one load for this route state; the selector itself has no reload or refresh
        // action.
        loadContacts()
    }

    // 订阅 signature 事件，收到签名结果后更新当前登录人的签名。
    DisposableEffect(routeState) {
        // Calls off without a subscription before registering the new handler. onDispose later
        // removes only the subscription made here.
        EventUtil.off("signature")
        val subscription = EventUtil.on("signature") { value ->
            onSignatureChanged(value)
        }
        onDispose {
            // Runs when the page leaves composition or routeState changes, before any new
            // subscription is made.
            EventUtil.off("signature", subscription)
        }
    }

    // Receives the keyword-filtered list. The identity tip flag is read from the user service on
    // each recomposition and is true for any status other than "已实名".
    SelectorDetectorContent(
        contactList = visibleContacts(),
        currentId = currentId.longValue,
        keyword = keyword.value,
        showSignature = routeState.showSignature,
        showIdentityTip = getUserService().user.identity.status != "已实名",
        onBack = currentOnBack,
        onKeywordChange = { keyword.value = it },
        onSelect = ::selectItem,
        onOpenSignature = {
            if (routeState.showSignature) {
                // Passes "signature" as the event name, which is the same name the
                // DisposableEffect above subscribes to, so the signature page's result comes back
                // to onSignatureChanged.
                currentOnNavigate(ROUTE_SIGNATURE, mapOf("event" to "signature"))
            }
        },
        onOpenIdentity = { currentOnNavigate(ROUTE_IDCARD, emptyMap()) },
    )
}

// =========================================================================
// Query / render
// =========================================================================

@Composable
private fun SelectorDetectorContent(
    contactList: List<DetectorItem>,
    currentId: Long,
    keyword: String,
    showSignature: Boolean,
    showIdentityTip: Boolean,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSelect: (DetectorItem) -> Unit,
    onOpenSignature: () -> Unit,
    onOpenIdentity: () -> Unit,
) {
    // Stacks the nav bar, the search row and the list. The list takes the remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 允许设置签名时，导航栏左侧显示“设置签名”入口。
        NavBar(
            title = "选择检测师",
            onBackClick = onBack,
            rightButton = if (showSignature) {
                {
                    // Shown only when showSignature is true; otherwise rightButton is null.
                    Text(
                        text = "设置签名",
                        modifier = Modifier
                            .padding(end = 5.dp)
                            .clickable(onClick = onOpenSignature),
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                null
            },
        )

        SelectorDetectorSearchRow(
            keyword = keyword,
            onKeywordChange = onKeywordChange,
        )

        // weight(1f) makes the list fill the space left under the nav bar and the search row.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shows the empty message when no contacts loaded or when the keyword matches none.
            if (contactList.isEmpty()) {
                item(key = "empty") { SelectorDetectorEmpty() }
            } else {
                // The key joins userId, name and index. The index keeps keys unique when two rows
                // share the same userId and name.
                itemsIndexed(
                    items = contactList,
                    key = { index, item -> "${item.userId}-${item.name}-$index" },
                ) { _, item ->
                    SelectorDetectorRow(
                        item = item,
                        selected = item.userId == currentId,
                        onClick = { onSelect(item) },
                    )
                }
            }
            // This item is always present; SelectorDetectorIdentityTip decides whether it draws
            // anything.
            item(key = "identity_tip") {
                SelectorDetectorIdentityTip(visible = showIdentityTip, onClick = onOpenIdentity)
            }
            // Adds 100 dp of blank space after the last item, below the identity tip.
            item(key = "bottom_space") { Spacer(modifier = Modifier.height(100.dp)) }
        }
    }
}

@Composable
private fun SelectorDetectorSearchRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 20.dp, top = 5.dp, end = 20.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A controlled field: the text comes from keyword, and each edit goes back through
        // onKeywordChange.
        SearchInputBar(
            modifier = Modifier.weight(1f),
            placeholder = "快速搜索",
            text = keyword,
            onTextChange = onKeywordChange,
        )
    }
}

/**
 * Pushed 150 dp down from the top of the list, with the text centered across the full width.
 */
@Composable
internal fun SelectorDetectorEmpty() {
    // 空列表时居中提示无搜索成员。
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 150.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "无搜索成员",
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The whole row is clickable. The name is red when selected and dark gray otherwise, and a check
 * mark appears at the end.
 */
@Composable
private fun SelectorDetectorRow(
    item: DetectorItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(SELECTOR_ROW_HEIGHT_DP.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SelectorDetectorAvatar(portrait = item.portrait)

                Text(
                    text = item.displayName(),
                    modifier = Modifier.padding(start = 10.dp),
                    color = colorResource(
                        if (selected) {
                            R.color.color_C40000
                        } else {
                            R.color.color_454545
                        }
                    ),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                // The badge appears only when the status string exactly equals "已实名".
                if (item.identityStatus == "已实名") {
                    Image(
                        painter = painterResource(R.drawable.ucenter_realname),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 7.5.dp)
                            .width(49.dp)
                            .height(17.5.dp),
                        contentScale = ContentScale.Fit,
                    )
                }

                // The signature thumbnail is drawn only when present and is rotated by -90 degrees
                // inside a 40 dp box.
                if (item.signature.isNotBlank()) {
                    ImageThumb(
                        src = item.signature,
                        modifier = Modifier
                            .padding(start = 25.dp)
                            .size(SELECTOR_SIGNATURE_SIZE_DP.dp)
                            .rotate(-90f),
                        objectFit = ContentScale.Fit,
                        imageBackgroundColor = colorResource(R.color.color_FFFFFF),
                    )
                }
            }

            // The check mark is drawn only on the selected row, 40 dp from the right edge.
            if (selected) {
                Image(
                    painter = painterResource(R.drawable.check),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 40.dp)
                        .size(20.dp),
                )
            }
        }

        // 0.5dp 底线。
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

/**
 * A 31 dp background image with a 28 dp circular clip centered on top.
 */
@Composable
private fun SelectorDetectorAvatar(portrait: String) {
    // 31dp 底图，内部 28dp 圆形头像。
    Box(
        modifier = Modifier.size(31.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(31.dp),
            contentScale = ContentScale.Fit,
        )
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.Center,
        ) {
            // A blank portrait leaves only the gray circle inside the background image.
            if (portrait.isNotBlank()) {
                ImageThumb(
                    src = portrait,
                    modifier = Modifier.fillMaxSize(),
                    imageBorderRadius = 14.dp,
                    objectFit = ContentScale.Crop,
                )
            }
        }
    }
}

@Composable
private fun SelectorDetectorIdentityTip(
    visible: Boolean,
    onClick: () -> Unit,
) {
    // 未实名时显示去实名入口。
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When visible is false the column is empty, but its list item still exists.
        if (visible) {
            Text(
                text = "您暂未实名认证，去实名 >",
                modifier = Modifier
                    .padding(top = 15.dp)
                    .clickable(onClick = onClick),
                color = colorResource(R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(13f).sp,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}

// =========================================================================
// Data / parser
// =========================================================================

internal data class SelectorDetectorRouteState(
    val currentItem: DetectorItem,
    val event: String,
    val bookId: Long,
    val inList: List<Long>,
    val showSignature: Boolean,
    val missingRequiredParam: Boolean,
) {
    /**
     * Requires both keys present, a non-blank trimmed event and a positive bookId. Example: event
     * "pick" with bookId "0" is present but invalid.
     */
    val valid: Boolean
        get() = !missingRequiredParam && event.isNotBlank() && bookId > 0L
}

/** 解析路由参数：event/bookId/item/inList/showSignature。 */
private fun Map<String, Any>.toSelectorDetectorRouteState(): SelectorDetectorRouteState {
    // Checks key presence only. A key holding an empty string counts as present, and the blank
    // check in valid rejects it instead.
    val missingRequiredParam = !containsKey("event") || !containsKey("bookId")
    val event = this["event"].asString().trim()
    // Coerced by asLong: "12" gives 12, while "abc" or a missing value gives 0, which makes the
    // state invalid.
    val bookId = this["bookId"].asLong()

    // 未传 item 或无法解析时使用默认项“项目”。
    val item = (this["item"].asMap()?.toDetectorItem(defaultName = "项目")
        ?: DetectorItem(name = "项目"))
    // Example: [3, "3", 0, 5] becomes [3, 5]. Ids are coerced, non-positive ones dropped,
    // duplicates removed, and first-seen order kept.
    val inList = this["inList"].asLongList()
    // Example: "yes" or 1 gives true; a missing key or an unknown word gives false.
    val showSignature = this["showSignature"].asBoolean()

    return SelectorDetectorRouteState(
        currentItem = item,
        event = event,
        bookId = bookId,
        inList = inList,
        showSignature = showSignature,
        missingRequiredParam = missingRequiredParam,
    )
}

/** 关键字归一化：转小写并去除所有空白。 */
fun String.normalizeDetectorKeyword(): String =
    lowercase(Locale.ROOT).replace(Regex("\\s+"), "")

/** 联系人实体转换为检测师条目。 */
private fun BookServiceBookContact.toDetectorItem(): DetectorItem =
    DetectorItem(
        userId = userId,
        name = name,
        portrait = portrait,
        phone = phone,
        identityStatus = identityStatus,
        realname = realname,
        signature = signature,
    )

/** 依次取 signature / value / url 字段作为签名值。 */
private fun Any?.signatureValue(): String {
    // Accepts a Map, a JSONObject or a JSON string; anything else yields an empty string. Example:
    // {"value": "a.png"} gives "a.png", because the blank "signature" falls through.
    val map = asMap() ?: emptyMap()
    return map["signature"].asString()
        .ifBlank { map["value"].asString() }
        .ifBlank { map["url"].asString() }
}

/**
 * The default name replaces both a missing name, via asString's default, and a blank one, via
 * ifBlank.
 */
private fun Map<String, Any?>.toDetectorItem(defaultName: String = ""): DetectorItem =
    DetectorItem(
        userId = this["userId"].asLong(),
        name = this["name"].asString(defaultName).ifBlank { defaultName },
        portrait = this["portrait"].asString(),
        phone = this["phone"].asString(),
        identityStatus = this["identityStatus"].asString(),
        realname = this["realname"].asString(),
        signature = this["signature"].asString(),
    )

/**
 * Example: 12.9 gives 12 because Number.toLong truncates; " 7 " gives 7; true gives 1; a map or
 * list gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Numbers and booleans use toString, so 5.0 gives "5.0"; maps, lists and other objects give the
 * default.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Numbers are truncated to Int before the test, so 0.5 counts as false. An unrecognised string
 * returns the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase(Locale.ROOT)) {
        "1", "true", "yes", "y" -> true
        "", "0", "false", "no", "n" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

/**
 * Any value that is not a list or a JSONArray gives an empty list.
 */
private fun Any?.asLongList(): List<Long> = when (this) {
    null, JSONObject.NULL -> emptyList()
    is List<*> -> map { it.asLong() }.filter { it > 0L }.distinct()
    is JSONArray -> buildList {
        for (index in 0 until length()) {
            // opt returns null or JSONObject.NULL for absent slots, and asLong turns both into 0,
            // which the positive check drops.
            val value = opt(index).asLong()
            // contains scans the list built so far, so only the first occurrence of an id is kept.
            if (value > 0L && !contains(value)) {
                add(value)
            }
        }
    }
    else -> emptyList()
}

/**
 * A Map is returned as it is, a JSONObject is copied, and a string is parsed as a JSON object; a
 * parse failure or any other type gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> {
        @Suppress("UNCHECKED_CAST")
        this as Map<String, Any?>
    }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * A linked map keeps JSON key order. Nested JSONObject and JSONArray values are stored as they
 * are, and JSONObject.NULL stays as a value, which the as* helpers treat like null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keyIterator = keys()
    while (keyIterator.hasNext()) {
        val key = keyIterator.next()
        result[key] = opt(key)
    }
    return result
}
