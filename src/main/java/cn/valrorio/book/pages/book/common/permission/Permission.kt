/*
 * Shows a member list in which one permission can be switched on or off for each person, for
 * either a store or an account book. The permission type comes from the route parameters. It picks
 * the page title, whether contacts load from the store contacts endpoint or from
 * bookContactService, and which ToggleConfig a switch uses. Loading and toggling share one contact
 * list state. Toggles update that list at once, then send the request and roll the change back if
 * the request fails. The private helpers at the end turn loosely typed map or org.json responses
 * into plain strings, numbers, booleans, maps and lists.
 */
package cn.valrorio.book.pages.book.common.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Permission type labels. The route's "type" value is matched against these exact strings to
 * choose the title, the data source and the toggle config.
 */
private const val TYPE_MARKET_BOARD = "市场公告"
private const val TYPE_SHOP_BOARD = "店铺公告"
private const val TYPE_MEMBER_PROFIT = "成员收支"
private const val TYPE_SHARE_PRIZE = "新建抽奖"
private const val TYPE_ALARM = "设置提醒"
private const val TYPE_BOOK_BOARD = "账本公告"

/**
 * Endpoint paths passed to httpManager.post. The first loads store contacts and the rest set one
 * permission each.
 */
private const val STORE_CONTACTS_API = "stores/get/contacts"
private const val SHOP_BOARD_PERMISSION_API = "stores/set/board/permission"
private const val SHARE_PRIZE_PERMISSION_API = "stores/modify/prize/permission"
private const val BOOK_BOARD_PERMISSION_API = "accountBook/set/board/permission"
private const val ALARM_PERMISSION_API = "accountBook/set/alarm/permission"
private const val MEMBER_PROFIT_PERMISSION_API = "accountBook/set/memberProfit/permission"

/**
 * Raw role values compared with PermissionContact.role. ROLE_ADMIN marks the creator, whose switch
 * cannot be changed.
 */
private const val ROLE_ADMIN = "管理员"
private const val ROLE_STAFF = "员工"

/**
 * Turning off font padding lets the row texts use a line height equal to their font size without
 * extra space above and below.
 */
private val tightTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * This and the next two entry points pass their arguments straight through to
 * BookCommonPermissionPermissionPage, so all three render the same page.
 */
@Composable
fun Permission(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) = BookCommonPermissionPermissionPage(params = params, modifier = modifier, onBack = onBack)

@Composable
fun CommonPermissionPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) = BookCommonPermissionPermissionPage(params = params, modifier = modifier, onBack = onBack)

@Composable
fun CommonPermissionPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) = BookCommonPermissionPermissionPage(params = params, modifier = modifier, onBack = onBack)

/**
 * Owns all page state and the two actions, loading and toggling. It passes only plain values and
 * callbacks down to CommonPermissionContent.
 */
@Composable
fun BookCommonPermissionPermissionPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("Permission") }
    val scope = rememberCoroutineScope()
    val currentOnBack = rememberUpdatedState(onBack)

    // Keyed on params, so a new params map gives a new routeState, and every state below is
    // recreated because each one is keyed on routeState.
    val routeState = remember(params) { params.toRouteState() }
    val type = remember(routeState) { mutableStateOf(routeState.type) }
    val title = remember(routeState) { mutableStateOf(routeState.type.permissionTitle()) }
    // Starts from the route id, which may be 0. The first load overwrites it with the resolved id.
    val storeId = remember(routeState) { mutableLongStateOf(routeState.storeId) }
    val bookId = remember(routeState) { mutableLongStateOf(routeState.bookId) }
    val contactList = remember(routeState) { mutableStateOf<List<PermissionContact>>(emptyList()) }
    // isLoading blocks a second concurrent load and also blocks toggles. isOperating blocks a new
    // toggle while one request is in flight.
    val isLoading = remember(routeState) { mutableStateOf(false) }
    val isOperating = remember(routeState) { mutableStateOf(false) }

    // Calls are ignored while a load is running. showLoading controls only the global loading
    // dialog, never whether data loads. Any failure ends with an empty list and a toast.
    val loadContacts: (Boolean) -> Unit = { showLoading ->
        if (!isLoading.value) {
            isLoading.value = true
            if (showLoading) {
                Uni.showLoading("加载中...")
            }
            scope.launch {
                runCatching {
                    if (type.value.isStorePermissionType()) {
                        // A non-positive route id falls back to the current store from
                        // shopService. Storing the result lets later loads and toggles reuse it.
                        val tempStoreId = storeId.longValue.takeIf { it > 0L } ?: shopService.getStoreId()
                        storeId.longValue = tempStoreId
                        val uid = userService.runtimeUserId
                        // Both the runtime user id and the store id must be positive. Otherwise no
                        // request is sent and the list is cleared.
                        if (uid <= 0L || tempStoreId <= 0L) {
                            contactList.value = emptyList()
                            Uni.showFailToast("店铺信息异常")
                        } else {
                            val response = withContext(Dispatchers.IO) {
                                httpManager.post<Map<String, Any?>>(
                                    STORE_CONTACTS_API,
                                    mapOf(
                                        "userId" to uid,
                                        "storeId" to tempStoreId,
                                    ),
                                )
                            }
                            // code() reads "code" and falls back to "status", so either field
                            // equal to 200 counts as success.
                            if (response.code() == 200) {
                                contactList.value = response.pickContacts().toStorePermissionContacts()
                            } else {
                                contactList.value = emptyList()
                                Uni.showFailToast(response.message("加载失败"))
                            }
                        }
                    } else {
                        // Same fallback as for stores, but the id comes from bookService.bookId.
                        // Unknown types also take this book branch.
                        val tempBookId = bookId.longValue.takeIf { it > 0L } ?: bookService.bookId
                        bookId.longValue = tempBookId
                        if (tempBookId <= 0L) {
                            contactList.value = emptyList()
                            Uni.showFailToast("账本参数异常")
                        } else {
                            // Book contacts come as typed objects from bookContactService, not
                            // from the raw map the store path uses.
                            val list = withContext(Dispatchers.IO) { bookContactService.getContactsV2(tempBookId) }
                            contactList.value = list.toBookPermissionContacts()
                        }
                    }
                }.onFailure { error ->
                    logger.error("[Permission] initContacts error", error.message.orEmpty())
                    // Thrown errors, including parse errors inside the mapping helpers, clear the
                    // list rather than keep stale rows.
                    contactList.value = emptyList()
                    Uni.showFailToast("加载失败")
                }
                // Placed after runCatching so the flag and the dialog are reset on success and on
                // failure alike.
                isLoading.value = false
                if (showLoading) {
                    Uni.hideLoading()
                }
            }
        }
    }

    // Toggles are refused while a load or another toggle runs, and for rows without a valid
    // userId. Creators and managers are never toggled and get a toast instead.
    val onToggleClick: (PermissionContact) -> Unit = toggle@{ contact ->
        if (isLoading.value || isOperating.value) return@toggle
        if (contact.userId <= 0L) return@toggle
        // The creator check comes first, so a creator who also has managerRole set gets the
        // creator message.
        if (contact.role == ROLE_ADMIN) {
            Uni.showToast(if (type.value.isStorePermissionType()) "店铺创建人不可关闭" else "账本创建人不可关闭")
            return@toggle
        }
        if (contact.managerRole) {
            Uni.showFailToast("管理员不可关闭")
            return@toggle
        }

        // Unknown types have no config, so the click does nothing and shows no message.
        val config = toggleConfig(type.value) ?: return@toggle
        // Resolves the id the same way loadContacts does, but does not write it back into state.
        val targetId = when (config.target) {
            PermissionTarget.Store -> storeId.longValue.takeIf { it > 0L } ?: shopService.getStoreId()
            PermissionTarget.Book -> bookId.longValue.takeIf { it > 0L } ?: bookService.bookId
        }
        if (targetId <= 0L) {
            Uni.showFailToast(config.target.errorMessage())
            return@toggle
        }

        // Example: a contact whose field is false gets true right away in the list, and a failure
        // puts false back.
        val oldValue = contact.permissionValue(config.field)
        val nextValue = !oldValue
        // Set before the launch so a second tap arriving before the coroutine starts is already
        // rejected.
        isOperating.value = true
        // Optimistic update: the switch flips before the server replies.
        contactList.value = contactList.value.updateContact(contact.userId) {
            it.withPermission(config.field, nextValue)
        }
        Uni.showLoading("正在修改...")
        scope.launch {
            runCatching {
                // contact is the snapshot from before the flip, so "isOpen" always equals
                // nextValue.
                val response = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        config.api,
                        mapOf(
                            config.target.requestKey() to targetId,
                            "updatePersonId" to contact.userId,
                            "isOpen" to !contact.permissionValue(config.field),
                        ),
                    )
                }
                // Any non-200 code restores oldValue only on rows with this userId. Other rows
                // changed in the meantime are left as they are.
                if (response.code() != 200) {
                    contactList.value = contactList.value.updateContact(contact.userId) {
                        it.withPermission(config.field, oldValue)
                    }
                    Uni.showFailToast(response.message("修改失败"))
                } else {
                    // The success message depends on the new state and uses the wording from the
                    // config for this type.
                    Uni.showSuccessToast(if (nextValue) config.openToast else config.closeToast)
                }
            }.onFailure { error ->
                logger.error("[Permission] toggle permission error", error.message.orEmpty())
                // Network or parsing errors roll back the same way as a non-200 response.
                contactList.value = contactList.value.updateContact(contact.userId) {
                    it.withPermission(config.field, oldValue)
                }
                Uni.showFailToast("网络异常，请稍后再试")
            }
            // Runs after both outcomes, so the next toggle is allowed again and the dialog is
            // closed.
            isOperating.value = false
            Uni.hideLoading()
        }
    }

    // Runs again whenever routeState changes. It copies the route values into state, then loads
    // with the dialog shown after a 20 ms pause.
    LaunchedEffect(routeState) {
        type.value = routeState.type
        title.value = routeState.type.permissionTitle()
        storeId.longValue = routeState.storeId
        bookId.longValue = routeState.bookId
        delay(20L)
        loadContacts(true)
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // currentOnBack.value always holds the latest onBack passed in, even though the state was
    // remembered once.
    CommonPermissionContent(
        title = title.value,
        contactList = contactList.value,
        type = type.value,
        modifier = modifier,
        onBack = currentOnBack.value,
        onToggleClick = onToggleClick,
    )
}

/**
 * Stateless layout. The nav bar is on top and the list takes all remaining height through
 * weight(1f).
 */
@Composable
private fun CommonPermissionContent(
    title: String,
    contactList: List<PermissionContact>,
    type: String,
    modifier: Modifier,
    onBack: () -> Unit,
    onToggleClick: (PermissionContact) -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        NavBar(
            title = title,
            onBackClick = onBack,
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_FFFFFF)),
            horizontalAlignment = Alignment.Start,
        ) {
            // The key joins userId and index, so keys stay unique even if two rows share a userId.
            // A row moving to another index gets a new key.
            itemsIndexed(
                items = contactList,
                key = { index, item -> "common_permission_${item.userId}_$index" },
            ) { index, item ->
                CommonPermissionMemberRow(
                    contact = item,
                    type = type,
                    showDivider = index < contactList.lastIndex,
                    onToggleClick = { onToggleClick(item) },
                )
            }
        }
    }
}

/**
 * Draws one member: avatar, name with role label, phone, and a switch image. A tap only reports
 * through onToggleClick; the list change happens in the caller.
 */
@Composable
internal fun CommonPermissionMemberRow(
    contact: PermissionContact,
    type: String,
    showDivider: Boolean,
    onToggleClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .padding(end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CommonPermissionAvatar(
                portrait = contact.portrait,
                modifier = Modifier.padding(start = 15.dp),
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 7.5.dp, end = 8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name is capped at 150 dp and cut to one line with an ellipsis, so long
                    // names cannot push the role label off the row.
                    Text(
                        text = contact.name,
                        modifier = Modifier.widthIn(max = 150.dp),
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(14f).sp,
                        lineHeight = displayService.getFontSize(14f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = tightTextStyle,
                    )
                    Text(
                        text = "(${contact.roleName()})",
                        modifier = Modifier.padding(start = 5.dp),
                        color = colorResource(R.color.color_606060),
                        fontSize = displayService.getFontSize(9f).sp,
                        lineHeight = displayService.getFontSize(9f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = tightTextStyle,
                    )
                }
                Text(
                    text = contact.phone,
                    modifier = Modifier.padding(top = 2.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(12f).sp,
                    lineHeight = displayService.getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = tightTextStyle,
                )
            }
            // Which image is shown depends on contact.checked(type), so the switch drawn matches
            // the permission for the current type.
            Image(
                painter = painterResource(
                    id = if (contact.checked(type)) R.drawable.toggle2 else R.drawable.toggle1,
                ),
                contentDescription = null,
                modifier = Modifier
                    .width(42.dp)
                    .height(25.dp)
                    .clickable(onClick = onToggleClick),
                contentScale = ContentScale.Fit,
            )
        }
        if (showDivider) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
        }
    }
}

/**
 * The background image is always drawn. The thumbnail is laid on top only when portrait is not
 * blank, so an empty portrait shows just the background.
 */
@Composable
private fun CommonPermissionAvatar(
    portrait: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(35.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        if (portrait.isNotBlank()) {
            ImageThumb(
                src = portrait,
                modifier = Modifier.size(32.dp),
                imageBorderRadius = 16.dp,
                objectFit = ContentScale.Crop,
            )
        }
    }
}

/**
 * Types not listed, including an empty type from missing route data, get the generic title.
 */
private fun String.permissionTitle(): String = when (this) {
    TYPE_MARKET_BOARD -> "设置发布市场公告权限"
    TYPE_SHOP_BOARD -> "设置发布店铺公告权限"
    TYPE_MEMBER_PROFIT -> "设置查看成员收支权限"
    TYPE_SHARE_PRIZE -> "设置新建抽奖活动权限"
    TYPE_ALARM -> "设置提醒权限"
    TYPE_BOOK_BOARD -> "设置发布账本公告权限"
    else -> "设置权限"
}

/**
 * Only these three types use the store data and id. Every other string, including unknown ones, is
 * treated as a book type.
 */
private fun String.isStorePermissionType(): Boolean =
    this == TYPE_MARKET_BOARD || this == TYPE_SHOP_BOARD || this == TYPE_SHARE_PRIZE

/**
 * The market board and shop board types share one endpoint and one field. Any type without a
 * branch returns null, which turns toggling off for that page.
 */
private fun toggleConfig(type: String): ToggleConfig? = when (type) {
    TYPE_MARKET_BOARD,
    TYPE_SHOP_BOARD,
    -> ToggleConfig(
        api = SHOP_BOARD_PERMISSION_API,
        field = PermissionField.ShopBoard,
        target = PermissionTarget.Store,
        openToast = "已开启权限",
        closeToast = "已关闭权限",
    )
    TYPE_SHARE_PRIZE -> ToggleConfig(
        api = SHARE_PRIZE_PERMISSION_API,
        field = PermissionField.SharePrize,
        target = PermissionTarget.Store,
        openToast = "已开启权限",
        closeToast = "已关闭权限",
    )
    TYPE_ALARM -> ToggleConfig(
        api = ALARM_PERMISSION_API,
        field = PermissionField.CarAlarm,
        target = PermissionTarget.Book,
        openToast = "已开启设置权限",
        closeToast = "已关闭设置权限",
    )
    TYPE_MEMBER_PROFIT -> ToggleConfig(
        api = MEMBER_PROFIT_PERMISSION_API,
        field = PermissionField.MemberProfit,
        target = PermissionTarget.Book,
        openToast = "已开启查看权限",
        closeToast = "已关闭查看权限",
    )
    TYPE_BOOK_BOARD -> ToggleConfig(
        api = BOOK_BOARD_PERMISSION_API,
        field = PermissionField.BookBoard,
        target = PermissionTarget.Book,
        openToast = "已开启权限",
        closeToast = "已关闭权限",
    )
    else -> null
}

/**
 * Request body key for the target id, chosen to match the endpoint's target in ToggleConfig.
 */
internal fun PermissionTarget.requestKey(): String = when (this) {
    PermissionTarget.Store -> "storeId"
    PermissionTarget.Book -> "bookId"
}

private fun PermissionTarget.errorMessage(): String = when (this) {
    PermissionTarget.Store -> "店铺信息异常"
    PermissionTarget.Book -> "账本参数异常"
}

/**
 * Order matters: the creator role wins over managerRole, and a role that matches none of the cases
 * is shown unchanged.
 */
private fun PermissionContact.roleName(): String = when {
    role == ROLE_ADMIN -> "创建人"
    managerRole -> "管理员"
    role == ROLE_STAFF -> "普通员工"
    else -> role
}

// Route parameters may be nested under "param".
private fun Map<String, Any?>.toRouteState(): CommonPermissionRouteState {
    // If "param" holds a map, a JSONObject or a JSON object string, only that map is read and
    // top-level keys are ignored. Example: {"param":"{\"bookId\":\"12\"}"} gives bookId 12.
    // storeId falls back to "currentShopId", and to 0 when both are missing.
    val source = mapValue("param") ?: this
    return CommonPermissionRouteState(
        type = source.string("type"),
        storeId = source.long("storeId", source.long("currentShopId")),
        bookId = source.long("bookId"),
    )
}

/**
 * Reads data.contacts. A missing or malformed level at either step gives an empty list, not an
 * exception.
 */
private fun Map<String, Any?>.pickContacts(): List<Map<String, Any?>> =
    mapValue("data")
        ?.listValue("contacts")
        .orEmpty()

/**
 * Rows with a non-positive userId are dropped. A blank name falls back to nickname. Only the book
 * permission flags are filled here.
 */
private fun List<BookServiceBookContact>.toBookPermissionContacts(): List<PermissionContact> =
    mapNotNull { contact ->
        if (contact.userId <= 0L) return@mapNotNull null
        PermissionContact(
            userId = contact.userId,
            name = contact.name.ifBlank { contact.nickname },
            phone = contact.phone,
            portrait = contact.portrait,
            role = contact.role,
            managerRole = contact.managerRole.toManagerFlag(),
            isBookBoard = contact.isBookBoard,
            isCarAlarm = contact.isCarAlarm,
            isMemberProfit = contact.isMemberProfit,
        )
    }

/**
 * Same filtering and name fallback as the book mapping, but it reads loose map values and fills
 * only the store flags isBoard and isSharePrize.
 */
private fun List<Map<String, Any?>>.toStorePermissionContacts(): List<PermissionContact> =
    mapNotNull { item ->
        val userId = item.long("userId")
        if (userId <= 0L) return@mapNotNull null
        PermissionContact(
            userId = userId,
            name = item.string("name").ifBlank { item.string("nickname") },
            phone = item.string("phone"),
            portrait = item.string("portrait"),
            role = item.string("role"),
            managerRole = item.bool("managerRole"),
            isBoard = item.bool("isBoard"),
            isSharePrize = item.bool("isSharePrize"),
        )
    }

// Any value other than an empty or explicit "off" marker counts as a manager.
private fun String.toManagerFlag(): Boolean {
    // Example: "  FALSE " trims and lowercases to "false", which gives false. Any other non-empty
    // text, such as "1", gives true.
    val value = trim().lowercase()
    return value.isNotEmpty() &&
        value != "0" &&
        value != "否" &&
        value != "关闭" &&
        value != "false"
}

/**
 * Builds a new list rather than changing the old one, so assigning it to the state triggers
 * recomposition. Every row with the matching userId is transformed.
 */
private inline fun List<PermissionContact>.updateContact(
    userId: Long,
    transform: (PermissionContact) -> PermissionContact,
): List<PermissionContact> = map { contact ->
    if (contact.userId == userId) transform(contact) else contact
}

/**
 * Converts null, JSONObject.NULL, a Map, a JSONObject or a JSON object string into a String-keyed
 * map. Nested values are converted as well, an unparsable string gives null, and other types give
 * null.
 */
private fun Any?.toMap(): Map<String, Any?>? = when (this) {
    null,
    JSONObject.NULL,
    -> null
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
    is JSONObject -> {
        // A linked map keeps the keys in the order the JSONObject iterator returns them.
        val result = linkedMapOf<String, Any?>()
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result[key] = opt(key).toJsonValue()
        }
        result
    }
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Converts each element in turn, so nested objects and arrays become maps and lists, and JSON null
 * becomes Kotlin null.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val length = length()
    val list = ArrayList<Any?>(length)
    for (index in 0 until length) list.add(opt(index).toJsonValue())
    return list
}

/**
 * Elements that cannot become a map, such as numbers or plain strings, are dropped silently rather
 * than causing a failure.
 */
private fun Any?.toListMap(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.toMap() }
    is JSONArray -> buildList {
        for (index in 0 until length()) {
            opt(index).toMap()?.let(::add)
        }
    }
    else -> emptyList()
}

/**
 * Returns null when the field is missing or not convertible, which lets callers chain with ?. and
 * fall back with ?:.
 */
private fun Map<String, Any?>.mapValue(field: String): Map<String, Any?>? = this[field].toMap()

private fun Map<String, Any?>.listValue(field: String): List<Map<String, Any?>> = this[field].toListMap()

/**
 * Numbers are truncated, so 3.9 gives 3. Unparsable strings give the default. Booleans always give
 * 1 or 0 and never the default.
 */
private fun Map<String, Any?>.int(field: String, default: Int = 0): Int = when (val source = this[field]) {
    is Number -> source.toInt()
    is String -> source.trim().toIntOrNull() ?: default
    is Boolean -> if (source) 1 else 0
    else -> default
}

/**
 * Same rules as int but returns Long. Example: " 42 " trims to 42, and "4.2" gives the default.
 */
private fun Map<String, Any?>.long(field: String, default: Long = 0L): Long = when (val source = this[field]) {
    is Number -> source.toLong()
    is String -> source.trim().toLongOrNull() ?: default
    is Boolean -> if (source) 1L else 0L
    else -> default
}

/**
 * Numbers and booleans are turned into text, so 138 becomes "138". Nested maps, lists and other
 * types give the default.
 */
private fun Map<String, Any?>.string(field: String, default: String = ""): String = when (val source = this[field]) {
    null,
    JSONObject.NULL,
    -> default
    is String -> source
    is Number,
    is Boolean,
    -> source.toString()
    else -> default
}

/**
 * Strings count as true only when they trimmed and lowercased match the set. Example: "TRUE" gives
 * true, and "yes" or "2" give false. A nonzero number gives true.
 */
private fun Map<String, Any?>.bool(field: String): Boolean = when (val source = this[field]) {
    null,
    JSONObject.NULL,
    -> false
    is Boolean -> source
    is Number -> source.toInt() != 0
    is String -> source.trim().lowercase() in setOf("1", "true", "是", "开启")
    else -> false
}

/**
 * A "code" value that is missing or unparsable falls back to "status". Example: {"status":200}
 * gives 200, and when neither field is present the result is 0.
 */
private fun Map<String, Any?>.code(): Int = int("code", int("status", 0))

/**
 * A missing or blank "msg" uses the caller's default text.
 */
private fun Map<String, Any?>.message(default: String = "操作失败"): String =
    string("msg").ifBlank { default }

// Converts org.json values into plain maps and lists.
private fun Any?.toJsonValue(): Any? = when (this) {
    is JSONObject -> toMap()
    is JSONArray -> toListValue()
    // JSONObject.NULL is its own sentinel object, so it is mapped to null here so that later code
    // only has to check for Kotlin null.
    JSONObject.NULL -> null
    else -> this
}
