/*
 * Shows one member of an account book and lets the viewer edit that member's alias, role, date
 * range and personnel record, or remove the member. Route params are parsed into three Compose
 * states: contact info, book info and doc info. A launch effect then loads the logged-in user,
 * book permissions, the member doc and the shop count. Taps call top-level helpers that either
 * navigate through onNavigate or post to the server and announce changes with "contacts.init"
 * events. Role and date-range results come back as sticky payloads read at launch and as live
 * events while the page is composed. The bottom half coerces loosely typed JSON values (maps,
 * JSONObject, JSON text) into plain Kotlin maps, lists and scalars.
 */
package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.services.getBookService
import kotlinx.coroutines.delay
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.ImageThumb
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import cn.valrorio.common.utils.StorageUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Holds the same text that cacheRecordCreateParams writes as a literal, so both refer to one
 * storage entry.
 */
private const val ROUTE_CACHE_KEY = "contact-record.create.params"
/**
 * Same text as CONTACT_INFO_RECORD_DOC_KEY, which is built from CONTACT_INFO_RECORD_KEY further
 * down; the next two keys pair up the same way.
 */
private const val DOC_CACHE_KEY = "contact-info.record.doc"
private const val DOC_USER_ID_KEY = "contact-info.record.userId"
private const val DOC_BOOK_ID_KEY = "contact-info.record.bookId"
/**
 * Route paths handed to onNavigate; the helpers below pass identical path literals, so a route
 * must be changed in both places.
 */
private const val DATE_RANGE_ROUTE = "pages/book/manage/contacts/date_range/date_range"
private const val ROLE_ROUTE = "pages/book/manage/contacts/role/role"
private const val RECORD_ROUTE = "pages/book/manage/contacts/record/record/record"
private const val RECORD_CREATE_ROUTE = "pages/book/manage/contacts/record/create/create"
private const val SHOPS_ROUTE = "pages/book/manage/contacts/shops/shops"
private const val USER_INFO_ROUTE = "pages/user/uinfo/uinfo/uinfo"
/**
 * Server paths for the member endpoints; loadDoc and refreshInShopsCount post to the same paths
 * written as literals.
 */
private const val MODIFY_ALIAS_API = "/accountBook/modify/contact/alias"
private const val MEMBER_DOC_GET_API = "/memberDoc/get"
private const val DELETE_CONTACT_API = "accountBook/delete/contact?"
private const val CONTACTS_IN_SHOP_API = "stores/get/contacts"
/**
 * Also subscribed as a literal in BookManageContactsInfoPageSubscribeEvents, so both names must
 * stay equal.
 */
private const val CONTACT_DATE_RANGE_EVENT = "contact-info.dateRange"

/**
 * Renders the member page. params may carry its fields directly or wrapped under "data". onBack is
 * called when no contact info can be parsed and one second after a successful delete. onNavigate
 * receives a route path and its parameter map. All page state lives in remembered states, which
 * are passed by reference into the top-level helpers, so they write results straight back into
 * what the UI reads.
 */
@Composable
fun BookManageContactsInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("BookManageContactsInfoPage") }
    displayService.isDarkMode().collectAsState()

    // Fixed red used for the role value, the limited-date value and the delete label; it does not
    // come from a colour resource.
    val themeColor = Color(0xFFC40000)
    val pageBgColor = colorResource(R.color.color_F0F0F0)
    val textWhiteColor = colorResource(R.color.color_FFFFFF)
    val textBlackColor = colorResource(R.color.color_000000)
    val textContentColor = colorResource(R.color.color_333333)
    val textGrayColor = colorResource(R.color.color_8B8B8B)
    val textNoDataColor = colorResource(R.color.color_A9A9A9)
    val borderBottomColor = colorResource(R.color.color_DCDCDC)

    // Filled from the route "type"; the value "未注册" switches the title and makes the alias, role
    // and date-range handlers refuse with a toast.
    val pageType = remember { mutableStateOf("") }
    val info = remember { mutableStateOf(ContactInfoData()) }
    val book = remember { mutableStateOf(ContactBookInfo()) }
    val doc = remember { mutableStateOf(ContactDocInfo()) }
    // Number of shops that list this member; 0 makes the profile card show the "not added" label
    // in normal weight.
    val inShops = remember { mutableIntStateOf(0) }
    // The logged-in user's id, nickname, phone and portrait, copied from userService by
    // loadCurrentUserBasic; the id also falls back to the user service when it is still 0.
    var currentUserId = remember { mutableLongStateOf(0L) }
    var currentUserNickname = remember { mutableStateOf("") }
    var currentUserPhone = remember { mutableStateOf("") }
    var currentUserPortrait = remember { mutableStateOf("") }
    // Set while an alias save or a delete request is running; both helpers return early while it
    // is true, and it disables the delete box.
    val submitting = remember { mutableStateOf(false) }
    // True when the shown member's roleName is "管理员". It is passed to onRole, onDateRange and
    // onDeleteClick in the parameter slot they name isExpired or targetIsAdmin.
    val isManager = info.read().roleName == "管理员"
    // True when the shown member is the book creator; this hides the role, date-range and delete
    // rows and makes the profile header open user info.
    val isRoleOwner = info.read().roleName == "账本创建人"
    // The doc row appears only for a registered member (userId > 0) when the viewer is "管理员" in
    // this book or the book grants getDoc.
    val isOwnerOfBook = info.read().userId > 0L && (book.read().bookRole == "管理员" || book.read().getDoc)
    // Same test with modifyDoc; onRecord uses it to choose between the create page and the
    // contact-the-creator prompt when no doc exists.
    val canModify = info.read().userId > 0L && (book.read().bookRole == "管理员" || book.read().modifyDoc)
    // An unregistered page type wins; the creator title appears only when the viewer is "管理员" and
    // the member is the creator. Otherwise the title is empty.
    val title =
        if (pageType.read() == "未注册") "此成员暂未注册登录"
        else if (book.read().bookRole == "管理员" && isRoleOwner) "账本创建人"
        else ""

    // Reruns the whole load when the params map changes. Parsing must come first because every
    // later step reads the contact and book ids it sets.
    LaunchedEffect(params) {
        if (!BookManageContactsInfoPageParseInitialParams(params, pageType, info, book, doc)) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
        // Fills the viewer states before any request, so later helpers can fall back to them
        // instead of querying the user service again.
        loadCurrentUserBasic(currentUserId, currentUserNickname, currentUserPhone, currentUserPortrait)
        // Runs before refreshOnShowData, so the resolved bookId is already in state when loadDoc
        // reads it.
        refreshBookData(logger, book)
        // The creator flag is recomputed from the freshly parsed info. The isRoleOwner captured by
        // this lambda still holds the value from the first composition, when info was empty.
        refreshOnShowData(
            currentUserId,
            currentUserNickname,
            currentUserPhone,
            currentUserPortrait,
            info.read().roleName == "账本创建人",
            info,
            logger,
            book,
            doc,
            inShops,
        )
        // Apply results left behind by the role and date-range pages
        applyRolePayload(info, EventUtil.consumeSticky("contact-info.role"))
        // Both appliers ignore a null payload and a payload aimed at another member, so reading
        // these events is harmless when nothing was left behind.
        applyDateRangePayload(info, EventUtil.consumeSticky(CONTACT_DATE_RANGE_EVENT))
    }

    // Keyed on Unit, so the three listeners are registered once per page lifetime and removed when
    // the page leaves composition.
    DisposableEffect(Unit) { BookManageContactsInfoPageSubscribeEvents(info) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the content column below the bar scrolls; weight(1f) gives it all remaining height.
        NavBar(title = title, onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBgColor)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ContactInfoProfileCard(
                info = info.read(),
                inShops = inShops.read(),
                isRoleOwner = isRoleOwner,
                primaryTextColor = textBlackColor,
                secondaryTextColor = textGrayColor,
                cardBg = textWhiteColor,
                onUinfo = { onUinfo(isRoleOwner, onNavigate) },
                onCall = { onCall(info) },
                onShop = { toShop(onNavigate, info) },
            )

            // The wording switches with the creator flag; the value falls back to a grey
            // placeholder colour when the member has no alias.
            val aliasTitle = if (isRoleOwner) "我在此账本的备注名" else "在账本里的备注名"
            val aliasValue = info.read().aliasText
            val aliasColor = if (info.read().hasAlias) textBlackColor else textNoDataColor
            // The first state handed to onAlias is pageType, which onAlias compares against "未注册".
            ContactInfoSettingRow(
                title = aliasTitle,
                value = aliasValue,
                valueColor = aliasColor,
                titleColor = textContentColor,
                dividerColor = borderBottomColor,
                cardBg = textWhiteColor,
                modifier = Modifier.padding(top = 8.dp),
                onClick = {
                    onAlias(
                        pageType,
                        info,
                        scope,
                        submitting,
                        currentUserId,
                        book,
                        logger,
                        currentUserNickname,
                    )
                },
            )
            // Role and date-range rows exist only for non-creator members, so onRole and
            // onDateRange never run for the creator from this page.
            if (!isRoleOwner) {
                ContactInfoSettingRow(
                    title = "修改身份",
                    value = info.read().roleName,
                    valueColor = themeColor,
                    titleColor = textContentColor,
                    dividerColor = borderBottomColor,
                    cardBg = textWhiteColor,
                    onClick = {
                        onRole(
                            isRoleOwner,
                            isManager,
                            currentUserId,
                            pageType,
                            book,
                            onNavigate,
                            info,
                        )
                    },
                )
                // Any stored date range shows the limited label in the theme colour; otherwise the
                // grey unlimited label appears.
                val dateRangeValue = if (info.read().hasDateRange) "限制查看" else "不限日期"
                val dateRangeColor = if (info.read().hasDateRange) themeColor else textNoDataColor
                ContactInfoSettingRow(
                    title = "设置查看账本范围",
                    value = dateRangeValue,
                    valueColor = dateRangeColor,
                    titleColor = textContentColor,
                    dividerColor = borderBottomColor,
                    cardBg = textWhiteColor,
                    onClick = {
                        onDateRange(
                            isRoleOwner,
                            onNavigate,
                            isManager,
                            pageType,
                            book,
                            info,
                        )
                    },
                )
            }

            if (isOwnerOfBook) {
                ContactInfoSettingRow(
                    title = "人事档案",
                    value = doc.read().getDisplayName(),
                    valueColor = textBlackColor,
                    titleColor = textContentColor,
                    dividerColor = borderBottomColor,
                    cardBg = textWhiteColor,
                    modifier = Modifier.padding(top = 8.dp),
                    onClick = {
                        onRecord(scope, book, info, onNavigate, canModify, logger, doc)
                    },
                )
            }
            // Hidden for the creator, which also makes onDeleteClick's early return for a
            // self-target unreachable from here.
            if (!isRoleOwner) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp)
                        .height(55.dp)
                        .background(textWhiteColor)
                        .clickable(
                            enabled = !submitting.readFlag(),
                            onClick = {
                                onDeleteClick(
                                    isRoleOwner,
                                    isManager,
                                    book,
                                    info,
                                    scope,
                                    submitting,
                                    currentUserId,
                                    onBack,
                                    logger,
                                )
                            }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "删除成员", color = themeColor, fontSize = displayService.getFontSize(15f).sp)
                }
            }
            // Leaves 100dp of empty space below the last row so it can scroll clear of the screen
            // bottom.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

private fun emptyAction() {}

private fun ignoreChange(key: String, value: Map<*, *>) {}

/**
 * Thin readers and writers over Compose states. Reading .value during composition registers the
 * read, so the page recomposes when a helper writes a new value.
 */
private fun MutableState<String>.read(): String = value

private fun MutableState<ContactInfoData>.read(): ContactInfoData = value

private fun MutableState<ContactBookInfo>.read(): ContactBookInfo = value

private fun MutableState<ContactDocInfo>.read(): ContactDocInfo = value

private fun MutableIntState.read(): Int = intValue

private fun MutableLongState.read(): Long = longValue

private fun MutableState<String>.readNickname(): String = value

private fun MutableState<String>.readPhone(): String = value

private fun MutableState<String>.readPortrait(): String = value

private fun MutableState<Boolean>.readFlag(): Boolean = value

private fun MutableLongState.setUserId(v: Long) { longValue = v }

private fun MutableState<String>.setNickname(v: String) { value = v }

private fun MutableState<String>.setPhone(v: String) { value = v }

private fun MutableState<String>.setPortrait(v: String) { value = v }

private fun MutableState<ContactBookInfo>.setBookInfo(v: ContactBookInfo) { value = v }

private fun MutableState<ContactInfoData>.setInfo(v: ContactInfoData) { value = v }

private fun MutableState<Boolean>.writeFlag(v: Boolean) {
    value = v
}

/**
 * Copies the logged-in user from userService into the four states in the order id, nickname,
 * phone, portrait; callers must pass the states in that positional order.
 */
private fun loadCurrentUserBasic(
    userId: MutableLongState,
    nickname: MutableState<String>,
    phone: MutableState<String>,
    portrait: MutableState<String>
) {
    val user = userService.user
    userId.setUserId(user.userId)
    nickname.setNickname(user.nickname)
    phone.setPhone(user.phone)
    portrait.setPortrait(user.portraitUrl)
}

/**
 * Resolves a book id from state or, when that is 0, from bookService. It returns with no request
 * when both are 0. It writes the id back first so loadDoc uses the same one. Two IO fetches
 * follow; each non-null result is merged into the state. An exception is only logged, so a merge
 * from the first fetch survives a failure in the second.
 */
private suspend fun refreshBookData(
    logger: Logger,
    bookInfo: MutableState<ContactBookInfo>
) {
    val resolvedBookId = bookInfo.read().bookId.takeIf { it > 0L } ?: bookService.bookId
    // Example: state bookId 0 and service bookId 0 give 0, so nothing is fetched and the state
    // keeps its old values.
    if (resolvedBookId <= 0L) return

    if (bookInfo.read().bookId <= 0L) {
        bookInfo.setBookInfo(bookInfo.read().copy(bookId = resolvedBookId))
    }

    try {
        withContext(Dispatchers.IO) {
            bookService.getBookById(resolvedBookId)
        }?.let { book ->
            bookInfo.setBookInfo(bookInfo.read().updateFromEntity(book))
        }

        // Runs after the entity merge, so whatever fields the permission entry sets are laid over
        // the state produced by the first fetch.
        withContext(Dispatchers.IO) {
            bookService.refreshPermissions(resolvedBookId)
        }?.let { bookEntry ->
            bookInfo.setBookInfo(bookInfo.read().updateFromEntity(bookEntry))
        }
    } catch (e: Exception) {
        logger.warn("[BookManageContactsInfoPage] refresh book data error", e.message.orEmpty())
    }
}

/**
 * Applies only when the shown member is the creator and at least one of the viewer's nickname,
 * phone and portrait is non-blank. Each field takes the viewer value unless it is blank. Example:
 * nickname "A", alias "" and realname "" make the display name "A". Alias "B" keeps the existing
 * name.
 */
private fun applyOwnerRuntimeInfo(
    isOwner: Boolean,
    nickname: MutableState<String>,
    phone: MutableState<String>,
    portrait: MutableState<String>,
    info: MutableState<ContactInfoData>
) {
    if (!isOwner) return
    if (nickname.readNickname().isBlank() && phone.readPhone().isBlank() && portrait.readPortrait().isBlank()) return

    // An alias or real name set in the book takes precedence over the nickname as display name
    val hasBookAlias = info.read().userAlias.isNotBlank() || info.read().realname.isNotBlank()
    info.setInfo(info.read().copy(
        nickname = nickname.readNickname().ifBlank { info.read().nickname },
        portrait = portrait.readPortrait().ifBlank { info.read().portrait },
        phone = phone.readPhone().ifBlank { info.read().phone },
        name = if (hasBookAlias) info.read().name else nickname.readNickname().ifBlank { info.read().name }
    ))
}

/**
 * Returns an empty ContactDocInfo when the member or book id is not positive, when the response
 * code is not 200, when "data" is absent, or when the request throws. With loading true a spinner
 * is shown and hidden on both the success and the error path.
 */
private suspend fun loadDoc(
    logger: Logger,
    bookInfo: MutableState<ContactBookInfo>,
    info: MutableState<ContactInfoData>,
    loading: Boolean
): ContactDocInfo {
    val effectiveBookId = bookInfo.read().bookId.takeIf { it > 0L } ?: bookService.bookId
    if (info.read().userId <= 0L || effectiveBookId <= 0L) return ContactDocInfo()

    if (loading) Uni.showLoading("加载中")
    return try {
        val result = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("/memberDoc/get", mapOf("userId" to info.read().userId, "bookId" to effectiveBookId))
        }
        if (loading) Uni.hideLoading()
        val data = result.mapValue("data")
        // responseCode reads "code" first and then "status", so either field carrying 200 counts
        // as success.
        if (result.responseCode() == 200 && data != null) data.toDocInfo() else ContactDocInfo()
    } catch (e: Exception) {
        if (loading) Uni.hideLoading()
        logger.error("[BookManageContactsInfoPage] load doc error", e.message.orEmpty())
        ContactDocInfo()
    }
}

// Counts the shops where the contact's user is listed. A shop's own contact list is checked
// first; otherwise the shop's contacts are fetched from the server.
private suspend fun refreshInShopsCount(
    logger: Logger,
    contactInfo: MutableState<ContactInfoData>,
    shopsCount: MutableIntState,
    runtimeUserId: MutableLongState
) {
    val targetUserId = contactInfo.value.userId
    if (targetUserId <= 0L) {
        shopsCount.intValue = 0
        return
    }

    // Prefers the stored viewer id and otherwise asks the user service. The result is written back
    // at the next step, so later calls skip the lookup.
    val userId = runtimeUserId.longValue.takeIf { it > 0L } ?: userService.getUser().userId
    if (userId <= 0L) {
        shopsCount.intValue = 0
        return
    }
    runtimeUserId.longValue = userId

    try {
        val count = withContext(Dispatchers.IO) {
            // The whole count runs on the IO dispatcher and sends at most one request per shop,
            // one after another. Example: with 3 shops where the first lists the member locally, 2
            // requests are made.
            shopService.getShopList().count { shop ->
                val local = shop.contacts.any { contact ->
                    contact.asMap()?.get("userId").asLong() == targetUserId
                }
                if (local) {
                    true
                } else {
                    // A failed request counts as "not listed".
                    val response = runCatching {
                        // If the response is not a Map the cast throws inside runCatching and
                        // yields null, which counts the shop as not listing the member.
                        httpManager.post(
                            "stores/get/contacts",
                            mapOf("userId" to userId, "storeId" to shop.storeId)
                        ) as Map<String, Any?>
                    }.getOrNull()
                    response != null && response.shopContacts().any { row ->
                        row["userId"].asLong() == targetUserId
                    }
                }
            }
        }
        shopsCount.intValue = count
    } catch (e: Exception) {
        logger.warn("[BookManageContactsInfoPage] refresh shops count error", e.message.orEmpty())
        // Any exception, including one from getShopList, resets the count to 0 rather than keeping
        // a stale number.
        shopsCount.intValue = 0
    }
}

/**
 * Reloads viewer basics and applies them to a creator member. An unregistered member gets an empty
 * doc and a zero shop count. Otherwise the doc is loaded without a spinner, and then shops are
 * counted. The states arrive positionally, so the second to fourth parameters hold the caller's
 * nickname, phone and portrait states whatever their names.
 */
private suspend fun refreshOnShowData(
    runtimeUserId: MutableLongState,
    ownerUserAvatar: MutableState<String>,
    ownerUserName: MutableState<String>,
    ownerUserAuthName: MutableState<String>,
    isOwnerUser: Boolean,
    contactInfo: MutableState<ContactInfoData>,
    logger: Logger,
    cardInfo: MutableState<ContactBookInfo>,
    docInfo: MutableState<ContactDocInfo>,
    shopsCount: MutableIntState
) {
    loadCurrentUserBasic(runtimeUserId, ownerUserAvatar, ownerUserName, ownerUserAuthName)
    applyOwnerRuntimeInfo(
        isOwnerUser,
        ownerUserAvatar,
        ownerUserName,
        ownerUserAuthName,
        contactInfo
    )
    // Clears doc and shop count instead of requesting them, because both endpoints need a positive
    // member id.
    if (contactInfo.value.userId <= 0L) {
        docInfo.value = ContactDocInfo()
        shopsCount.intValue = 0
        return
    }
    docInfo.value = loadDoc(
        logger,
        cardInfo,
        contactInfo,
        false
    )
    refreshInShopsCount(
        logger = logger,
        contactInfo = contactInfo,
        shopsCount = shopsCount,
        runtimeUserId = runtimeUserId
    )
}

// Ignores payloads that target a different member than the one shown.
private fun applyRolePayload(
    state: MutableState<ContactInfoData>,
    payload: Any?
) {
    val role = payload.asMap() ?: return
    val payloadUserId = role["userId"].asLong()
    val currentUserId = state.value.userId
    // Another member is rejected only when both ids are positive. Example: a payload without
    // userId (0) still applies to member 7, but a payload for member 8 does not.
    if (currentUserId > 0L && payloadUserId > 0L && payloadUserId != currentUserId) return
    val roleType = role["role"].asString()
    val roleName = role["roleName"].asString()
    // A payload needs a role type or a role name, so an empty selection leaves the current role
    // untouched.
    if (roleType.isNullOrBlank() && roleName.isNullOrBlank()) return
    state.value = state.value.withRole(role)
}

/**
 * Stricter than the role check: the payload must carry a positive userId equal to the shown
 * member's, or it is dropped.
 */
private fun applyDateRangePayload(
    state: MutableState<ContactInfoData>,
    payload: Any?
) {
    val range = payload.asMap() ?: return
    val userId = range["userId"].asLong()
    if (userId <= 0L || userId != state.value.userId) return
    state.value = state.value.withDateRange(range)
}

/**
 * Confirm modal that dials the book owner's phone from bookState. A blank phone shows a toast
 * instead, and any Throwable from dialling is caught and turned into a failure toast.
 */
private fun contactOwner(
    bookState: MutableState<ContactBookInfo>,
    content: String
) {
    Uni.showModal(
        content = content,
        cancelText = "取消",
        confirmText = "联系创建人",
        success = { result: UniShowModalResult ->
            if (!result.confirm) return@showModal

            val phone = bookState.value.ownerPhone.trim()
            if (phone.isBlank()) {
                Uni.showFailToast("未获取到账本创建人电话")
                return@showModal
            }

            try {
                Uni.makePhoneCall(phone)
            } catch (_: Throwable) {
                Uni.showFailToast("拨打失败")
            }
        }
    )
}

/**
 * Dials the shown member's trimmed phone; a blank phone or a dialling error only produces a toast.
 */
private fun onCall(state: MutableState<ContactInfoData>) {
    val phone = state.value.phone.trim()
    if (phone.isBlank()) {
        Uni.showFailToast("暂无手机号")
        return
    }

    try {
        Uni.makePhoneCall(phone)
    } catch (_: Throwable) {
        Uni.showFailToast("拨打失败")
    }
}

/**
 * The page passes isRoleOwner as the flag, so user info opens with onlyInfo only for the creator's
 * card and does nothing otherwise.
 */
private fun onUinfo(isAdmin: Boolean, toPage: (String, Map<String, Any?>) -> Unit) {
    if (isAdmin) toPage("pages/user/uinfo/uinfo/uinfo", mapOf("onlyInfo" to true))
}

/**
 * Announces the new alias through fireSticky, the same channel the page itself reads with
 * consumeSticky. The member id is sent as both targetId and userId, and the alias as both alias
 * and userAlias. A millisecond timestamp goes under updatedAt.
 */
private fun fireAliasRefresh(
    bookState: MutableState<ContactBookInfo>,
    contactState: MutableState<ContactInfoData>,
    alias: String
) {
    val contact = contactState.value
    val now = System.currentTimeMillis()
    EventUtil.fireSticky(
        "contacts.init",
        mapOf(
            "refresh" to true,
            "bookId" to bookState.value.bookId,
            "targetId" to contact.userId,
            "userId" to contact.userId,
            "alias" to alias,
            "userAlias" to alias,
            "updatedAt" to now
        )
    )
}

/**
 * Posts an alias change in the given scope. The submitting flag is set before launch, so a second
 * confirm that arrives before the coroutine runs is rejected. On code 200 the local contact state
 * is updated, a refresh event is fired and a success toast is shown. Otherwise the server message
 * or a fallback is shown. The finally block always clears the flag.
 */
private fun saveAlias(
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    selectedUserIdState: MutableLongState,
    bookState: MutableState<ContactBookInfo>,
    contactState: MutableState<ContactInfoData>,
    logger: Logger,
    nicknameState: MutableState<String>,
    alias: String
) {
    if (submittingState.value) return

    // Falls back to the logged-in user when no user id has been selected yet.
    val userId = selectedUserIdState.value.takeIf { it > 0L } ?: getUserService().user.userId
    // A positive contact userId is required, so aliases cannot be saved for unregistered members.
    if (userId <= 0L || bookState.value.bookId <= 0L || contactState.value.userId <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }

    submittingState.value = true
    Uni.showLoading("请稍后")
    scope.launch {
        try {
            val trimmedAlias = alias.trim()
            val responseMap = withContext(Dispatchers.IO) {
                saveAliasResponse(userId, trimmedAlias, bookState, contactState)
            }
            // The spinner is hidden before the code is checked, so both result branches start with
            // it gone.
            Uni.hideLoading()

            if (responseMap.responseCode() == 200) {
                // nicknameState here is whatever state the caller passed last; the page passes the
                // viewer's nickname state.
                contactState.value = contactState.value.withAlias(
                    alias = trimmedAlias,
                    fallbackName = nicknameState.value
                )
                fireAliasRefresh(bookState, contactState, trimmedAlias)
                Uni.showSuccessToast("修改成功")
            } else {
                Uni.showFailToast(responseMap.responseMessage("修改失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[BookManageContactsInfoPage] modify alias error", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            submittingState.value = false
        }
    }
}

/**
 * The first state is compared with "未注册", and the page passes pageType in that slot. The modal is
 * pre-filled with the current userAlias and is editable. Blank input shows a toast and saves
 * nothing, so an alias cannot be cleared from here.
 */
private fun onAlias(
    nicknameState: MutableState<String>,
    contactState: MutableState<ContactInfoData>,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    selectedUserIdState: MutableLongState,
    bookState: MutableState<ContactBookInfo>,
    logger: Logger,
    nicknameState2: MutableState<String>
) {
    if (nicknameState.value == "未注册") {
        Uni.showFailToast("此成员暂未注册登录")
        return
    }

    Uni.showModal(
        title = "修改备注名",
        content = contactState.value.userAlias,
        cancelText = "取消",
        confirmText = "确定",
        editable = true,
        placeholderText = "请输入",
        success = { result: UniShowModalResult ->
            if (!result.confirm) return@showModal

            val alias = result.content.trim()
            if (alias.isBlank()) {
                Uni.showToast("请输入修改备注名")
                return@showModal
            }

            saveAlias(
                scope = scope,
                submittingState = submittingState,
                selectedUserIdState = selectedUserIdState,
                bookState = bookState,
                contactState = contactState,
                logger = logger,
                nicknameState = nicknameState2,
                alias = alias
            )
        }
    )
}

/**
 * isOverview is true only when bookType equals "总览账本"; the contact goes along as the map built by
 * toRoleRouteMap.
 */
private fun toRolePage(
    toPage: (String, Map<String, Any?>) -> Unit,
    contactState: MutableState<ContactInfoData>,
    bookState: MutableState<ContactBookInfo>
) {
    toPage(
        "pages/book/manage/contacts/role/role",
        mapOf(
            "info" to contactState.value.toRoleRouteMap(),
            "type" to "设置",
            "isOverview" to (bookState.value.bookType == "总览账本")
        )
    )
}

/**
 * The page passes isRoleOwner as isAdmin, isManager as isExpired and pageType as nicknameState.
 * The viewer id is resolved and stored first. A viewer who is "管理员" goes to the role page unless
 * the member is the creator. Any other viewer goes there only for a non-manager member. For a
 * manager member they get a contact-the-creator prompt, worded for self when the member is the
 * viewer.
 */
private fun onRole(
    isAdmin: Boolean,
    isExpired: Boolean,
    selectedUserIdState: MutableLongState,
    nicknameState: MutableState<String>,
    bookState: MutableState<ContactBookInfo>,
    toPage: (String, Map<String, Any?>) -> Unit,
    contactState: MutableState<ContactInfoData>
) {
    val userId = selectedUserIdState.value.takeIf { it > 0L } ?: getUserService().user.userId
    // Stored before the unregistered check, so even a refused tap caches the resolved viewer id.
    selectedUserIdState.value = userId

    if (nicknameState.value == "未注册") {
        Uni.showFailToast("此成员暂未注册登录")
        return
    }

    if (bookState.value.bookRole == "管理员") {
        if (!isAdmin) toRolePage(toPage, contactState, bookState)
        return
    }

    if (!isExpired) {
        toRolePage(toPage, contactState, bookState)
        return
    }

    // Example: viewer id 5 opening their own manager entry (userId 5) gets the self wording; for
    // userId 6 it gets the manager wording.
    if (contactState.value.userId == userId) {
        contactOwner(bookState, "您不能修改自己身份，如有需要请联系账本创建人修改")
        return
    }

    contactOwner(bookState, "您不能修改管理员身份，如有需要请联系账本创建人修改")
}

/**
 * Same gate as onRole without the self branch: a "管理员" viewer opens the page unless the member is
 * the creator, and other viewers are blocked for manager members.
 */
private fun onDateRange(
    isAdmin: Boolean,
    toPage: (String, Map<String, Any?>) -> Unit,
    isExpired: Boolean,
    nicknameState: MutableState<String>,
    bookState: MutableState<ContactBookInfo>,
    contactState: MutableState<ContactInfoData>
) {
    if (nicknameState.value == "未注册") {
        Uni.showFailToast("此成员暂未注册登录")
        return
    }

    // Built once and reused by both navigation branches; it carries ids plus the contact map from
    // toRouteMap.
    val param = mapOf(
        "bookId" to bookState.value.bookId,
        "userId" to contactState.value.userId,
        "info" to contactState.value.toRouteMap(),
        "type" to "设置"
    )

    if (bookState.value.bookRole == "管理员") {
        if (!isAdmin) toPage("pages/book/manage/contacts/date_range/date_range", param)
        return
    }

    if (!isExpired) {
        toPage("pages/book/manage/contacts/date_range/date_range", param)
        return
    }

    contactOwner(bookState, "您不能设置管理员查看账本范围，如有需要请联系账本创建人设置")
}

/**
 * Validates the book and member ids, clears the cached record, then fetches the doc in scope. When
 * the response has a doc, it is stored in docState, the raw data is cached and the record page
 * opens. Without a doc, a viewer lacking modify permission gets a contact-the-creator prompt. A
 * permitted viewer has the create parameters cached and goes to the create page. Failures hide the
 * spinner, log and toast.
 */
private fun onRecord(
    scope: CoroutineScope,
    bookState: MutableState<ContactBookInfo>,
    infoState: MutableState<ContactInfoData>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    modifyDoc: Boolean,
    logger: Logger,
    docState: MutableState<ContactDocInfo>
) {
    // Falls back to the book service when the state has no book id; only the member id has no
    // fallback.
    val targetBookId = bookState.value.bookId.takeIf { it > 0L } ?: getBookService().bookId
    val userId = infoState.value.userId
    if (targetBookId <= 0L) {
        Uni.showFailToast("\u8d26\u672c\u4fe1\u606f\u5f02\u5e38\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5")
        return
    }
    if (userId <= 0L) {
        Uni.showFailToast("\u6210\u5458\u4fe1\u606f\u5f02\u5e38\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5")
        return
    }
    // 查档前先清除上一次 record 页缓存
    clearRecordDocCache()
    scope.launch {
        // Shown inside the coroutine and hidden on the success path and in the catch block.
        Uni.showLoading("\u52a0\u8f7d\u4e2d")
        try {
            val response = withContext(Dispatchers.IO) {
                memberDocResponse(userId, targetBookId)
            }
            Uni.hideLoading()
            val data = response.mapValue("data")
            val code = response.responseCode()
            // A 200 code alone is not enough; hasRecordDocPayload must find an id or at least one
            // filled field.
            if (code == 200 && data != null && data.hasRecordDocPayload()) {
                // 查到人事档案：缓存数据，再进入档案页面
                val docInfo = data.toDocInfo()
                docState.value = docInfo
                val infoMap = infoState.value.toRecordInfoMap()
                val docMap = docInfo.toRouteMap()
                // JSON text serialization returns "" on failure, so the ifBlank calls below then
                // pass the map form instead.
                val briefDocText = docInfo.toBriefRouteMap().toJsonText()
                val infoTextRaw = infoMap.toJsonText()
                val docTextRaw = docMap.toJsonText()
                // 缓存 records 原始数据
                cacheRecordDoc(userId, targetBookId, data)
                onNavigate(
                    "pages/book/manage/contacts/record/record/record",
                    mutableMapOf<String, Any?>().apply {
                        put("bookId", targetBookId)
                        put("targetId", userId)
                        put("targetPhone", infoState.value.phone)
                        put("info", infoTextRaw.ifBlank { infoMap })
                        put("doc", briefDocText.ifBlank { docInfo.toBriefRouteMap() })
                        put("modifyDoc", modifyDoc)
                        // The text copies are added only when serialization succeeded, so the
                        // target page sees either both forms or only the map.
                        if (infoTextRaw.isNotBlank()) {
                            put("infoText", infoTextRaw)
                        }
                        if (docTextRaw.isNotBlank()) {
                            put("docText", docTextRaw)
                        }
                    }
                )
            } else {
                // Returns before the second clear; the cache was already emptied when the tap
                // started.
                if (!modifyDoc) {
                    contactOwner(bookState, "\u60a8\u6682\u65e0\u6743\u9650\u4fee\u6539\u4eba\u4e8b\u6863\u6848\uff0c\u5982\u6709\u9700\u8981\u8bf7\u8054\u7cfb\u8d26\u672c\u521b\u5efa\u4eba")
                    return@launch
                }
                // 未查到人事档案：清除缓存，进入创建档案页面
                clearRecordDocCache()
                val userInfo = infoState.value.toRecordInfoMap()
                val params = mapOf(
                    "bookId" to targetBookId,
                    "targetId" to userId,
                    "targetPhone" to infoState.value.phone,
                    "info" to userInfo,
                    "infoText" to userInfo.toJsonText()
                )
                // The same params are both cached and passed, so the create page can read them
                // from either place.
                cacheRecordCreateParams(params)
                onNavigate(
                    "pages/book/manage/contacts/record/create/create",
                    params
                )
            }
        } catch (error: Exception) {
            Uni.hideLoading()
            logger.error("[BookManageContactsInfoPage] record error", error.message ?: "")
            Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }
}

/**
 * Deletes the member, identified by userId or, for an unregistered member, by a non-blank phone.
 * Example: userId 0 with a non-blank phone passes validation, but userId 0 with a blank phone
 * shows a parameter toast. On success it fires "contacts.init" with the deleted id and phone,
 * waits 1000 ms after the success toast, and then calls onBack.
 */
private fun confirmDelete(
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    runtimeUserIdState: MutableLongState,
    infoState: MutableState<ContactInfoData>,
    bookState: MutableState<ContactBookInfo>,
    onBack: () -> Unit,
    logger: Logger
) {
    if (submittingState.value) return
    val runtimeUserId = runtimeUserIdState.longValue.takeIf { it > 0L } ?: getUserService().user.userId
    val targetUserId = infoState.value.userId
    val targetPhone = infoState.value.phone.trim()
    // The viewer id and the book id must both be positive regardless of how the member is
    // identified.
    if (runtimeUserId <= 0L || bookState.value.bookId <= 0L || (targetUserId <= 0L && targetPhone.isBlank())) {
        Uni.showFailToast("\u53c2\u6570\u9519\u8bef")
        return
    }
    submittingState.value = true
    Uni.showLoading("\u6b63\u5728\u5220\u9664")
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                confirmDeleteResponse(runtimeUserId, targetUserId, targetPhone, bookState)
            }
            Uni.hideLoading()
            // A non-200 code shows the server message and returns, and finally still clears the
            // submitting flag.
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMessage("\u5220\u9664\u5931\u8d25"))
                return@launch
            }
            EventUtil.fireSticky(
                "contacts.init",
                mapOf(
                    "refresh" to true,
                    "bookId" to bookState.value.bookId,
                    "deletedUserId" to targetUserId,
                    "deletedPhone" to targetPhone
                )
            )
            Uni.showSuccessToast("\u5220\u9664\u6210\u529f")
            // The success toast stays up for one second before the page is left.
            delay(1000)
            onBack()
        } catch (error: Exception) {
            Uni.hideLoading()
            logger.error("[BookManageContactsInfoPage] delete contact error", error.message ?: "")
            Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        } finally {
            submittingState.value = false
        }
    }
}

/**
 * The page passes isRoleOwner as isSelf and isManager as targetIsAdmin. A viewer who is "管理员" may
 * delete anyone but the creator. Any other viewer is sent to contact the creator when the member
 * is a manager. Otherwise a confirm modal names the member by displayName and calls confirmDelete
 * on confirm.
 */
private fun onDeleteClick(
    isSelf: Boolean,
    targetIsAdmin: Boolean,
    bookState: MutableState<ContactBookInfo>,
    infoState: MutableState<ContactInfoData>,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    runtimeUserIdState: MutableLongState,
    onBack: () -> Unit,
    logger: Logger
) {
    if (bookState.value.bookRole == "\u7ba1\u7406\u5458") {
        if (isSelf) return
    } else if (targetIsAdmin) {
        contactOwner(bookState, "\u60a8\u4e0d\u80fd\u5220\u9664\u5176\u4ed6\u7ba1\u7406\u5458\uff0c\u5982\u6709\u9700\u8981\u8bf7\u8054\u7cfb\u8d26\u672c\u521b\u5efa\u4eba\u5220\u9664\u3002")
        return
    }
    Uni.showModal(
        content = "\u786e\u5b9a\u5220\u9664\u201c${infoState.value.displayName}\u201d\u5417\uff1f\n"
            + "\u6ce8\uff1a\u5220\u9664\u540e\u6b64\u6210\u5458\u5c06\u88ab\u7cfb\u7edf\u5f3a\u5236\u79fb\u51fa\u6b64\u8d26\u672c\u3002",
        cancelText = "\u53d6\u6d88",
        confirmText = "\u786e\u5b9a",
        success = { result: UniShowModalResult ->
            if (result.confirm) {
                confirmDelete(scope, submittingState, runtimeUserIdState, infoState, bookState, onBack, logger)
            }
        }
    )
}

/**
 * An unregistered member (userId not positive) gets a toast instead of the shops page; otherwise
 * the page receives the contact map from toRouteMap.
 */
private fun toShop(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    infoState: MutableState<ContactInfoData>
) {
    if (infoState.value.userId <= 0L) {
        Uni.showFailToast("\u6b64\u6210\u5458\u6682\u672a\u6ce8\u518c\u767b\u5f55")
        return
    }
    onNavigate(
        "pages/book/manage/contacts/shops/shops",
        mapOf("info" to infoState.value.toRouteMap())
    )
}

/** Reads the route parameters into page state; returns false when no contact info was passed. */
private fun BookManageContactsInfoPageParseInitialParams(
    params: Map<String, Any?>,
    type: MutableState<String>,
    info: MutableState<ContactInfoData>,
    bookInfo: MutableState<ContactBookInfo>,
    docInfo: MutableState<ContactDocInfo>
): Boolean {
    // All fields are read from the unwrapped "data" map when one exists, otherwise from params
    // itself.
    val source = params.routeSource()
    // A missing "type" keeps the current value instead of clearing it.
    type.value = source["type"].asString(type.value)
    val parsedInfo = source["info"].asMap()?.toContactInfoData()
    val parsedBook = source["book"].asMap()?.toContactBookInfo()
    val parsedDoc = source["doc"].asMap()?.toDocInfo()
    // Only contact info is required; book and doc maps that are absent or cannot be parsed are
    // skipped without failing.
    if (parsedInfo == null) {
        return false
    }
    info.value = parsedInfo
    if (parsedBook != null) {
        bookInfo.value = parsedBook
    }
    if (parsedDoc != null) {
        docInfo.value = parsedDoc
    }
    // A separate bookId only fills in a book that has none yet
    val bookId = source["bookId"].asLong()
    // Example: book map with id 5 and bookId 9 keeps 5; no book map and bookId 9 gives a book with
    // id 9.
    if (bookId > 0L && bookInfo.value.bookId <= 0L) {
        bookInfo.value = bookInfo.value.copy(bookId = bookId)
    }
    return true
}

/** Subscribes to the events that update the contact info and unsubscribes on dispose. */
private fun DisposableEffectScope.BookManageContactsInfoPageSubscribeEvents(
    info: MutableState<ContactInfoData>
): DisposableEffectResult {
    // Each on call returns a handle that onDispose later passes to off; payloads go through the
    // same appliers used for sticky results.
    val offRole = EventUtil.on("contact-info.role") { payload ->
        applyRolePayload(info, payload)
    }
    val offDateRange = EventUtil.on("contact-info.dateRange") { payload ->
        applyDateRangePayload(info, payload)
    }
    // "contacts.init" payloads go through the date-range applier, so only those carrying the shown
    // member's positive userId change state, including alias refreshes from fireAliasRefresh.
    val offContactsInit = EventUtil.on("contacts.init") { payload ->
        applyDateRangePayload(info, payload)
    }

    return onDispose {
        EventUtil.off(offRole)
        EventUtil.off(offDateRange)
        EventUtil.off(offContactsInit)
    }
}

// Profile card of a contact: avatar, account and nickname lines, and the row showing
// in how many shops the contact is a member.
@Composable
private fun ContactInfoProfileCard(
    info: ContactInfoData,
    inShops: Int,
    isRoleOwner: Boolean,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    cardBg: Color,
    onUinfo: () -> Unit,
    onCall: () -> Unit,
    onShop: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(cardBg),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header tap opens user info only for the creator; the clickable is disabled for
        // everyone else.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = isRoleOwner, onClick = remember(onUinfo) { { onUinfo() } })
                .padding(top = 15.dp, bottom = 2.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ContactInfoAvatar(info.portrait, Modifier.size(90.dp))
                ContactInfoTextLine(
                    "TA的账号",
                    info.phone,
                    primaryTextColor,
                    secondaryTextColor,
                    Modifier.padding(start = 55.dp, top = 15.dp, end = 20.dp)
                ) {
                    // The call icon is omitted entirely when the member has no phone.
                    CallPhoneIcon(hideIcon = info.phone.isBlank(), onClick = onCall)
                }
                ContactInfoTextLine(
                    "TA的昵称",
                    info.nickname,
                    primaryTextColor,
                    secondaryTextColor,
                    Modifier
                        .padding(start = 55.dp, top = 5.dp, end = 20.dp)
                        .clickable(enabled = isRoleOwner, onClick = remember(onUinfo) { { onUinfo() } })
                )
            }
            // The trailing arrow hints at the tappable header, so it is drawn only for the
            // creator.
            if (isRoleOwner) {
                Icon(
                    "\ueac3",
                    14f,
                    secondaryTextColor,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 88.dp, end = 20.dp)
                )
            }
        }
        // The shop row is always tappable; toShop decides whether to navigate or to toast for
        // unregistered members.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .padding(start = 55.dp, end = 20.dp, bottom = 10.dp)
                .clickable(onClick = remember(onShop) { { onShop() } }),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "把TA添加到店铺成员里",
                modifier = Modifier.weight(1f),
                color = secondaryTextColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier.padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Example: inShops 3 shows "已在3个店铺里" in bold primary colour; 0 shows "未添加" in the
                // grey secondary colour.
                Text(
                    if (inShops == 0) "未添加" else "已在" + inShops + "个店铺里",
                    color = if (inShops == 0) secondaryTextColor else primaryTextColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = if (inShops == 0) FontWeight.Normal else FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(
                    "\ueac3",
                    14f,
                    secondaryTextColor,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
        }
    }
}

@Composable
private fun CallPhoneIcon(
    hideIcon: Boolean,
    onClick: () -> Unit
) {
    // When hidden nothing is composed, so the click handler cannot fire.
    if (!hideIcon) {
        Image(
            painter = painterResource(R.drawable.call_phone),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 10.dp)
                .width(60.dp)
                .height(18.dp)
                .clickable(onClick = onClick)
        )
    }
}

/**
 * Label then bold value, both on one line with ellipsis; an optional trailing slot, such as the
 * call icon, is placed after the value.
 */
@Composable
private fun ContactInfoTextLine(
    label: String,
    value: String,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = secondaryTextColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = value,
            color = primaryTextColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        trailing?.invoke()
    }
}

@Composable
private fun ContactInfoAvatar(
    url: String,
    modifier: Modifier = Modifier
) {
    // The 86dp picture sits inside a 90dp circle, leaving a 2dp ring of the background image and
    // border on each side.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
        // A blank url falls back to the bundled default portrait instead of asking ImageThumb to
        // load nothing.
        if (url.isBlank()) {
            Image(
                painter = painterResource(R.drawable.default_portrait),
                contentDescription = null,
                modifier = Modifier
                    .size(86.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            ImageThumb(
                src = url,
                modifier = Modifier
                    .size(86.dp)
                    .clip(CircleShape),
                imageWidth = 86.dp,
                imageHeight = 86.dp,
                imageBorderRadius = 43.dp,
                objectFit = ContentScale.Crop
            )
        }
    }
}

/**
 * Composes to the same storage keys that cacheRecordDoc writes as literals and clearRecordDocCache
 * resets.
 */
private const val CONTACT_INFO_RECORD_KEY = "contact-info.record"

private const val CONTACT_INFO_RECORD_DOC_KEY = "$CONTACT_INFO_RECORD_KEY.doc"

private const val CONTACT_INFO_RECORD_USER_ID_KEY = "$CONTACT_INFO_RECORD_KEY.userId"

private const val CONTACT_INFO_RECORD_BOOK_ID_KEY = "$CONTACT_INFO_RECORD_KEY.bookId"

/**
 * One 55dp settings row: the whole row is tappable, the title takes the remaining width, and the
 * value is bold and followed by an arrow icon. A thin divider is drawn along its bottom edge.
 */
@Composable
private fun ContactInfoSettingRow(
    title: String,
    value: String,
    valueColor: Color,
    titleColor: Color,
    dividerColor: Color,
    cardBg: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg)
            .borderBottom(dividerColor)
            .clickable { onClick() }
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            modifier = Modifier.weight(1f),
            color = titleColor,
            fontSize = displayService.getFontSize(15f).sp,
            text = title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier.padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                color = valueColor,
                fontSize = displayService.getFontSize(15f).sp,
                text = value,
                modifier = Modifier,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

/**
 * Draws a 0.5dp line behind the content, centred on the bottom edge from x = 0 to the full width.
 */
private fun Modifier.borderBottom(color: Color): Modifier {
    return this.drawBehind {
        drawLine(
            color = color,
            start = Offset(0f, size.height),
            end = Offset(size.width, size.height),
            strokeWidth = 0.5.dp.toPx()
        )
    }
}

// Unwraps the nested "data" payload when present.
private fun Map<String, Any?>.routeSource(): Map<String, Any?> {
    // A "data" value given as a map, JSONObject or JSON object text is unwrapped; anything else
    // leaves the original map in use.
    return this["data"].asMap() ?: this
}

/**
 * Builds contact info, preferring short alias keys when present (for example "uid" over "userId").
 * The display name falls back from name to userAlias, then realname, then nickname. The source map
 * is kept as raw.
 */
private fun Map<String, Any?>.toContactInfoData(): ContactInfoData {
    val alias = text("userAlias")
    val realname = text("realname", "rl")
    val nickname = text("nickname", "nk")
    // Example: no name, userAlias "" and realname "R" give name "R"; with realname "" too, the
    // nickname is used.
    val routeName = text("name", "na").ifBlank {
        alias.ifBlank { realname.ifBlank { nickname } }
    }
    return ContactInfoData(
        userId = value("userId", "uid").asLong(),
        phone = text("phone", "ph"),
        name = routeName,
        role = text("role"),
        roleId = value("roleId").asLong(),
        roleName = text("roleName", "rN"),
        portrait = text("portrait", "pt").normalizePortrait(),
        nickname = nickname,
        realname = realname,
        userAlias = alias,
        startDate = text("startDate"),
        endDate = text("endDate"),
        soldStartDate = text("soldStartDate"),
        soldEndDate = text("soldEndDate"),
        dailyStartDate = text("dailyStartDate"),
        dailyEndDate = text("dailyEndDate"),
        raw = this,
    )
}

/**
 * Permission flags fall back in a chain: "getDoc" itself, then jsonData.getDoc, then "isGetDoc",
 * then false. Example: getDoc absent and jsonData {"getDoc":"1"} gives true. jsonData may also
 * arrive as JSON text, which asMap parses.
 */
private fun Map<String, Any?>.toContactBookInfo(): ContactBookInfo {
    val owner = value("owner").asMap() ?: emptyMap()
    val jsonData = value("jsonData").asMap() ?: emptyMap()
    return ContactBookInfo(
        bookId = value("bookId", "id").asLong(),
        bookRole = text("bookRole"),
        getDoc = value("getDoc").asBoolean(jsonData["getDoc"].asBoolean(value("isGetDoc").asBoolean())),
        modifyDoc = value("modifyDoc").asBoolean(
            jsonData["modifyDoc"].asBoolean(value("isModifyDoc").asBoolean())
        ),
        bookType = text("bookType"),
        managerRole = value("managerRole").asBoolean(),
        ownerPhone = owner["phone"].asString(),
        raw = this,
    )
}

/**
 * The id comes from "docId" when that key exists, otherwise from "id"; realname falls back to
 * "name".
 */
private fun Map<String, Any?>.toDocInfo(): ContactDocInfo {
    return ContactDocInfo(
        id = value("id", "docId").asLong(),
        realname = text("realname").ifBlank { text("name") },
        raw = this,
    )
}

/**
 * A positive id counts as a doc at once, and so does any non-blank scalar field. Only when every
 * scalar is blank do the list fields decide. Example: {} gives false; {"imgs":"[\"a\"]"} gives
 * true, because asListValue parses the text into one element.
 */
private fun Map<String, Any?>.hasRecordDocPayload(): Boolean {
    if (value("id", "docId").asLong() > 0L) return true
    if (
        text("realname").isBlank() &&
        text("name").isBlank() &&
        text("avatar").isBlank() &&
        text("phone").isBlank() &&
        text("idcard").isBlank() &&
        text("department").isBlank() &&
        text("address").isBlank() &&
        text("birthday").isBlank()
    ) {
        val listFields = listOf(
            "idcardImgs", "idCardImgs",
            "drivingLicenceImgs", "drivingLicenseImgs",
            "acImgs",
            "contractFile", "contractFiles",
            "resumeFile", "resumeFiles",
            "offFile", "offFiles",
            "imgs", "files"
        )
        return listFields.any { this[it].asListValue().isNotEmpty() }
    }
    return true
}

/**
 * Resets the entries to an empty string and zeros rather than removing them; any storage error is
 * swallowed.
 */
private fun clearRecordDocCache() {
    runCatching {
        StorageUtil.getInstance().apply {
            put(CONTACT_INFO_RECORD_DOC_KEY, "")
            put(CONTACT_INFO_RECORD_USER_ID_KEY, 0L)
            put(CONTACT_INFO_RECORD_BOOK_ID_KEY, 0L)
        }
    }
}

// Helpers for the contact info page: caching records and converting JSON-like values.

private fun cacheRecordDoc(userId: Long, bookId: Long, docRaw: Map<String, Any?>) {
    // Skips caching when either id is not positive or the doc map is empty; the doc is stored as
    // JSON text under the record doc key.
    if (userId <= 0L || bookId <= 0L || docRaw.isEmpty()) return
    runCatching {
        val util = StorageUtil.getInstance()
        util.put("contact-info.record.doc", docRaw.toJsonText())
        util.put("contact-info.record.userId", userId)
        util.put("contact-info.record.bookId", bookId)
    }
}

private fun cacheRecordCreateParams(params: Map<String, Any?>) {
    if (params.isEmpty()) return
    runCatching {
        StorageUtil.getInstance().put("contact-record.create.params", params.toJsonText())
    }
}

/**
 * Uses the org.json map constructor; any failure yields "", which callers treat as no text.
 */
private fun Map<String, Any?>.toJsonText(): String {
    return runCatching { JSONObject(this).toString() }.getOrDefault("")
}

/**
 * The contacts list may arrive as a list, a JSON array, a single JSON object or JSON text, and
 * asMapList turns each into a list of maps.
 */
private fun Map<String, Any?>.shopContacts(): List<Map<String, Any?>> {
    return mapValue("data")?.listValue("contacts") ?: emptyList()
}

/**
 * "code" wins; "status" only supplies the default. Example: {"status":200} gives 200, and
 * {"code":"500","status":200} gives 500.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * A present but blank "msg" yields "" and then the fallback, not "message". "message" is used only
 * when "msg" is absent or null.
 */
private fun Map<String, Any?>.responseMessage(fallback: String): String {
    return this["msg"].asString(this["message"].asString(fallback)).ifBlank { fallback }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return this[key].asMap()
}

private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> {
    return this[key].asMapList()
}

// The alias key wins over the primary key when it is present.
private fun Map<String, Any?>.value(primary: String, alias: String? = null): Any? {
    if (alias != null && containsKey(alias)) {
        return this[alias]
    }
    return this[primary]
}

private fun Map<String, Any?>.text(primary: String, alias: String? = null): String {
    return value(primary, alias).asString()
}

// Bare file names are resolved against the image download host; the default portrait has its own address.
private fun String.normalizePortrait(): String {
    val portrait = trim()
    if (portrait == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.app-host.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    if (portrait.isBlank()) {
        return ""
    }
    // Only values that do not start with an http or https prefix get the download host put in
    // front, so full addresses pass through unchanged.
    return if (!portrait.startsWith("http://") && !portrait.startsWith("https://")) {
        "https://download.app-host.example/img/$portrait"
    } else {
        portrait
    }
}

/**
 * Keys are converted to strings. Text is parsed as a JSON object, and text that does not parse
 * returns null, as do JSONObject.NULL and non-map values.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that cannot become maps are dropped. A lone JSONObject or object text becomes a
 * one-element list, and unparseable text gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is JSONObject -> listOf(toMap())
        // A string may hold either a JSON array or a single JSON object.
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }
            .getOrElse { runCatching { listOf(JSONObject(this).toMap()) }.getOrDefault(emptyList()) }
        else -> emptyList()
    }
}

/**
 * Unlike asMapList, a single object is not wrapped; anything that is not list-like gives an empty
 * list.
 */
private fun Any?.asListValue(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Null and JSONObject.NULL give the default; every other value, including maps and lists, becomes
 * its toString text.
 */
internal fun Any?.asString(default: String = ""): String {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> toString()
    }
}

/**
 * Numeric text is read as a whole number first and then as a decimal, which is truncated. Example:
 * "12.7" gives 12 and true gives 1. Unparseable text gives the default.
 */
internal fun Any?.asLong(default: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Same coercion as asLong; the response code parser relies on it, so "200" as text also counts as
 * success.
 */
private fun Any?.asInt(default: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Numbers are truncated before the zero test, so 0.5 gives false. Text is trimmed and lower-cased
 * with Locale.ROOT before matching the listed words, and unknown text gives the default.
 */
internal fun Any?.asBoolean(default: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "y", "on" -> true
            "0", "false", "no", "n", "off", "否", "关闭", "未开通" -> false
            else -> default
        }
        else -> default
    }
}

/**
 * A LinkedHashMap keeps the JSON key order; nested objects and arrays are converted recursively
 * through normalizeJsonValue.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map: MutableMap<String, Any?> = LinkedHashMap()
    val iterator: Iterator<String> = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

/**
 * opt never throws for an index inside length, so every element is converted, with nulls kept in
 * place.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { normalizeJsonValue(opt(it)) }
}

// Turns nested JSON containers into plain maps and lists; JSONObject.NULL becomes null.
private fun normalizeJsonValue(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
