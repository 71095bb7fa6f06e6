/*
 * Shows a store's members, lets each member's rest status and display toggle be flipped, and keeps
 * member names in step with alias changes made elsewhere. The page composable keeps the store id,
 * the member list and a busy flag in remembered state and passes them to top-level helpers. These
 * helpers resolve the store id, fetch contacts over HTTP, turn loosely typed JSON into
 * BusinessMemberContact rows and write a new list back into state. Alias changes arrive from a
 * shared sync-state object, checked once at start, and from a "contacts.init" event; each patches
 * one row by user id or falls back to a reload. A toggle holds the busy flag for its whole
 * request, so a second toggle is refused meanwhile, and fires "shop.data.reload" on success.
 */
package cn.valrorio.shop.pages.shop.manage.business_member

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.minishopContactAliasSyncState
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

// 设置展示成员页：加载店铺成员列表，可切换营业状态与展示状态，并可跳转添加成员。
@Composable
fun ShopManageBusinessMemberPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Remembered, so the page keeps one Logger across recompositions.
    val logger = remember { Logger("ShopManageBusinessMemberPage") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // A missing or non-numeric storeId parameter gives 0; resolveStoreId later replaces 0 with the
    // shop service's id. A string "123" becomes 123L.
    val storeId = remember { mutableStateOf(asLong(params["storeId"], 0L)) }
    // Every update assigns a new list instead of changing the old one, because assigning the state
    // value is what triggers recomposition.
    val roleList = remember { mutableStateOf<List<BusinessMemberContact>>(emptyList()) }
    // Busy flag: while true, row clicks are disabled and both toggle helpers return at once.
    val isOperating = remember { mutableStateOf(false) }

    // The order matters: loadContacts resolves storeId and writes it back, and
    // consumeAliasSyncPatch reads storeId.value without resolving it. The patch also lands on the
    // freshly loaded list.
    LaunchedEffect(Unit) {
        loadContacts(storeId, roleList, logger)
        consumeAliasSyncPatch(scope, storeId, roleList, logger)
    }

    // Keyed on Unit, so the listener is registered once per entry and removed on leave; the id
    // from on() lets off() remove just this listener.
    DisposableEffect(Unit) {
        // 监听联系人初始化事件：能按别名补丁更新时直接更新，否则按 refresh 标记重新加载。
        val contactsInitId = EventUtil.on("contacts.init") { payload ->
            val patched = applyAliasPayload(roleList, payload)
            // Read through asBoolean, so true, 1, "1" or "true" all request a refresh; a missing
            // key means no refresh.
            val shouldRefresh = asBoolean(asMap(payload)?.get("refresh"), false)
            // Reload only when no row was patched. A payload {targetId: 5, alias: "A"} patches
            // member 5 if present; if member 5 is absent and refresh is true, the list is fetched
            // again.
            if (!patched && shouldRefresh) {
                scope.launch {
                    loadContacts(storeId, roleList, logger)
                }
            }
        }
        onDispose {
            EventUtil.off("contacts.init", contactsInitId)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "设置展示成员",
            onBackClick = onBack,
        )
        // weight(1f) gives this scroll area all height left below the NavBar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
                .verticalScroll(scrollState),
        ) {
            TipText()
            // The index passed to the toggles is the row's position at composition time; the
            // toggles check it again against the current list.
            roleList.value.forEachIndexed { index, contact ->
                BusinessMemberRow(
                    contact = contact,
                    showDivider = index < roleList.value.lastIndex,
                    enabled = !isOperating.value,
                    onStatusClick = {
                        toggleBusinessOff(
                            scope = scope,
                            isOperating = isOperating,
                            roleList = roleList,
                            storeId = storeId,
                            logger = logger,
                            index = index,
                        )
                    },
                    onShowClick = {
                        toggleBusinessShow(
                            scope = scope,
                            isOperating = isOperating,
                            roleList = roleList,
                            storeId = storeId,
                            logger = logger,
                            index = index,
                        )
                    },
                )
            }
            // Navigation happens only once a positive store id is known; while it is 0 the tap
            // does nothing.
            AddMemberButton(onClick = {
                if (storeId.value > 0L) {
                    onNavigate(ADD_CONTACTS_ROUTE, mapOf("storeId" to storeId.value))
                }
            })
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

// 依次从页面参数、店铺服务、当前店铺中取 storeId。
private suspend fun resolveStoreId(storeId: MutableState<Long>): Long {
    // A positive id already in state wins, so every call after the first successful resolve
    // returns early.
    if (storeId.value > 0L) return storeId.value
    val serviceStoreId = shopService.getStoreId()
    // The service value is written even when it is 0 or negative; the next check then falls
    // through to the current shop.
    storeId.value = serviceStoreId
    if (storeId.value > 0L) return storeId.value
    // No current shop, or no storeId on it, leaves 0, which callers treat as "no store" and stop.
    storeId.value = shopService.getCurrentShop()?.storeId?.toLong() ?: 0L
    return storeId.value
}

private suspend fun loadContacts(
    storeId: MutableState<Long>,
    roleList: MutableState<List<BusinessMemberContact>>,
    logger: Logger,
    showLoading: Boolean = true,
) {
    // Both ids must be positive, otherwise this returns silently with no loading indicator and the
    // list unchanged.
    val currentStoreId = resolveStoreId(storeId)
    val userId = userService.runtimeUserId
    if (currentStoreId <= 0L || userId <= 0L) return

    // showLoading is false for the quiet reload started by consumeAliasSyncPatch.
    if (showLoading) {
        Uni.showLoading("加载中")
    }
    // Network or parse errors land in onFailure; the list then keeps its previous value.
    runCatching {
        httpManager.post<Map<String, Any?>>(
            "stores/get/contacts",
            mapOf("userId" to userId, "storeId" to currentStoreId),
        )
    }.onSuccess { response ->
        val contacts = pickContacts(response["data"])
        // Entries without a positive userId are dropped, since the toggles and alias patches find
        // members by that id.
        roleList.value = contacts.map { it.toBusinessMemberContact() }.filter { it.userId > 0L }
    }.onFailure { error ->
        logger.error("[BusinessMember] loadContacts error", error.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    }
    // Paired with the showLoading call above under the same flag; it runs after either branch.
    if (showLoading) {
        Uni.hideLoading()
    }
}

/**
 * Applies the shared alias sync state only when it is for this store and has a positive targetId
 * and updatedAt. The state is only read here, never reset, so the same patch applies again each
 * time the page opens.
 */
private fun consumeAliasSyncPatch(
    scope: CoroutineScope,
    storeId: MutableState<Long>,
    roleList: MutableState<List<BusinessMemberContact>>,
    logger: Logger,
) {
    val aliasSyncState = minishopContactAliasSyncState
    val currentStoreId = storeId.value
    if (currentStoreId > 0L &&
        aliasSyncState.storeId == currentStoreId &&
        aliasSyncState.targetId > 0L &&
        aliasSyncState.updatedAt > 0L
    ) {
        val patched = applyAliasPatch(
            roleList = roleList,
            targetId = aliasSyncState.targetId,
            alias = aliasSyncState.alias,
        )
        // A member missing from the list, for example after a failed load, leads to a quiet reload
        // instead.
        if (!patched) {
            scope.launch {
                loadContacts(storeId, roleList, logger, false)
            }
        }
    }
}

/**
 * Returns true when any row has the target userId, even if its name was already equal, so callers
 * skip a reload.
 */
private fun applyAliasPatch(
    roleList: MutableState<List<BusinessMemberContact>>,
    targetId: Long,
    alias: String,
): Boolean {
    if (targetId <= 0L) return false
    // The alias is trimmed, and a blank alias restores the nickname: alias "  Bob " gives name
    // "Bob", while alias "  " with nickname "Amy" gives "Amy".
    val nextAlias = alias.trim()
    var found = false
    roleList.value = roleList.value.map { item ->
        if (item.userId == targetId) {
            found = true
            val firstName = if (nextAlias.isBlank()) item.nickname else nextAlias
            // An unchanged row is kept as the same object, so only the renamed row differs.
            if (item.name != firstName) item.copy(name = firstName) else item
        } else {
            item
        }
    }
    return found
}

private fun applyAliasPayload(
    roleList: MutableState<List<BusinessMemberContact>>,
    value: Any?,
): Boolean {
    // The payload may be a Map, a JSONObject or a JSON string; any other type is not applied.
    val payload = asMap(value) ?: return false
    val targetId = asLong(payload["targetId"], 0L)
    val alias = asString(payload["alias"])
    // The alias key must be present, because asString would turn a missing alias into "" and reset
    // the name to the nickname.
    return if (targetId > 0L && payload.containsKey("alias")) {
        applyAliasPatch(roleList, targetId, alias)
    } else {
        false
    }
}

// 通知微店页面刷新成员数据。
private fun notifyMinishopBusinessChanged() {
    // The current time as token makes each fired payload differ from the last.
    EventUtil.fire(
        "shop.data.reload",
        mapOf(
            "minishopRefreshToken" to System.currentTimeMillis(),
            "source" to "business_member",
        ),
    )
}

private fun toggleBusinessShow(
    scope: CoroutineScope,
    isOperating: MutableState<Boolean>,
    roleList: MutableState<List<BusinessMemberContact>>,
    storeId: MutableState<Long>,
    logger: Logger,
    index: Int,
) {
    // Refuses a second toggle while one is running, in addition to the disabled click.
    if (isOperating.value) return
    // Bounds are checked against the current list, which a reload may have shortened.
    if (index < 0 || index >= roleList.value.size) return
    val item = roleList.value[index]
    val userId = item.userId
    if (userId <= 0L) {
        Uni.showFailToast("成员信息异常")
        return
    }
    // Read before launch, so the request uses the store id current at click time.
    val currentStoreId = storeId.value
    if (currentStoreId <= 0L) return
    // Set before the coroutine starts and cleared at its end after success or failure, so the busy
    // window covers the whole request.
    isOperating.value = true
    Uni.showLoading("正在修改")
    scope.launch {
        runCatching {
            shopService.modifyBusinessShowStatus(userId = userId, storeId = currentStoreId)
        }.onSuccess { response ->
            if (isSuccessResponse(response)) {
                // The new value is the inverse of the row as read at click time, not a value from
                // the response; the row is then replaced by index.
                val nextShow = !item.isBusinessShow
                roleList.value = roleList.value.mapIndexed { i, contact ->
                    if (i == index) contact.copy(isBusinessShow = nextShow) else contact
                }
                notifyMinishopBusinessChanged()
                Uni.showSuccessToast(if (nextShow) "已展示" else "已关闭展示")
            } else {
                // A failed response shows the server's msg, or "修改失败" when msg is missing or
                // blank.
                Uni.showFailToast(responseMsg(response, "修改失败"))
            }
        }.onFailure { error ->
            logger.error("[BusinessMember] toggle businessShow error", error.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
        // Runs after either branch, because runCatching keeps errors from skipping these lines.
        Uni.hideLoading()
        isOperating.value = false
    }
}

/**
 * Same flow as toggleBusinessShow, but for the rest flag, with a plain toast on success.
 */
private fun toggleBusinessOff(
    scope: CoroutineScope,
    isOperating: MutableState<Boolean>,
    roleList: MutableState<List<BusinessMemberContact>>,
    storeId: MutableState<Long>,
    logger: Logger,
    index: Int,
) {
    if (isOperating.value) return
    if (index < 0 || index >= roleList.value.size) return
    val item = roleList.value[index]
    val userId = item.userId
    if (userId <= 0L) {
        Uni.showFailToast("成员信息异常")
        return
    }
    val currentStoreId = storeId.value
    if (currentStoreId <= 0L) return
    isOperating.value = true
    Uni.showLoading("正在修改")
    scope.launch {
        runCatching {
            shopService.modifyBusinessOffStatus(userId = userId, storeId = currentStoreId)
        }.onSuccess { response ->
            if (isSuccessResponse(response)) {
                // The rest flag is inverted from the row captured at click time, as in the display
                // toggle.
                val nextOff = !item.isBusinessOff
                roleList.value = roleList.value.mapIndexed { i, contact ->
                    if (i == index) contact.copy(isBusinessOff = nextOff) else contact
                }
                notifyMinishopBusinessChanged()
                Uni.showToast(if (nextOff) "已休息" else "已正常营业")
            } else {
                Uni.showFailToast(responseMsg(response, "修改失败"))
            }
        }.onFailure { error ->
            logger.error("[BusinessMember] toggle businessOff error", error.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
        Uni.hideLoading()
        isOperating.value = false
    }
}

/**
 * Font sizes go through displayService.getFontSize, so the tip scales with the app's text setting;
 * the text is 92% wide and centered.
 */
@Composable
private fun TipText() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 7.5.dp, bottom = 7.5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "温馨提示：当关闭展示所有人时，谁分享店铺就只显示他自己。当打开任意成员时，所有人分享出去的店铺“商家”页面里会统一显示打开展示的成员。",
            color = BusinessMemberRed,
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = displayService.getFontSize(17f).sp,
            modifier = Modifier.fillMaxWidth(0.92f),
        )
    }
}

/**
 * The status text area calls onStatusClick and the toggle image calls onShowClick; enabled
 * switches off both clicks together.
 */
@Composable
private fun BusinessMemberRow(
    contact: BusinessMemberContact,
    showDivider: Boolean,
    enabled: Boolean,
    onStatusClick: () -> Unit,
    onShowClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MemberInfo(contact = contact)
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier
                        .padding(10.dp)
                        .padding(end = 5.dp)
                        .clickable(enabled = enabled, onClick = onStatusClick),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (contact.isBusinessOff) "今日休息" else "正常上班",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(12f).sp,
                    )
                    Icon(symbol = "\uEAB5", iconSize = 14f, iconColor = colorResource(R.color.color_000000), modifier = Modifier.padding(start = 2.dp))
                }
                // toggle2 is drawn when the member is shown, toggle1 when hidden.
                Image(
                    painter = painterResource(if (contact.isBusinessShow) R.drawable.toggle2 else R.drawable.toggle1),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 25.dp)
                        .size(37.5.dp, 22.5.dp)
                        .clickable(enabled = enabled, onClick = onShowClick),
                )
            }
        }
        if (showDivider) {
            // The divider starts 55dp in, which is 12.5 padding + 35 avatar + 7.5 gap, so it lines
            // up with the name column.
            Box(modifier = Modifier.fillMaxWidth().padding(start = 55.dp).height(0.5.dp).background(colorResource(R.color.color_DCDCDC)))
        }
    }
}

/**
 * The 32dp circular photo sits on a 35dp background image, leaving a ring around it.
 */
@Composable
private fun MemberInfo(contact: BusinessMemberContact) {
    Row(modifier = Modifier.padding(start = 12.5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(35.dp), contentAlignment = Alignment.Center) {
            Image(painter = painterResource(R.drawable.portrait_bg), contentDescription = null, modifier = Modifier.size(35.dp))
            AsyncImage(model = contact.portrait, contentDescription = null, modifier = Modifier.size(32.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        }
        Column(modifier = Modifier.padding(start = 7.5.dp).width(95.dp), horizontalAlignment = Alignment.Start) {
            // A blank name falls back to the nickname, and long names are cut to one line with an
            // ellipsis.
            Text(text = contact.name.ifBlank { contact.nickname }, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp, lineHeight = displayService.getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Plain members, whose role is "成员", get no second line; others show roleName, or role
            // when roleName is blank.
            if (contact.role != "成员") {
                Text(text = contact.roleName.ifBlank { contact.role }, color = colorResource(R.color.color_606060), fontSize = displayService.getFontSize(10f).sp, lineHeight = displayService.getFontSize(10f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}

@Composable
private fun AddMemberButton(onClick: () -> Unit) {
    // The button has 15dp side insets and a 40dp gap above it.
    Row(modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 40.dp).height(40.dp).clip(RoundedCornerShape(25.dp)).background(BusinessMemberRed).clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = "添加店铺成员", color = Color.White, fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Expects a map with a contacts list; any other shape gives an empty list, and loadContacts then
 * clears the rows.
 */
private fun pickContacts(value: Any?): List<Map<String, Any?>> {
    val data = asMap(value) ?: return emptyList()
    return data.listValue("contacts") ?: emptyList()
}

/**
 * A missing name falls back to the nickname and a missing roleName to the role; missing flags
 * default to false.
 */
private fun Map<String, Any?>.toBusinessMemberContact(): BusinessMemberContact {
    val nickname = asString(this["nickname"])
    val name = asString(this["name"], nickname)
    return BusinessMemberContact(
        userId = asLong(this["userId"], 0L),
        nickname = nickname,
        name = name,
        portrait = asString(this["portrait"]),
        role = asString(this["role"]),
        roleName = asString(this["roleName"], asString(this["role"])),
        isBusinessOff = asBoolean(this["isBusinessOff"], false),
        isBusinessShow = asBoolean(this["isBusinessShow"], false),
    )
}

/**
 * JSON strings are parsed, and invalid JSON gives null; a Map is cast as is, assuming string keys.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null -> null
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (value as Map<String, Any?>)
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * A linked map keeps the key order; JSONObject.NULL becomes null so the as* converters use their
 * defaults. Nested objects and arrays are left for asMap and asMapList to convert.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val item = opt(key)
        map[key] = if (item == JSONObject.NULL) null else item
    }
    return map
}

/**
 * code wins over status: {"status":200} gives 200, and a response with neither field gives 0.
 */
private fun responseCode(response: Map<String, Any?>): Int = asInt(response["code"], asInt(response["status"], 0))

private fun responseMsg(response: Map<String, Any?>, fallback: String): String {
    val msg = asString(response["msg"], fallback)
    return msg.ifBlank { fallback }
}

/**
 * Both 200 and 0 count as success, so a response with neither field counts as success.
 */
private fun isSuccessResponse(response: Map<String, Any?>): Boolean {
    val code = responseCode(response)
    return code == 200 || code == 0
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = asMap(this[key])

private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>>? = asMapList(this[key])

/**
 * Elements that cannot become a map are dropped, so [{"a":1}, 5] gives one entry.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> List(value.length()) { index -> asMap(value.opt(index)) }.filterNotNull()
        else -> emptyList()
    }
}

/**
 * Fractions are cut toward zero (3.9 gives 3) and strings are trimmed (" 42 " gives 42, "4.2"
 * gives the default); a Boolean gives 1 or 0 whatever the default.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> default
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Float -> value.toInt()
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Same rules as asInt at Long width: " 7 " gives 7L, and 2.5 gives 2L.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> default
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * Numbers and booleans are turned into text (5 gives "5", 5.0 gives "5.0"); maps, lists and other
 * types give the default.
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> default
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

/**
 * Non-zero numbers are true, but 0.5 cuts to 0 and is false. Blank strings give the default; "0",
 * "false" in any case, "否" and "关闭" are false, and any other text, such as "no", is true.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        null, JSONObject.NULL -> default
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) default else !(text == "0" || text.equals("false", ignoreCase = true) || text == "否" || text == "关闭")
        }
        else -> default
    }
}

private val BusinessMemberRed = Color(0xFFC40000)
/**
 * Route opened by the add-member button, with storeId as its one parameter.
 */
private const val ADD_CONTACTS_ROUTE = "pages/shop/manage/contacts/contacts/contacts"
