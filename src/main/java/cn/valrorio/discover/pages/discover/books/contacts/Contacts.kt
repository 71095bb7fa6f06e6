/*
 * Shows a member picker for one book and grants the chosen members permissions over the current
 * book. The page state comes from the navigation params. The contact list is fetched once per
 * params value and split into three role groups, and the user toggles selections in those groups.
 * Confirming asks for approval and then posts the selected ids to an endpoint picked by the scene.
 * The page then goes back once, or twice for two scenes. Loosely typed response values, which may
 * be maps, JSON objects, JSON arrays or JSON strings, are normalised by the as* helpers before
 * use.
 */
package cn.valrorio.discover.pages.discover.books.contacts

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.R

import coil.compose.AsyncImage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Background of the confirm button while it is not pressed; the pressed color comes from resources
 * instead.
 */
private val AddButtonRed = Color(0xFFC40000)

private val logger = Logger("DiscoverBooksContacts")

/**
 * Each of the four public page entry points passes only params and onBack to the shared screen, so
 * they all render the same page.
 */
@Composable
fun DiscoverBooksContactsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ContactsScreen(params, onBack)
}

@Composable
fun BooksContactsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ContactsScreen(params, onBack)
}

@Composable
fun ContactsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ContactsScreen(params, onBack)
}

@Composable
fun CarmaintainBooksContactsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ContactsScreen(params, onBack)
}

@Composable
private fun ContactsScreen(params: Map<String, Any?>, onBack: () -> Unit) {
    // Used to launch the submit request, so the request is cancelled when this composable leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Holds the book id, the excluded ids, the selected ids and the scene; it is replaced as a
    // whole through copy on every change.
    var state by remember { mutableStateOf(ContactsPageState()) }
    var contacts by remember { mutableStateOf<List<DiscoverBookContact>>(emptyList()) }

    val bgColor = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val textColor = colorResource(R.color.color_000000)
    val secondaryTextColor = colorResource(R.color.color_A9A9A9)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val pressedColor = colorResource(R.color.color_pressed)

    // Only contacts with a nonzero userId and one of the listed roles appear; a contact whose role
    // matches no group is never shown. Each group is recomputed only when the contacts list
    // instance changes.
    val managerPartners = remember(contacts) {
        contacts.filter {
            it.userId != 0L &&
                    (it.role == "管理员" || it.role == "合伙人")
        }
    }

    val coreStaff = remember(contacts) {
        contacts.filter {
            it.userId != 0L &&
                    it.role == "核心员工"
        }
    }

    val staff = remember(contacts) {
        contacts.filter {
            it.userId != 0L &&
                    it.role == "员工"
        }
    }

    // A new params value rebuilds the state, which drops the selection, and clears the old list
    // before fetching. LaunchedEffect cancels a load still running for the previous params, which
    // takes the cancellation branch in loadContacts.
    LaunchedEffect(params) {
        state = readContactsPageState(params)
        contacts = emptyList()
        loadContacts(
            contacts = { contacts = it },
            bookId = state.bookId
        )
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // Passes a getter instead of the value so the confirm flow reads the selection current when it
    // runs, not when this lambda was remembered.
    val handleSure = remember(scope, onBack) {
        {
            onSure(
                state = { state },
                scope = scope,
                onBack = onBack
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The snapshot is sorted so that the same set of ids gives the same list whatever the
        // set's iteration order. Its reset key is params, the same key that clears the selection.
        NavBar(
            title = "选择成员",
            navBackgroundColor = whiteColor,
            titleColor = textColor,
            backIconColor = textColor,
            confirmUnsavedChanges = rememberHasUnsavedChanges(
                snapshot = state.selectedIds.toList().sorted(),
                resetKey = params
            ),
            onBackClick = onBack,
            onSaveUnsavedChanges = handleSure
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(bgColor)
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(bgColor)
            ) {
                item {
                    Spacer(modifier = Modifier.height(10.dp))
                }

                // The group suffix keeps a key distinct from the same id in another group.
                // LazyColumn requires unique keys, so each userId must appear only once within a
                // group.
                items(items = managerPartners, key = { "${it.userId}_1" }) { item ->
                    ContactRow(
                        contact = item,
                        selected = state.selectedIds.contains(item.userId),
                        dividerColor = dividerColor,
                        textColor = textColor,
                        secondaryTextColor = secondaryTextColor,
                        onClick = { onContact(item, state, { state = it }) }
                    )
                }

                // Puts a gap between the first two groups only when both have rows, so no gap
                // appears around an empty group.
                if (managerPartners.isNotEmpty() && coreStaff.isNotEmpty()) {
                    item {
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }

                items(items = coreStaff, key = { "${it.userId}_2" }) { item ->
                    ContactRow(
                        contact = item,
                        selected = state.selectedIds.contains(item.userId),
                        dividerColor = dividerColor,
                        textColor = textColor,
                        secondaryTextColor = secondaryTextColor,
                        onClick = { onContact(item, state, { state = it }) }
                    )
                }

                // Puts a gap before the staff group when it is non-empty and any row comes before
                // it. For example, with no managers, two core staff and three staff, there is one
                // gap, from this branch.
                if ((managerPartners.isNotEmpty() || coreStaff.isNotEmpty()) && staff.isNotEmpty()) {
                    item {
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }

                items(items = staff, key = { "${it.userId}_3" }) { item ->
                    ContactRow(
                        contact = item,
                        selected = state.selectedIds.contains(item.userId),
                        dividerColor = dividerColor,
                        textColor = textColor,
                        secondaryTextColor = secondaryTextColor,
                        onClick = { onContact(item, state, { state = it }) }
                    )
                }

                // Leaves room at the end of the list so the last rows can scroll clear of the
                // bottom bar, which overlays the list inside the same Box.
                item {
                    Spacer(modifier = Modifier.height(80.dp))
                }
            }

            // Uses the same confirm flow as the nav bar's save action, with a fresh getter over
            // the current state.
            AddBottomBar(
                modifier = Modifier.align(Alignment.BottomCenter),
                backgroundColor = whiteColor,
                dividerColor = dividerColor,
                pressedColor = pressedColor,
                onClick = { onSure(state = { state }, scope = scope, onBack = onBack) }
            )
        }
    }
}

@Composable
private fun ContactAvatar(url: String) {
    // A blank URL becomes a null model, so Coil shows the fallback portrait instead of attempting
    // a request.
    val safeUrl = url.takeIf { it.isNotBlank() }

    AsyncImage(
        model = safeUrl,
        contentDescription = null,
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = CircleShape
            )
            .background(colorResource(R.color.color_F0F0F0)),
        placeholder = painterResource(R.drawable.default_portrait),
        error = painterResource(R.drawable.default_portrait),
        fallback = painterResource(R.drawable.default_portrait),
        contentScale = ContentScale.Crop
    )
}

@Composable
private fun ContactRow(
    contact: DiscoverBookContact,
    selected: Boolean,
    dividerColor: Color,
    textColor: Color,
    secondaryTextColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // The whole row is the click target; the toggle image only reflects the selection and has
        // no handler of its own.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(57.5.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(onClick = onClick)
                .padding(start = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ContactAvatar(url = contact.portrait)

                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = contact.displayName,
                        color = textColor,
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = contact.roleName,
                        modifier = Modifier.padding(top = 2.5.dp),
                        color = secondaryTextColor,
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // The image reflects only the selected set; excluded members show as unselected
            // because onContact never adds them.
            Image(
                painter = painterResource(
                    if (selected) {
                        R.drawable.toggle_red
                    } else {
                        R.drawable.toggle_gray
                    }
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 30.dp)
                    .size(20.dp)
            )
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
    }
}

@Composable
private fun AddBottomBar(
    modifier: Modifier = Modifier,
    backgroundColor: Color,
    dividerColor: Color,
    pressedColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AddButton(pressedColor = pressedColor, onClick = onClick)
        }
    }
}

@Composable
private fun AddButton(pressedColor: Color, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // The press state drives the background swap below. Because indication is null, this color
    // change is the only press feedback.
    val pressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth(0.86f)
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(
                if (pressed) {
                    pressedColor
                } else {
                    AddButtonRed
                }
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "立即添加",
            color = Color.White,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Accepts the fields either nested under "data" or at the top level of params. "data" may be a
 * map, a JSONObject or a JSON string. When it is absent or unparsable, params itself is read.
 */
private fun readContactsPageState(params: Map<String, Any?>): ContactsPageState {
    val data = asMap(params["data"]) ?: params

    return ContactsPageState(
        bookId = asLong(data["bookId"], 0L),
        excludeIds = asLongList(data["excludeIds"]).toSet(),
        selectedIds = emptySet(),
        scene = ShareScene.Companion.from(data["scene"])
    )
}

/**
 * Pushes the fetched list through the callback so this function does not hold the Compose state
 * itself. The loading indicator is hidden on success, failure and cancellation alike. Cancellation
 * is rethrown so the effect's coroutine still ends as cancelled.
 */
private suspend fun loadContacts(
    contacts: (List<DiscoverBookContact>) -> Unit,
    bookId: Long
) {
    // No indicator or request for a book id that is not positive.
    if (bookId <= 0L) return

    Uni.showLoading()

    try {
        val list = fetchContacts(bookId)
        // A non-200 reply reaches here as an empty list from fetchContacts, so it clears the page
        // without any toast.
        contacts(list)
        Uni.hideLoading()
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        logger.error("[DiscoverBooksContacts] initContacts error", e.message)
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * Toggles one member in the selection, except that ids listed in excludeIds only get a toast and
 * leave the state unchanged.
 */
private fun onContact(
    item: DiscoverBookContact,
    state: ContactsPageState,
    stateChange: (ContactsPageState) -> Unit
) {
    if (state.excludeIds.contains(item.userId)) {
        Uni.showToast("此成员已存在")
        return
    }

    // Set arithmetic keeps the selection free of duplicates. For example, {5} with item 5 gives
    // {}, and {5} with item 7 gives {5, 7}.
    val nextSelectedIds = if (state.selectedIds.contains(item.userId)) {
        state.selectedIds - item.userId
    } else {
        state.selectedIds + item.userId
    }

    stateChange(state.copy(selectedIds = nextSelectedIds))
}

/**
 * Refuses an empty selection before showing the dialog. On confirm, it hands the same state getter
 * to submitAdd, so changes made while the dialog is open are still picked up.
 */
private fun onSure(
    state: () -> ContactsPageState,
    scope: CoroutineScope,
    onBack: () -> Unit
) {
    val currentState = state()

    if (currentState.selectedIds.isEmpty()) {
        Uni.showFailToast("未选择成员")
        return
    }

    Uni.showModal(
        title = "提示",
        content = "确定添加吗？",
        showCancel = true,
        editable = false,
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                submitAdd(
                    state = state,
                    scope = scope,
                    onBack = onBack
                )
            }
        }
    )
}

/**
 * Checks the logged-in user and the target book before any request. The target book comes from
 * bookService, while fromBookId is the book whose contacts were listed.
 */
private fun submitAdd(
    state: () -> ContactsPageState,
    scope: CoroutineScope,
    onBack: () -> Unit
) {
    val currentState = state()
    // Targets are copied before the coroutine starts. The endpoint and fromBookId are read from
    // the getter inside it.
    val targets = currentState.selectedIds.toList()
    val currentUserId = userService.user.userId

    if (currentUserId <= 0L) {
        Uni.showFailToast("用户信息异常，请重新登录")
        return
    }

    val bookId = bookService.bookId
    if (bookId <= 0L) {
        Uni.showFailToast("无法获取目标账本信息")
        return
    }

    scope.launch {
        Uni.showLoading()

        try {
            val result = addPermissions(
                endpoint = permissionEndpoint(state().scene),
                userId = currentUserId,
                bookId = bookId,
                fromBookId = state().bookId,
                targets = targets
            )

            // Hidden before the result check so that both the failure toast and the success toast
            // show without the indicator.
            Uni.hideLoading()

            if (!result.ok) {
                // A blank server message falls back to the generic failure text.
                Uni.showToast(result.message.ifBlank { "添加失败" })
                return@launch
            }

            Uni.showToast("添加成功")
            // Waits before going back so the success toast stays visible on this page.
            delay(1000)
            onBack()

            val scene = state().scene
            // For these two scenes, onBack runs a second time so navigation returns two levels
            // instead of one.
            if (
                scene == ShareScene.BatteryReport ||
                scene == ShareScene.CarMaintainRecord
            ) {
                onBack()
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[DiscoverBooksContacts] submitAdd error", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Posts on the IO dispatcher and maps each record to a contact. Records whose userId is missing or
 * unparsable become 0 and are dropped. A non-200 code gives an empty list rather than an
 * exception.
 */
private suspend fun fetchContacts(
    bookId: Long
): List<DiscoverBookContact> {
    if (bookId <= 0L) return emptyList()

    val response = withContext(Dispatchers.IO) {
        val data = mapOf(
            "bookId" to bookId,
            "userId" to userService.user.userId,
            "version" to "V2"
        )

        httpManager.post<Map<String, Any?>>("accountBook/get/contacts", data)
    }

    if (responseCode(response) != 200) {
        return emptyList()
    }

    return extractContacts(response)
        .map { it.toDiscoverBookContact() }
        .filter { it.userId != 0L }
}

/**
 * The request is successful only when the response code is exactly 200. The "msg" field is
 * returned as text for the caller's toast, and is empty when it is absent.
 */
private suspend fun addPermissions(
    endpoint: String,
    userId: Long,
    bookId: Long,
    fromBookId: Long,
    targets: List<Long>
): PermissionResult {
    val response = withContext(Dispatchers.IO) {
        val data = mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "fromBookId" to fromBookId,
            "targets" to targets
        )

        httpManager.post<Map<String, Any?>>(endpoint, data)
    }

    return PermissionResult(
        ok = responseCode(response) == 200,
        message = asText(response["msg"])
    )
}

/**
 * Selects the permission endpoint from the scene; the same scene also decides whether submitAdd
 * goes back twice.
 */
private fun permissionEndpoint(scene: ShareScene): String {
    return when (scene) {
        ShareScene.BatteryReport -> "batteryReport/addPermissions"
        ShareScene.CarMaintainRecord -> "maintainRecord/add/permissions"
        ShareScene.CarMaintain -> "carMaintain/add/permissions"
    }
}

/**
 * Reads "data", then its "contacts" field. Each level may be a map, a JSON value or a JSON string;
 * any other shape yields an empty list.
 */
private fun extractContacts(response: Map<String, Any?>): List<Map<String, Any?>> {
    val data = asMap(response["data"])
    return asRecordList(data?.get("contacts"))
}

/**
 * For each field, the long key is read first and the short key only when the long one is null or
 * not a scalar. An empty string under the long key still wins. Role has no short-key fallback.
 */
private fun Map<String, Any?>.toDiscoverBookContact(): DiscoverBookContact {
    return DiscoverBookContact(
        userId = asLong(this["userId"], 0L),
        name = asText(this["name"], asText(this["na"])),
        nickname = asText(this["nickname"], asText(this["nk"])),
        portrait = asText(this["portrait"], asText(this["pt"])),
        role = asText(this["role"]),
        roleName = asText(this["roleName"], asText(this["rN"]))
    )
}

/**
 * Reads "code" first, then "status", then 0. For example, {"status": "200"} gives 200, and a code
 * of "abc" that cannot be parsed falls through to status.
 */
private fun responseCode(response: Map<String, Any?>): Int {
    return asInt(response["code"], asInt(response["status"], 0))
}

/**
 * Map keys are stringified, so non-string keys become their toString form. A JSON string that is
 * blank or invalid yields null instead of throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> value.toMap()
        is String -> {
            val raw = value.trim()
            if (raw.isBlank()) null else runCatching { JSONObject(raw).toMap() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Elements that cannot be read as maps are dropped, and an invalid JSON string gives an empty
 * list.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull(::asMap)
        is JSONArray -> value.toAnyList().mapNotNull(::asMap)
        is String -> {
            runCatching {
                JSONArray(value.trim()).toAnyList().mapNotNull(::asMap)
            }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

/**
 * Converts nested objects and arrays recursively. The linked map keeps the key order of the
 * JSONObject iterator.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toAnyList(): List<Any?> {
    val list = ArrayList<Any?>(length())
    for (i in 0 until length()) {
        list.add(normalizeJsonValue(opt(i)))
    }
    return list
}

/**
 * Turns JSONObject.NULL into a Kotlin null so that the as* helpers fall back to their defaults for
 * it.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toAnyList()
        else -> value
    }
}

/**
 * Numbers and booleans are rendered as text, for example 12 becomes "12". Maps, lists and other
 * types fall back to the default rather than their toString form.
 */
internal fun asText(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Decimal strings go through Double and are truncated, so "12.9" gives 12. A boolean gives 1 or 0,
 * and unparsable text gives the default.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> {
            val raw = value.trim()
            raw.toLongOrNull() ?: raw.toDoubleOrNull()?.toLong() ?: defaultValue
        }
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * A Number is narrowed with toInt, so a Long outside the Int range keeps only its low 32 bits.
 * Strings are parsed as in asLong.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> {
            val raw = value.trim()
            raw.toIntOrNull() ?: raw.toDoubleOrNull()?.toInt() ?: defaultValue
        }
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Entries that cannot be read as numbers are skipped rather than failing the whole list. For
 * example, [1, "2", "x"] gives [1, 2].
 */
private fun asLongList(value: Any?): List<Long> {
    return when (value) {
        is JSONArray -> value.toAnyList().mapNotNull(::asLongOrNull)
        is List<*> -> value.mapNotNull(::asLongOrNull)
        is Array<*> -> value.mapNotNull(::asLongOrNull)
        is String -> {
            val raw = value.trim()
            if (raw.isBlank()) {
                emptyList()
            } else {
                runCatching { JSONArray(raw).toAnyList().mapNotNull(::asLongOrNull) }
                    .getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

/**
 * Works like asLong but returns null instead of a default, so mapNotNull can drop the entry. For
 * example, "3.7" gives 3 and a map gives null.
 */
private fun asLongOrNull(value: Any?): Long? {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
        is Boolean -> if (value) 1L else 0L
        else -> null
    }
}
