/*
 * Shows a searchable multi-select contact list for a book and reports the chosen people through a
 * sticky event. Route parameters, which may be nested or JSON-encoded, are unwrapped and coerced
 * by the as* helpers. loadContacts then fetches contacts for bookId on the IO dispatcher, adds the
 * extra persons that were passed in, gives each row a key and marks the initial selections. All
 * selection state lives in contactList: toggleItem and selectAll replace it with copied items, the
 * keyword only filters what is drawn, and confirm emits the selected entries before calling
 * onBack.
 */
package cn.valrorio.book.pages.book.common.muti_contact

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.getBookContactService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import coil.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Portrait given to external persons when their own portrait is not used or is blank.
 */
private const val DEFAULT_EXTERNAL_PORTRAIT = "https://static.example/common/bg/default-portrait.png"
/**
 * Title shown until params are parsed, and whenever the passed title is missing or blank.
 */
private const val DEFAULT_TITLE = "选择联系人"

/**
 * Each of the four public entry points forwards its arguments unchanged to
 * BookCommonMutiContactMutiContactPage.
 */
@Composable
fun MutiContact(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMutiContactMutiContactPage(
        params = params,
        modifier = modifier,
        onBack = onBack
    )
}

@Composable
fun MutiContactPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMutiContactMutiContactPage(
        params = params,
        modifier = modifier,
        onBack = onBack
    )
}

@Composable
fun MutiContactsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMutiContactMutiContactPage(
        params = params,
        modifier = modifier,
        onBack = onBack
    )
}

@Composable
fun MutiContactsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMutiContactMutiContactPage(
        params = params,
        modifier = modifier,
        onBack = onBack
    )
}

@Composable
fun BookCommonMutiContactMutiContactPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    val logger = remember { Logger("MutiContact") }
    // Keeps the latest onBack so the effect and confirm call the current callback, not the one
    // captured on first composition.
    val currentOnBack by rememberUpdatedState(onBack)
    val density = LocalDensity.current
    val bottomInset = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // Footer is 54dp plus the navigation bar inset. For example, a 24dp inset gives a 78dp bar,
    // and BottomConfirmBar pads its content up by that same 24dp.
    val footerHeight = 54.dp + bottomInset

    var title by remember { mutableStateOf(DEFAULT_TITLE) }
    var keyword by remember { mutableStateOf("") }
    var callbackId by remember { mutableStateOf("") }
    var bookId by remember { mutableStateOf(0L) }
    // People from "curList" who should start selected. They are matched against the loaded rows by
    // markSelected.
    var preSet by remember { mutableStateOf<List<PersonRef>>(emptyList()) }
    // People from "itemList" that are added as external rows, or are the only rows when loading
    // fails or returns nothing.
    var selectedMap by remember { mutableStateOf<List<PersonRef>>(emptyList()) }
    var noStaff by remember { mutableStateOf(false) }
    var showRealname by remember { mutableStateOf(false) }
    // Starts as true, so no VIP lock applies until the "isVip" parameter has been read.
    var isVip by remember { mutableStateOf(true) }
    var contactList by remember { mutableStateOf<List<ContactItem>>(emptyList()) }

    // Non-VIP users may only select regular members.
    fun toggleItem(item: ContactItem) {
        // Same lock rule as the hint drawn in ContactItemRow: rows with user id 0 or flagged
        // noMember are locked for non-VIP users.
        if (!isVip && (item.userId == 0L || item.noMember)) {
            Uni.showToast("筛选其他人是VIP系统功能，请升级之后再操作。")
            return
        }
        // Matches on contactKey, not userId, so external persons that share id 0 toggle one at a
        // time. Loaded rows get distinct keys from withStableKeys.
        contactList = contactList.map {
            if (it.contactKey == item.contactKey) {
                it.copy(selected = !it.selected)
            } else {
                it
            }
        }
    }

    fun selectAll() {
        // If every row is already selected, this clears them all; otherwise it selects all. For
        // non-VIP users, locked rows keep their current state.
        val targetSelected = !contactList.all { it.selected }
        contactList = contactList.map { item ->
            if (isVip || (item.userId != 0L && !item.noMember)) item.copy(selected = targetSelected)
            else item
        }
    }

    fun confirm() {
        // Takes the selection from the full list, so rows hidden by the search filter are still
        // included.
        val result = contactList.filter { it.selected }
            .map { PersonRef(it.userId, it.name, it.portrait).toResultMap() }
        // With no callback id, nothing is sent, but the page still closes.
        if (callbackId.isNotBlank()) {
            EventUtil.fireSticky(callbackId, result)
        }
        currentOnBack()
    }

    suspend fun loadContacts() {
        Uni.showLoading()
        try {
            // Network call runs on the IO dispatcher. bookId must already be set by the launched
            // effect before this is called.
            val list = withContext(Dispatchers.IO) { getBookContactService().getContactsV2(bookId, true) }
            if (list.isEmpty()) {
                // With no contacts from the service, only the itemList persons are shown, with
                // their own portraits if given.
                contactList = selectedMap.toExternalContactItems(true).withStableKeys().markSelected(preSet)
            } else {
                // Keys are assigned after merging so that appended external rows get keys too.
                // Selection is marked last and overwrites every row's selected flag.
                contactList = list.toContactItems(noStaff, showRealname)
                    .mergeExternalPersons(selectedMap)
                    .withStableKeys()
                    .markSelected(preSet)
            }
            Uni.hideLoading()
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[MutiContact] loadContacts failed", e.message ?: "")
            contactList = selectedMap.toExternalContactItems(true).withStableKeys().markSelected(preSet)
        }
    }

    // Keyed on params: a new params map re-parses every field and reloads the list. Fields are
    // assigned before loadContacts because it reads bookId, noStaff, showRealname, selectedMap and
    // preSet.
    LaunchedEffect(params) {
        val routeParams = unwrapMutiContactParams(params)
        if (routeParams.isEmpty() && params.isEmpty()) {
            Uni.showFailToast("参数错误")
            currentOnBack()
            return@LaunchedEffect
        }

        // A blank or whitespace-only title falls back to the default.
        title = asString(routeParams["title"], DEFAULT_TITLE).trim().ifBlank { DEFAULT_TITLE }
        bookId = asLong(routeParams["bookId"])
        preSet = toPersonRefs(routeParams["curList"])
        selectedMap = toPersonRefs(routeParams["itemList"])
        noStaff = asBoolean(routeParams["noStaff"], false)
        showRealname = asBoolean(routeParams["realname"], false)
        isVip = asBoolean(routeParams["isVip"], true)
        // "event" takes priority; "callbackId" is used only when "event" is blank or missing.
        callbackId = asString(routeParams["event"]).ifBlank { asString(routeParams["callbackId"]) }

        loadContacts()
    }

    // Both values are recomputed on each recomposition. The count covers all rows, including those
    // hidden by the keyword.
    val listFiltered = contactList.filterByKeyword(keyword)
    val selectedCount = contactList.count { it.selected }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = title,
            onBackClick = currentOnBack,
            rightButton = {
                MutiContactRightButton(onClick = { selectAll() })
            }
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SearchInputBar(
                modifier = Modifier.fillMaxWidth(),
                placeholder = "快速搜索",
                text = keyword,
                inputBarBackgroundColor = colorResource(R.color.color_F0F0F0),
                onTextChange = { keyword = it }
            )
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.Start
        ) {
            if (listFiltered.isEmpty()) {
                // Placeholder item keeps the list non-empty when nothing matches the search.
                item(key = "empty") {}
            } else {
                itemsIndexed(
                    items = listFiltered,
                    key = { index, item -> item.contactKey.ifBlank { "${item.userId}-${item.name}-$index" } }
                ) { index, item ->
                    ContactItemRow(
                        item = item,
                        isVip = isVip,
                        showDivider = index < listFiltered.lastIndex,
                        onClick = { toggleItem(item) }
                    )
                }
            }
            // Trailing empty item after the rows.
            item(key = "bottom-space") {}
        }

        BottomConfirmBar(
            selectedCount = selectedCount,
            height = footerHeight,
            bottomPadding = bottomInset,
            onClick = { confirm() }
        )
    }
}

@Composable
private fun MutiContactRightButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                position = PressPosition.Right,
                tightSides = setOf(PressSide.Left),
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "全选",
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
internal fun ContactItemRow(
    item: ContactItem,
    isVip: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    // Remembered per contactKey, so a new row identity gets a fresh source and pressed state is
    // not carried over between rows.
    val interactionSource = remember(item.contactKey) { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ContactAvatar(item.portrait)
                Column(
                    modifier = Modifier.padding(start = 10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.name,
                        color = colorResource(
                            if (item.selected) R.color.color_C40000 else R.color.color_454545
                        ),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        lineHeight = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val fs = getDisplayService().getFontSize(10f)
                        // Only one auxiliary line is shown. Priority is overview status, then
                        // remarks, then the unverified-realname mark.
                        val auxText = when {
                            item.overview -> "非总览账本内成员"
                            item.remarks.isNotBlank() -> item.remarks
                            item.unverifiedRealname -> "(未实名)"
                            else -> ""
                        }
                        if (auxText.isNotBlank()) {
                            Text(
                                text = auxText,
                                color = colorResource(R.color.color_C4C4C4),
                                fontSize = fs.sp,
                                lineHeight = (fs + 2).sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // Lock hint uses the same condition that makes toggleItem refuse the tap.
                        if (!isVip && (item.userId == 0L || item.noMember)) {
                            Text(
                                text = "解锁VIP功能。",
                                color = colorResource(R.color.color_C40000),
                                fontSize = fs.sp,
                                lineHeight = (fs + 2).sp,
                                modifier = Modifier.padding(start = 5.dp)
                            )
                        }
                    }
                }
            }
            Image(
                painter = painterResource(if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 60.dp)
                    .size(20.dp)
            )
        }

        if (showDivider) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 63.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(colorResource(R.color.color_DCDCDC))
                )
            }
        }
    }
}

@Composable
private fun ContactAvatar(portrait: String) {
    Box(
        modifier = Modifier.size(31.dp),
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = portrait.trim().takeIf { it.isNotBlank() },
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape),
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            fallback = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop
        )
    }
}

@Composable
private fun BottomConfirmBar(
    selectedCount: Int,
    height: Dp,
    bottomPadding: Dp,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
        // Bottom padding equal to the nav-bar inset keeps the button centered in the 54dp area
        // above the system bar.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = bottomPadding),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
                verticalAlignment = Alignment.Top
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(colorResource(R.color.color_C40000))
                        .clickable { onClick() },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "确定(已选${selectedCount}人)",
                            color = Color.White,
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Converts service contacts into rows, applying the staff filter and the display-name choice.
 */
private fun List<BookServiceBookContact>.toContactItems(noStaff: Boolean, showRealname: Boolean): List<ContactItem> {
    val out = mutableListOf<ContactItem>()
    forEach {
        // With noStaff, only administrators and partners are listed.
        if (noStaff && it.role != "管理员" && it.role != "合伙人") return@forEach
        // With realname on, the real name is used when it is non-blank; otherwise the nickname is
        // used. For example, realname " " and name "A" shows "A" and sets unverifiedRealname.
        val displayName = if (showRealname) it.realname.trim().ifBlank { it.name } else it.name
        out.add(
            ContactItem(
                userId = it.userId,
                name = displayName,
                isBookBoard = it.isBookBoard,
                portrait = it.portrait,
                role = it.role,
                noMember = it.noMember,
                remarks = it.remarks,
                overview = it.overview,
                unverifiedRealname = showRealname && it.realname.isBlank()
            )
        )
    }
    return out
}

private fun List<ContactItem>.mergeExternalPersons(itemList: List<PersonRef>): List<ContactItem> {
    // Adds itemList persons not already present by user id. Persons with id 0 are always appended,
    // with no duplicate check by name.
    if (itemList.isEmpty()) return this
    val merged = this.toMutableList()
    itemList.forEach {
        val exists = it.userId != 0L && merged.any { item -> item.userId == it.userId }
        if (!exists) {
            // Merged external rows always get the default portrait, even if a portrait was passed
            // in.
            merged.add(it.toExternalContactItem(useProvidedPortrait = false))
        }
    }
    return merged
}

private fun List<PersonRef>.toExternalContactItems(useProvidedPortrait: Boolean): List<ContactItem> {
    return map { it.toExternalContactItem(useProvidedPortrait) }
}

/**
 * Only userId, name, portrait, noMember, remarks and overview are copied. Other ContactItem fields
 * keep their defaults.
 */
private fun PersonRef.toExternalContactItem(useProvidedPortrait: Boolean): ContactItem {
    return ContactItem(
        userId = userId,
        name = name,
        portrait = if (useProvidedPortrait) {
            // A provided portrait is trimmed, and a blank one is replaced by the default.
            portrait.trim().ifBlank { DEFAULT_EXTERNAL_PORTRAIT }
        } else {
            DEFAULT_EXTERNAL_PORTRAIT
        },
        noMember = noMember,
        remarks = remarks,
        overview = overview
    )
}

private fun List<ContactItem>.markSelected(preSet: List<PersonRef>): List<ContactItem> {
    // With no preset, rows are returned unchanged, so selected flags set earlier survive.
    if (preSet.isEmpty()) return this
    return map {
        // Members match by user id, external persons (id 0) by name.
        val selected = (it.userId != 0L && preSet.any { p -> p.userId == it.userId }) ||
            (it.userId == 0L && preSet.any { p -> p.name == it.name })
        // Any row not matched is set to unselected. For example, preset ids {7} selects the row
        // with id 7 and deselects a row with id 9 that was selected.
        it.copy(selected = selected)
    }
}

/**
 * The index makes keys unique even for duplicate id/name pairs. For example, the row at index 2
 * with id 15 and name "A" gets "2_15_A".
 */
private fun List<ContactItem>.withStableKeys(): List<ContactItem> {
    return mapIndexed { index, item ->
        item.copy(contactKey = "${index}_${item.userId}_${item.name}")
    }
}

private fun List<ContactItem>.filterByKeyword(keyword: String): List<ContactItem> {
    // A keyword made only of whitespace normalizes to empty and returns the whole list.
    val key = normalizeSearchText(keyword)
    if (key.isBlank()) return this
    // Matches a substring of the name only, not remarks or role.
    return filter { normalizeSearchText(it.name).contains(key) }
}

private fun normalizeSearchText(text: String): String {
    // Lowercases and strips every whitespace character, so the keyword "A b" matches the name
    // "xab".
    return text.lowercase().replace(Regex("\\s"), "")
}

// Route parameters may arrive nested under "params", "param" or "data".
private fun unwrapMutiContactParams(params: Map<String, Any?>): Map<String, Any?> {
    // Nested candidates are parsed up front but only used when the top level has none of the route
    // keys. They are tried in the order params, param, data.
    val nestedParams = asMap(params["params"])
    val nestedParam = asMap(params["param"])
    val nestedData = asMap(params["data"])
    if (hasMutiContactRouteKeys(params)) return params
    if (nestedParams != null && hasMutiContactRouteKeys(nestedParams)) return nestedParams
    if (nestedParam != null && hasMutiContactRouteKeys(nestedParam)) return nestedParam
    if (nestedData != null && hasMutiContactRouteKeys(nestedData)) return nestedData
    // When no level has route keys, the original map is returned unchanged.
    return params
}

/**
 * True if any one of these eight keys is present, whatever its value.
 */
private fun hasMutiContactRouteKeys(map: Map<String, Any?>): Boolean {
    return map.containsKey("title") ||
        map.containsKey("curList") ||
        map.containsKey("itemList") ||
        map.containsKey("bookId") ||
        map.containsKey("noStaff") ||
        map.containsKey("realname") ||
        map.containsKey("event") ||
        map.containsKey("callbackId")
}

/**
 * Parses a person list from any shape asRecordList accepts.
 */
private fun toPersonRefs(value: Any?): List<PersonRef> {
    return asRecordList(value).mapNotNull { item ->
        val name = asString(item["name"])
        val userId = asLong(item["userId"])
        // Entries with a blank name and an id of zero or less are dropped. An entry with only a
        // name is kept with id 0, and one with only a positive id is kept with a blank name.
        if (name.isBlank() && userId <= 0) return@mapNotNull null
        PersonRef(
            userId = userId,
            name = name,
            portrait = asString(item["portrait"]),
            noMember = asBoolean(item["noMember"], false),
            remarks = asString(item["remarks"]),
            overview = asBoolean(item["overview"], false)
        )
    }
}

/**
 * Accepts lists, arrays, JSON arrays, JSON objects and JSON text, and returns records as
 * string-keyed maps. Elements that are not maps are skipped.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is Array<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { asMap(value.opt(it)) }
        is JSONObject -> {
            val map = asMap(value).orEmpty()
            // A JSON object that wraps its list under "data", "list" or "items" is unwrapped
            // recursively, checked in that order. Otherwise the object itself is treated as one
            // record.
            map["data"]?.let { return asRecordList(it) }
            map["list"]?.let { return asRecordList(it) }
            map["items"]?.let { return asRecordList(it) }
            listOf(map)
        }
        is String -> {
            val text = value.trim()
            when {
                text.isBlank() -> emptyList()
                // Text starting with "[" or "{" is parsed as JSON. Text that fails to parse, or
                // any other text, yields an empty list.
                text.startsWith("[") -> runCatching { asRecordList(JSONArray(text)) }.getOrDefault(emptyList())
                text.startsWith("{") -> runCatching { asRecordList(JSONObject(text)) }.getOrDefault(emptyList())
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, default: String = ""): String {
    return when {
        // JSONObject.NULL is treated like null, so JSON nulls fall back to the default.
        value == null || value == JSONObject.NULL -> default
        value is String -> value
        // Numbers and booleans are turned into text, so 5 becomes "5". Maps, lists and other types
        // give the default.
        value is Number || value is Boolean -> value.toString()
        else -> default
    }
}

private fun asLong(value: Any?, default: Long = 0L): Long {
    return when {
        value == null || value == JSONObject.NULL -> default
        value is Number -> value.toLong()
        // A string that is not a whole integer falls back to the default. For example, "12a" gives
        // 0 and " 12" also gives 0 because it is not trimmed.
        value is String -> value.toLongOrNull() ?: default
        // Booleans map to 1 or 0 rather than to the default.
        value is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when {
        value == null || value == JSONObject.NULL -> default
        value is Boolean -> value
        // Any nonzero number is true after truncation to Int, so 0.5 becomes 0 and gives false.
        value is Number -> value.toInt() != 0
        // Trimmed, case-insensitive words are accepted, so " YES" is true. Any other text, such as
        // "2", gives the default.
        value is String -> when (value.trim().lowercase()) {
            "true", "1", "yes", "是" -> true
            "false", "0", "no", "否" -> false
            else -> default
        }
        else -> default
    }
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.keys().asSequence().associateWith { value.opt(it) }
        is String -> value.trim().takeIf { it.startsWith("{") }?.let { runCatching { asMap(JSONObject(value)) }.getOrNull() }
        else -> null
    }
}
