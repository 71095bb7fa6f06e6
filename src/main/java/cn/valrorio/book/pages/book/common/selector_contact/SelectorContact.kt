/*
 * Renders a contact picker screen in Compose: route params are unwrapped and converted into a
 * route state, the book's contacts are fetched on the IO dispatcher and merged with items passed
 * in the route, and a search field filters the shown rows by name or phone. Tapping a row, or the
 * optional right-hand button that stands for every member, records the chosen user id, then a
 * coroutine publishes the choice under the route's event name and calls the back callback. A
 * module-level weak map keyed by coroutine scope holds the in-flight selection job, so further
 * taps on the same screen are dropped while it runs. Lenient converters turn maps, JSON objects,
 * arrays, JSON strings and arbitrary objects into plain maps and lists before any field is read.
 */
package cn.valrorio.book.pages.book.common.selector_contact

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.models.publishCashbookSelectorContactResult
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only contacts whose role equals one of these two values exactly survive the noStaff filter in
 * toSelectorContactItems.
 */
private const val ROLE_ADMIN = "\u7ba1\u7406\u5458"
private const val ROLE_PARTNER = "\u5408\u4f19\u4eba"
/**
 * Portrait given to the synthetic item built by selectAll and to route items whose own portrait is
 * blank when mergeRouteItems appends them.
 */
private const val DEFAULT_PORTRAIT_URL = "https://assets.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
/**
 * Gap between calling onBack and posting the two result events for the Churu events in
 * selectAndBack.
 */
private const val CHURU_RESULT_DELIVERY_DELAY_MS = 350L
/**
 * In-flight selection job per screen scope; weak keys let an entry go once its scope is no longer
 * referenced, and selectAndBack consults it to ignore taps while a job is still active.
 */
private val pendingSelections = java.util.WeakHashMap<CoroutineScope, Job>()

/**
 * Delegates with unchanged arguments to BookCommonSelectorContactSelectorContactPage, as
 * SelectorContactPage and CommonSelectorContactPageBuilder below also do.
 */
@Composable
fun SelectorContact(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonSelectorContactSelectorContactPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
    )
}

@Composable
fun SelectorContactPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonSelectorContactSelectorContactPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
    )
}

@Composable
fun CommonSelectorContactPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonSelectorContactSelectorContactPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
    )
}

/**
 * Keeps all screen state in remembered MutableState holders that are passed by reference to the
 * helper functions below, which read and write them directly.
 */
@Composable
fun BookCommonSelectorContactSelectorContactPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("CommonSelectorContact") }
    val scope = rememberCoroutineScope()
    // Wrapped so that the delayed work in selectAndBack and the invalid-params path invoke the
    // newest onBack even if recomposition supplies a new lambda after a coroutine has started.
    val latestOnBack = rememberUpdatedState(onBack)

    // Placeholder until the route is applied; isSelected reads only its name.
    val currentItem = remember { mutableStateOf(SelectorContactItem(0, "\u9879\u76ee")) }
    // Selected user id, where 0 means nothing matched; set after loading and again on each tap.
    val currentId = remember { mutableStateOf(0L) }
    val contactList = remember { mutableStateOf<List<SelectorContactItem>>(emptyList()) }
    val keyword = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("\u9009\u62e9\u67e5\u8be2\u4eba") }
    // Event name the selection is published under; when blank, a tap only goes back.
    val event = remember { mutableStateOf("") }
    val showAll = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }

    // Keyed on params, so params that compare unequal cancel a running load and apply the new
    // route from scratch.
    LaunchedEffect(params) {
        val routeParams = unwrapSelectorContactRouteParams(params)
        // unwrapSelectorContactRouteParams returns params itself when no nested map is found, so
        // this fires when params is empty or its nested value converts to an empty map.
        if (routeParams.isEmpty()) {
            logger.error("[CommonSelectorContact] invalid route params", "")
            Uni.showFailToast("\u53c2\u6570\u9519\u8bef")
            latestOnBack.value.invoke()
            return@LaunchedEffect
        }
        // applyRouteState clears the list and selection before the load, so rows from earlier
        // params do not remain while the new fetch runs.
        val routeState = toSelectorContactRouteState(routeParams)
        applyRouteState(
            currentItem = currentItem,
            currentId = currentId,
            contactList = contactList,
            keyword = keyword,
            title = title,
            event = event,
            showAll = showAll,
            routeState = routeState,
        )
        loadContacts(
            logger = logger,
            loading = loading,
            contactList = contactList,
            currentId = currentId,
            routeState = routeState,
        )
    }

    // Passed to NavBar only when the route sets showAll; a tap selects the synthetic item built by
    // selectAll.
    val selectAllText = @Composable {
        Text(
            text = "\u5168\u90e8",
            modifier = Modifier
                .padding(end = 15.dp)
                .clickable {
                    selectAll(logger, scope, currentId, event, latestOnBack)
                },
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        NavBar(
            title = title.value,
            onBackClick = latestOnBack.value,
            rightButton = if (showAll.value) selectAllText else null,
        )

        SelectorContactSearchRow(keyword.value) { keyword.value = it }

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.Start,
        ) {
            // Recomputed from keyword and contactList every time the list content recomposes.
            val list = filteredContacts(keyword, contactList)
            if (list.isEmpty()) {
                item(key = "empty") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 150.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The same empty row serves both states: one text while loading is true,
                        // the other once loading ends with no rows or no matches.
                        Text(
                            text = if (loading.value) "\u52a0\u8f7d\u4e2d" else "\u65e0\u641c\u7d22\u6210\u5458",
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = displayService.getFontSize(14f).sp,
                        )
                    }
                }
            } else {
                // The index in the key keeps keys unique when rows share a user id and name, such
                // as two appended route items with userId 0, which would otherwise clash in
                // LazyColumn.
                itemsIndexed(
                    items = list,
                    key = { index, item -> "${item.userId}_${item.name}_$index" },
                ) { _, item ->
                    SelectorContactRow(
                        item = item,
                        selected = isSelected(currentId, currentItem, item),
                        onClick = {
                            selectAndBack(logger, scope, currentId, event, latestOnBack, item)
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun SelectorContactSearchRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SearchInputBar(
            modifier = Modifier.weight(1f),
            placeholder = "\u5feb\u901f\u641c\u7d22",
            text = keyword,
            onTextChange = onKeywordChange,
        )
    }
}

/**
 * Selected rows get a grey background, a red name and a tinted check icon; the whole column,
 * divider included, is clickable.
 */
@Composable
internal fun SelectorContactRow(
    item: SelectorContactItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(if (selected) R.color.color_DCDCDC else R.color.color_FFFFFF))
            .clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .padding(start = 20.dp)
                    .size(31.dp),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.portrait_bg),
                    contentDescription = null,
                    modifier = Modifier.size(31.dp),
                )
                // A blank portrait becomes a null model, so the fallback painter is drawn inside
                // the 31 dp background image.
                AsyncImage(
                    model = item.portrait.takeIf { it.isNotBlank() },
                    contentDescription = null,
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape),
                    placeholder = painterResource(R.drawable.portrait),
                    error = painterResource(R.drawable.portrait),
                    fallback = painterResource(R.drawable.portrait),
                    contentScale = ContentScale.Crop,
                )
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
            ) {
                Text(
                    text = item.name,
                    color = colorResource(if (selected) R.color.color_C40000 else R.color.color_454545),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                val subtitle = item.subtitle()
                // The second line is left out entirely when the item's subtitle is blank, so the
                // row keeps its 50 dp height either way.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        modifier = Modifier.padding(top = 2.dp),
                        color = colorResource(R.color.color_C4C4C4),
                        fontSize = displayService.getFontSize(10f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

            if (selected) {
                Image(
                    painter = painterResource(R.drawable.check),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 48.dp)
                        .size(20.dp),
                    colorFilter = ColorFilter.tint(colorResource(R.color.color_C40000)),
                )
            }
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

/**
 * Resets selection and list to empty while copying title, event and showAll from the route;
 * loadContacts later fills the list and current id.
 */
private fun applyRouteState(
    currentItem: MutableState<SelectorContactItem>,
    currentId: MutableState<Long>,
    contactList: MutableState<List<SelectorContactItem>>,
    keyword: MutableState<String>,
    title: MutableState<String>,
    event: MutableState<String>,
    showAll: MutableState<Boolean>,
    routeState: SelectorContactRouteState,
) {
    currentItem.value = routeState.currentItem
    currentId.value = 0L
    contactList.value = emptyList()
    keyword.value = ""
    title.value = routeState.title.takeIf { it.isNotBlank() } ?: "\u9009\u62e9\u67e5\u8be2\u4eba"
    event.value = routeState.event
    showAll.value = routeState.showAll
}

/**
 * Both sides are lowercased and stripped of plain spaces before matching; for example keyword " Li
 * " becomes "li" and matches name "LiMing", and "1380" matches phone "138 0000".
 */
private fun filteredContacts(
    keyword: MutableState<String>,
    contactList: MutableState<List<SelectorContactItem>>,
): List<SelectorContactItem> {
    val text = normalizedSearchText(keyword.value)
    if (text.isBlank()) {
        return contactList.value
    }
    return contactList.value.filter {
        normalizedSearchText(it.name).contains(text) ||
            normalizedSearchText(it.phone).contains(text)
    }
}

/**
 * Requires the row's id to equal currentId and its name to equal the route's current item name;
 * with currentId 42 and route name "A", row (42, "A") is marked but row (42, "B") is not.
 */
internal fun isSelected(
    currentId: MutableState<Long>,
    currentItem: MutableState<SelectorContactItem>,
    item: SelectorContactItem,
): Boolean {
    return item.userId == currentId.value && item.name == currentItem.value.name
}

/**
 * Marks the tapped item, then in a coroutine publishes it and calls back; the scope key ties the
 * duplicate-tap guard to one screen instance.
 */
internal fun selectAndBack(
    logger: Logger,
    scope: CoroutineScope,
    currentId: MutableState<Long>,
    event: MutableState<String>,
    latestOnBack: State<() -> Unit>,
    item: SelectorContactItem,
) {
    // An active job for this scope means a selection is already being delivered, so the tap is
    // ignored.
    if (pendingSelections[scope]?.isActive == true) {
        return
    }
    // Set before the job starts so the tapped row highlights while the delay runs.
    currentId.value = item.userId
    val result = item.toResult()
    logger.info("[CommonSelectorContact] select userId=${item.userId} name=${item.name} event=${event.value}")
    // Captured now so the published name is the one in effect at tap time, even if the route
    // changes during the delay.
    val callbackEvent = event.value
    val isChuruResultEvent = callbackEvent == "churu-waiting.proposer" || callbackEvent == "churu-agree.approver"
    pendingSelections[scope] = scope.launch {
        // The job stays active through this wait, so taps within these 100 ms are rejected by the
        // guard above.
        delay(100)
        if (isChuruResultEvent) {
            // Deliver the result after the page has been closed
            Handler(Looper.getMainLooper()).postDelayed({
                publishCashbookSelectorContactResult(callbackEvent, result)
                EventUtil.fireSticky(callbackEvent, result)
            }, CHURU_RESULT_DELIVERY_DELAY_MS)
            latestOnBack.value.invoke()
            return@launch
        }
        // Other non-blank events publish straight away and fire the sticky event 30 ms later,
        // still before going back; a blank event only goes back.
        if (callbackEvent.isNotBlank()) {
            publishCashbookSelectorContactResult(callbackEvent, result)
            delay(30)
            EventUtil.fireSticky(callbackEvent, result)
        }
        latestOnBack.value.invoke()
    }
}

/**
 * Selects a synthetic item with userId 0, so currentId becomes 0 and no loaded row can be marked
 * by it.
 */
internal fun selectAll(
    logger: Logger,
    scope: CoroutineScope,
    currentId: MutableState<Long>,
    event: MutableState<String>,
    latestOnBack: State<() -> Unit>,
) {
    selectAndBack(
        logger = logger,
        scope = scope,
        currentId = currentId,
        event = event,
        latestOnBack = latestOnBack,
        item = SelectorContactItem(
            userId = 0,
            name = "\u5168\u90e8",
            portrait = DEFAULT_PORTRAIT_URL,
        ),
    )
}

/**
 * Fetches contacts on the IO dispatcher, filters and merges them with route items, and restores
 * the selection; the loading flag and the loading indicator bracket the whole call.
 */
private suspend fun loadContacts(
    logger: Logger,
    loading: MutableState<Boolean>,
    contactList: MutableState<List<SelectorContactItem>>,
    currentId: MutableState<Long>,
    routeState: SelectorContactRouteState,
) {
    loading.value = true
    Uni.showLoading()
    try {
        val apiList = withContext(Dispatchers.IO) {
            bookContactService.getContacts(routeState.bookId)
        }
        // Drops contacts with ids at or below 0 and, when noStaff is set, every contact outside
        // the two role constants.
        val itemList = toSelectorContactItems(apiList, routeState.noStaff)
        val mergedList = mergeRouteItems(itemList, routeState.itemList)
        contactList.value = if (mergedList.isEmpty() && routeState.itemList.isNotEmpty()) {
            routeState.itemList
        } else {
            mergedList
        }
        // The selection is restored by matching the route item's user id among the loaded rows; no
        // match leaves 0.
        currentId.value = contactList.value.firstOrNull { it.userId == routeState.currentItem.userId }?.userId ?: 0L
        if (currentId.value == 0L) {
            currentId.value =
                contactList.value.firstOrNull {
                    it.name == routeState.currentItem.name && it.userId == routeState.currentItem.userId
                }?.userId ?: 0L
        }
        logger.info("[CommonSelectorContact] load contacts bookId=${routeState.bookId} noStaff=${routeState.noStaff} size=${contactList.value.size}")
        Uni.hideLoading()
    } catch (mainError: Throwable) {
        Uni.hideLoading()
        logger.error("[CommonSelectorContact] loadContacts error", mainError.message ?: "")
        contactList.value = routeState.itemList
    } finally {
        // Cleared in finally so the empty-state text leaves its loading wording on both success
        // and failure.
        loading.value = false
    }
}

/**
 * The event falls back to callbackId when event is missing or blank; a missing or non-map item
 * yields the same placeholder item used at first composition.
 */
private fun toSelectorContactRouteState(params: Map<String, Any?>): SelectorContactRouteState {
    return SelectorContactRouteState(
        title = asString(params["title"], "\u9009\u62e9\u67e5\u8be2\u4eba").takeIf { it.isNotBlank() } ?: "\u9009\u62e9\u67e5\u8be2\u4eba",
        currentItem = asMap(params["item"])?.let { toSelectorContactItem(it, "\u9879\u76ee") } ?: SelectorContactItem(0, "\u9879\u76ee"),
        event = asString(params["event"]).takeIf { it.isNotBlank() } ?: asString(params["callbackId"]),
        bookId = asLong(params["bookId"]),
        noStaff = asBoolean(params["noStaff"]),
        itemList = asRecordList(params["itemList"]).map(::toSelectorContactItem),
        showAll = asBoolean(params["showAll"]),
    )
}

/**
 * Missing or unparsable userId gives 0, and a blank or missing name gives defaultName.
 */
private fun toSelectorContactItem(params: Map<String, Any?>, defaultName: String = ""): SelectorContactItem {
    return SelectorContactItem(
        userId = asLong(params["userId"]),
        name = asString(params["name"], defaultName).takeIf { it.isNotBlank() } ?: defaultName,
        portrait = asString(params["portrait"]),
        phone = asString(params["phone"]),
        role = asString(params["role"]),
        overview = asBoolean(params["overview"]),
        remarks = asString(params["remarks"]),
    )
}

/**
 * Example with noStaff set: a contact with userId 5 and role ROLE_PARTNER is kept, one with userId
 * 0 or any other role is dropped; a blank name falls back to nickname.
 */
private fun toSelectorContactItems(contacts: List<BookServiceBookContact>, noStaff: Boolean): List<SelectorContactItem> {
    return contacts.mapNotNull { contact ->
        if (contact.userId <= 0) {
            return@mapNotNull null
        }
        if (noStaff && contact.role != ROLE_ADMIN && contact.role != ROLE_PARTNER) {
            return@mapNotNull null
        }
        SelectorContactItem(
            userId = contact.userId,
            name = contact.name.ifBlank { contact.nickname },
            portrait = contact.portrait,
            phone = contact.phone,
            role = contact.role,
        )
    }
}

/**
 * Appends route items after the API items unless a row already in the output has the same nonzero
 * id; API ids [7, 9] with route ids [9, 0, 12] give [7, 9, 0, 12].
 */
private fun mergeRouteItems(
    items: List<SelectorContactItem>,
    routeItems: List<SelectorContactItem>,
): List<SelectorContactItem> {
    if (routeItems.isEmpty()) {
        return items
    }
    val output = items.toMutableList()
    routeItems.forEach { item ->
        // Route items without a user id are always appended
        val exists = output.any { it.userId == item.userId && item.userId != 0L }
        if (!exists) {
            output.add(
                item.copy(
                    portrait = item.portrait.ifBlank { DEFAULT_PORTRAIT_URL },
                ),
            )
        }
    }
    return output
}

/**
 * Takes the first of "params", "param" and "data" that converts to a map; for {"params":
 * "{\"bookId\":5}"} the JSON string is parsed and {bookId=5} is returned.
 */
private fun unwrapSelectorContactRouteParams(params: Map<String, Any?>): Map<String, Any?> {
    return asMap(params["params"])
        ?: asMap(params["param"])
        ?: asMap(params["data"])
        ?: params
}

private fun normalizedSearchText(value: String): String {
    return value.lowercase()
        .replace(" ", "")
}

/**
 * Map keys are stringified and values normalised through toJsonValue; a string is parsed as a JSON
 * object and gives null when parsing fails; other non-scalar objects are read by reflection.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) {
        return null
    }
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> "$k" to toJsonValue(v) }
        is JSONObject -> toMapValue(value)
        is String -> runCatching { JSONObject(value) }.getOrNull()?.let(::toMapValue)
        is Number, is Boolean, is CharSequence -> null
        else -> toFieldMap(value)
    }
}

/**
 * Elements that asMap cannot convert are dropped; unlike asMap, a string is trimmed before being
 * parsed, here as a JSON array.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    if (value == null || value == JSONObject.NULL) {
        return emptyList()
    }
    return when (value) {
        is JSONArray -> toListValue(value).mapNotNull(::asMap)
        is Collection<*> -> value.mapNotNull(::asMap)
        is Array<*> -> value.mapNotNull(::asMap)
        is String -> runCatching { JSONArray(value.trim()) }
            .getOrNull()
            ?.let { toListValue(it).mapNotNull(::asMap) }
            .orEmpty()
        else -> emptyList()
    }
}

/**
 * Only strings, numbers and booleans convert; maps, lists and other CharSequence types give the
 * default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Number.toLong truncates, so 12.9 gives 12, while the string "12.9" fails toLongOrNull and gives
 * the default.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Long -> value
        is Int -> value.toLong()
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Numbers go through toInt, so 0.5 becomes 0 and reads as false; strings are matched
 * case-insensitively, and any other string gives the default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.lowercase()) {
            "1", "yes", "true" -> true
            "0", "no", "false" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * A linked map keeps the JSON object's key order, and nested values are converted recursively.
 */
private fun toMapValue(obj: JSONObject): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = obj.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = toJsonValue(obj.opt(key))
    }
    return result
}

/**
 * JSONArray.opt is used per index, so each element, including JSONObject.NULL, is converted
 * through toJsonValue.
 */
private fun toListValue(arr: JSONArray): List<Any?> {
    return (0 until arr.length()).map { toJsonValue(arr.opt(it)) }
}

/**
 * Turns JSONObject.NULL into null and nested JSON containers into maps and lists; every other
 * value, including plain objects, passes through unchanged.
 */
private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> toMapValue(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Reads only fields declared on the runtime class itself, skipping synthetic, static and Companion
 * fields; any field that fails to read is left out of the map, and a class with no such fields
 * gives null.
 */
private fun toFieldMap(value: Any): Map<String, Any?>? {
    val fields = value.javaClass.declaredFields
        .filterNot { it.isSynthetic || java.lang.reflect.Modifier.isStatic(it.modifiers) || it.name == "Companion" }
    if (fields.isEmpty()) {
        return null
    }
    val result = linkedMapOf<String, Any?>()
    fields.forEach { field ->
        runCatching {
            field.isAccessible = true
            result[field.name] = toJsonValue(field.get(value))
        }
    }
    return result
}
