/*
 * Shows a member picker where route parameters are unwrapped into page state, the store's contacts
 * are fetched and pre-marked against a passed-in list, and the user toggles rows before
 * confirming. BookCommonMutiMemberMutiMemberPage owns all state. Its LaunchedEffect fills that
 * state and then calls loadContacts, toggleItem replaces the contact list on every tap, and sure
 * sends the selected rows through EventUtil under the callback id before closing the page. The
 * private Any? converters at the bottom accept Kotlin maps, JSONObject, JSONArray or JSON text,
 * and coerce loose values with defaults, so bad input mostly ends as an empty list or a default
 * value.
 */
package cn.valrorio.book.pages.book.common.muti_member

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val DEFAULT_TITLE = "选择成员"

/**
 * This and the next three entry points all forward their arguments unchanged to
 * BookCommonMutiMemberMutiMemberPage, so any behaviour change belongs there.
 */
@Composable
fun MutiMember(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMutiMemberMutiMemberPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun MutiMemberPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMutiMemberMutiMemberPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonMutiMemberPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMutiMemberMutiMemberPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonMutiMemberMutiMemberPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMutiMemberMutiMemberPage(params = params, modifier = modifier, onBack = onBack)
}

/**
 * Holds every piece of page state in remembered MutableState objects, which are shared by the load
 * effect, sure, toggleItem and the composables below.
 */
@Composable
fun BookCommonMutiMemberMutiMemberPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    // Wrapping onBack keeps the long-running effect and the sure coroutine calling the newest
    // callback without restarting the effect when the caller passes a new lambda.
    val latestOnBack by rememberUpdatedState(onBack)
    val logger = remember { Logger("MutiMember") }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    val title = remember { mutableStateOf(DEFAULT_TITLE) }
    val callbackId = remember { mutableStateOf("") }
    val shopId = remember { mutableStateOf(0L) }
    val isPhone = remember { mutableStateOf(false) }
    val curList = remember { mutableStateOf<List<MutiMemberRouteItem>>(emptyList()) }
    val contactList = remember { mutableStateOf<List<MutiMemberContact>>(emptyList()) }
    val submitting = remember { mutableStateOf(false) }

    // Example: a 24 dp navigation-bar inset gives a 78 dp bar with 24 dp bottom padding, while a
    // zero inset gives 74 dp with 10 dp padding.
    val bottomSafeArea = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    val bottomBarHeight = 54.dp + if (bottomSafeArea > 0.dp) bottomSafeArea else 20.dp
    val bottomPadding = if (bottomSafeArea > 0.dp) bottomSafeArea else 10.dp
    // Keyed on the list instance, which is enough because toggleItem and loadContacts always
    // assign a new list.
    val selectedCount = remember(contactList.value) { contactList.value.count { it.selected } }

    // Keyed on params, so a new params map restarts parsing and cancels any in-flight load from
    // the previous run.
    LaunchedEffect(params) {
        val routeParams = params.unwrapMutiMemberParams()
        // With no parameters at all there is nothing to load or report back to, so the page shows
        // a failure toast and closes at once.
        if (routeParams.isEmpty() && params.isEmpty()) {
            Uni.showFailToast("参数错误")
            latestOnBack()
            return@LaunchedEffect
        }

        // A missing title falls back through asString, and a blank one falls back through ifBlank,
        // so both cases end as the default title.
        title.value = routeParams["title"].asString(DEFAULT_TITLE).ifBlank { DEFAULT_TITLE }
        // "event" wins when it is non-blank. If neither key has a value the id stays empty, and
        // sure then skips firing the event.
        callbackId.value = routeParams["event"].asString().ifBlank {
            routeParams["callbackId"].asString()
        }
        // Only a positive shopId is used. Example: shopId "0" with storeId 12 gives 12, while both
        // missing gives 0.
        shopId.value = routeParams["shopId"].asLong()
            .takeIf { shopId -> shopId > 0L }
            ?: routeParams["storeId"].asLong()
        isPhone.value = routeParams["isPhone"].parseBool()
        // The fallback to "curList" happens only when "list" is absent or null. A present but
        // unusable "list", such as a number, yields an empty list instead.
        curList.value = (routeParams["list"] ?: routeParams["curList"]).toRouteItems()

        // Must run after the assignments above, because loadContacts reads shopId, curList and
        // isPhone from these state holders.
        loadContacts(logger, contactList, shopId, curList, isPhone)
    }

    // submitting is set true here and is never cleared, so the navigation button and the bottom
    // button together trigger at most one submission per page instance.
    fun sure() {
        if (submitting.value) return
        submitting.value = true
        scope.launch {
            // The selection is read once, when the coroutine starts, so toggles made during the
            // pause below are not included in the result.
            val result = contactList.value
                .filter { it.selected }
                .map { item ->
                    MutiMemberRouteItem(
                        name = item.name,
                        phone = item.phone,
                        userId = item.userId,
                        portrait = item.portrait
                    ).toRouteMap()
                }

            // The event is fired after a 100 ms pause, and the page then closes whether or not a
            // callback id exists.
            delay(100)
            if (callbackId.value.isNotBlank()) {
                EventUtil.fire(callbackId.value, result)
            }
            latestOnBack()
        }
    }

    // Rows are matched on both userId and phone, so two contacts that share both values flip
    // together. Mapping to a new list is what makes observers see the change.
    fun toggleItem(item: MutiMemberContact) {
        contactList.value = contactList.value.map { current ->
            if (current.userId == item.userId && current.phone == item.phone) {
                current.copy(selected = !current.selected)
            } else {
                current
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            NavBar(
                title = title.value,
                onBackClick = latestOnBack,
                rightButton = {
                    MutiMemberNavConfirmButton(onClick = ::sure)
                }
            )

            // weight(1f) lets the list fill the space under NavBar. The bottom bar is drawn over
            // the list's lower part because it sits later in the same Box.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start
            ) {
                // The index is part of the key because userId and phone alone can repeat, and
                // LazyColumn keys must be unique.
                itemsIndexed(
                    items = contactList.value,
                    key = { index, item -> "$index-${item.userId}-${item.phone}" }
                ) { _, item ->
                    MutiMemberContactRow(
                        contact = item,
                        onClick = { toggleItem(item) }
                    )
                }
                // Keeps the last rows clear of the bottom confirm bar
                item(key = "bottom-space") {
                    Spacer(modifier = Modifier.height(100.dp))
                }
            }
        }

        // Placed after the Column in the Box, so it draws on top and stays pinned to the bottom
        // edge.
        BottomConfirmBar(
            selectedCount = selectedCount,
            bottomBarHeight = bottomBarHeight,
            bottomPadding = bottomPadding,
            modifier = Modifier.align(Alignment.BottomCenter),
            onClick = ::sure
        )
    }
}

/**
 * A fixed 65 by 44 dp tap area for the navigation-bar confirm action.
 */
@Composable
private fun MutiMemberNavConfirmButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(65.dp, 44.dp)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "确定",
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            maxLines = 1
        )
    }
}

/**
 * A single tappable white row: the name turns red and the check image switches when the contact is
 * selected, and a hairline divider follows the row.
 */
@Composable
internal fun MutiMemberContactRow(
    contact: MutiMemberContact,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { onClick() }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 20.dp, end = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MemberAvatar(contact.portrait)
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .widthIn(max = 180.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = contact.name,
                        color = colorResource(if (contact.selected) R.color.color_C40000 else R.color.color_454545),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = contact.roleName,
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(11f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // The 60 dp end padding moves the check image in from the right edge.
            Image(
                painter = painterResource(
                    id = if (contact.selected) R.drawable.toggle_check else R.drawable.toggle_bg
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 60.dp)
                    .size(20.dp)
            )
        }

        HorizontalDivider(
            color = colorResource(R.color.color_DCDCDC),
            thickness = 0.5.dp
        )
    }
}

/**
 * A 31 dp frame image with a 28 dp circular photo layered on top.
 */
@Composable
private fun MemberAvatar(portrait: String) {
    Box(
        modifier = Modifier.size(31.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(31.dp)
        )
        // A blank portrait becomes a null model, so Coil draws the fallback drawable without
        // trying to load anything.
        AsyncImage(
            model = portrait.takeIf { it.isNotBlank() },
            contentDescription = null,
            contentScale = ContentScale.Crop,
            placeholder = painterResource(id = R.drawable.portrait),
            error = painterResource(id = R.drawable.portrait),
            fallback = painterResource(id = R.drawable.portrait),
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
        )
    }
}

/**
 * Example: with a 78 dp bar, the 0.5 dp top line leaves 77.5 dp, and 6 dp top plus 24 dp bottom
 * padding leave 47.5 dp, in which the 42 dp button sits at the bottom.
 */
@Composable
private fun BottomConfirmBar(
    selectedCount: Int,
    onClick: () -> Unit,
    bottomBarHeight: Dp,
    bottomPadding: Dp,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(bottomBarHeight)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomPadding),
            contentAlignment = Alignment.BottomCenter
        )
        {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable { onClick() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "确定(已选${selectedCount}人)",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Fetches the store's contacts for the current user and writes the pre-marked result into
 * contactList.
 */
private suspend fun loadContacts(
    logger: Logger,
    contactList: MutableState<List<MutiMemberContact>>,
    shopId: MutableState<Long>,
    curList: MutableState<List<MutiMemberRouteItem>>,
    isPhone: MutableState<Boolean>
) {
    // Without a positive user id no request is made and no loading indicator appears, and the list
    // is emptied.
    val userId = resolveUserId()
    if (userId <= 0L) {
        contactList.value = emptyList()
        return
    }

    try {
        Uni.showLoading("加载中...")
        // The blocking network call runs on the IO dispatcher and resumes on the caller's context
        // before state is written.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "stores/get/contacts",
                mapOf(
                    "userId" to userId,
                    "storeId" to shopId.value
                )
            )
        }
        // For any code other than 200 the list is left as it was, and no toast is shown.
        if (response.responseCode() == 200) {
            contactList.value = buildContactList(
                value = response["data"],
                curList = curList.value,
                isPhone = isPhone.value
            )
        }
        Uni.hideLoading()
    } catch (error: CancellationException) {
        Uni.hideLoading()
        throw error
    } catch (error: Exception) {
        // Every other failure, including parsing errors thrown while building the list, hides the
        // indicator, logs the message and shows a network toast.
        Uni.hideLoading()
        logger.error("[MutiMember] loadContacts failed", error.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * Any exception while reading the current user is turned into 0, which loadContacts treats as
 * having no user.
 */
private fun resolveUserId(): Long {
    return runCatching { userService.user.userId.asLong() }
        .getOrDefault(0L)
}

/**
 * Reads "contacts" from the response data and builds one contact per row with a positive userId.
 */
private fun buildContactList(
    value: Any?,
    curList: List<MutiMemberRouteItem>,
    isPhone: Boolean
): List<MutiMemberContact> {
    val data = value.asMap()
    return data?.get("contacts").asRecordList().mapNotNull { row ->
        val userId = row["userId"].asLong()
        if (userId <= 0L) return@mapNotNull null

        val phone = row["phone"].asString()
        // In phone mode a row is preselected only when its phone is non-blank and equals a passed
        // item's phone. Otherwise it is preselected when its userId matches. Example: in phone
        // mode a contact with an empty phone is never preselected.
        MutiMemberContact(
            userId = userId,
            phone = phone,
            name = row["name"].asString(),
            portrait = row["portrait"].asString(),
            roleName = row["roleName"].asString(),
            selected = curList.any { current ->
                if (isPhone) phone.isNotBlank() && phone == current.phone else userId == current.userId
            }
        )
    }
}

/**
 * Unreadable fields become "" or 0 through the converters, and rows are not filtered here.
 */
private fun Any?.toRouteItems(): List<MutiMemberRouteItem> {
    return asRecordList().map { data ->
        MutiMemberRouteItem(
            name = data["name"].asString(),
            phone = data["phone"].asString(),
            userId = data["userId"].asLong(),
            portrait = data["portrait"].asString()
        )
    }
}

/**
 * Normalises many shapes into a list of string-keyed records. Elements that do not convert to a
 * map are dropped, and a plain Kotlin Map falls through to the empty-list branch.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { index ->
            opt(index).asMap()
        }
        is JSONObject -> {
            // A JSONObject that wraps its rows under "data", "list" or "contacts" is unwrapped
            // recursively, checking the keys in that order.
            val data = asMap() ?: emptyMap()
            when (val child = data["data"] ?: data["list"] ?: data["contacts"]) {
                // With none of those keys, the object itself counts as one record. Example:
                // {"name":"a"} gives one record.
                null -> listOf(data)
                else -> child.asRecordList()
            }
        }
        is String -> {
            // Text is parsed only when it starts with "[" or "{". Other text, and JSON that fails
            // to parse, gives an empty list.
            val text = trim()
            when {
                text.isBlank() -> emptyList()
                text.startsWith("[") -> runCatching { JSONArray(text).asRecordList() }
                    .getOrDefault(emptyList())
                text.startsWith("{") -> runCatching { JSONObject(text).asRecordList() }
                    .getOrDefault(emptyList())
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
}

// Route parameters may arrive nested under "params", "param" or "data".
private fun Map<String, Any?>.unwrapMutiMemberParams(): Map<String, Any?> {
    // The keys are checked at the top level first, then under "params", "param" and "data". The
    // first map that has any route key wins, and otherwise the map is returned unchanged.
    if (hasMutiMemberRouteKeys()) return this

    val nestedParams = this["params"].asMap()
    if (nestedParams != null && nestedParams.hasMutiMemberRouteKeys()) {
        return nestedParams
    }

    val nestedParam = this["param"].asMap()
    if (nestedParam != null && nestedParam.hasMutiMemberRouteKeys()) {
        return nestedParam
    }

    val nestedData = this["data"].asMap()
    if (nestedData != null && nestedData.hasMutiMemberRouteKeys()) {
        return nestedData
    }

    return this
}

/**
 * A key counts when it is present, even with a null value.
 */
private fun Map<String, Any?>.hasMutiMemberRouteKeys(): Boolean {
    return containsKey("title") ||
        containsKey("event") ||
        containsKey("callbackId") ||
        containsKey("shopId") ||
        containsKey("storeId") ||
        containsKey("isPhone") ||
        containsKey("list") ||
        containsKey("curList")
}

/**
 * "code" is preferred. If it is missing or unparseable, "status" is used, and then 0. Example:
 * {"status":"200"} gives 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt(0))
}

/**
 * Numbers and booleans are stringified, so a numeric phone 13800 becomes "13800". Maps, lists and
 * other types give the default.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Fractional numbers truncate, so 3.9 gives 3. Strings must be whole integers, so "12.0" gives the
 * default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> default
        is Number -> toLong()
        is String -> toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Numbers go through toInt(), and strings must parse as integers or the default is used.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> default
        is Number -> toInt()
        is String -> toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Strings are trimmed and compared case-insensitively, and unknown words give the default. Numbers
 * go through toInt first, so 0.5 counts as false.
 */
private fun Any?.parseBool(default: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> default
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes", "是" -> true
            "0", "false", "no", "否" -> false
            else -> default
        }
        else -> default
    }
}

/**
 * Map keys are stringified. JSONObject values come from opt, so JSON nulls stay as
 * JSONObject.NULL, which the other converters treat as missing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, rawValue) ->
            key.toString() to rawValue
        }
        is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
        is String -> {
            // Only text starting with "{" is parsed, and a parse failure gives null rather than an
            // exception.
            if (trim().startsWith("{")) {
                runCatching { JSONObject(this).asMap() }.getOrNull()
            } else {
                null
            }
        }
        else -> null
    }
}
