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

private const val ROUTE_CACHE_KEY = "contact-record.create.params"
private const val DOC_CACHE_KEY = "contact-info.record.doc"
private const val DOC_USER_ID_KEY = "contact-info.record.userId"
private const val DOC_BOOK_ID_KEY = "contact-info.record.bookId"
private const val DATE_RANGE_ROUTE = "pages/book/manage/contacts/date_range/date_range"
private const val ROLE_ROUTE = "pages/book/manage/contacts/role/role"
private const val RECORD_ROUTE = "pages/book/manage/contacts/record/record/record"
private const val RECORD_CREATE_ROUTE = "pages/book/manage/contacts/record/create/create"
private const val SHOPS_ROUTE = "pages/book/manage/contacts/shops/shops"
private const val USER_INFO_ROUTE = "pages/user/uinfo/uinfo/uinfo"
private const val MODIFY_ALIAS_API = "/accountBook/modify/contact/alias"
private const val MEMBER_DOC_GET_API = "/memberDoc/get"
/**
 * Ends with "?", so query parameters are appended directly after it.
 */
private const val DELETE_CONTACT_API = "accountBook/delete/contact?"
private const val CONTACTS_IN_SHOP_API = "stores/get/contacts"
/**
 * Event name for the date-range page's result. It is read once as a sticky event after the page
 * data loads.
 */
private const val CONTACT_DATE_RANGE_EVENT = "contact-info.dateRange"

@Composable
fun BookManageContactsInfoPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("BookManageContactsInfoPage") }
    displayService.isDarkMode().collectAsState()

    val themeColor = Color(0xFFC40000)
    val pageBgColor = colorResource(R.color.color_F0F0F0)
    val textWhiteColor = colorResource(R.color.color_FFFFFF)
    val textBlackColor = colorResource(R.color.color_000000)
    val textContentColor = colorResource(R.color.color_333333)
    val textGrayColor = colorResource(R.color.color_8B8B8B)
    val textNoDataColor = colorResource(R.color.color_A9A9A9)
    val borderBottomColor = colorResource(R.color.color_DCDCDC)

    // Compared against "未注册" to switch the page title for contacts who have not registered.
    val pageType = remember { mutableStateOf("") }
    val info = remember { mutableStateOf(ContactInfoData()) }
    val book = remember { mutableStateOf(ContactBookInfo()) }
    val doc = remember { mutableStateOf(ContactDocInfo()) }
    val inShops = remember { mutableIntStateOf(0) }
    var currentUserId = remember { mutableLongStateOf(0L) }
    var currentUserNickname = remember { mutableStateOf("") }
    var currentUserPhone = remember { mutableStateOf("") }
    var currentUserPortrait = remember { mutableStateOf("") }
    // Set while a submit is in progress. The delete button's enabled state reads it.
    val submitting = remember { mutableStateOf(false) }
    // Roles are matched against literal display strings. These flags are recomputed on every
    // recomposition from the current info and book state.
    val isManager = readInfo(info).roleName == "管理员"
    val isRoleOwner = readInfo(info).roleName == "账本创建人"
    // Both this flag and canModify require a registered contact (userId > 0). The viewer must also
    // be a book manager or hold the matching getDoc/modifyDoc flag.
    val isOwnerOfBook = readInfo(info).userId > 0L && (readBook(book).bookRole == "管理员" || readBook(book).getDoc)
    val canModify = readInfo(info).userId > 0L && (readBook(book).bookRole == "管理员" || readBook(book).modifyDoc)
    // An unregistered page type takes precedence. The creator title shows only when the viewer's
    // book role is manager. Otherwise the bar title is blank.
    val title =
        if (readPageType(pageType) == "未注册") "此成员暂未注册登录"
        else if (readBook(book).bookRole == "管理员" && isRoleOwner) "账本创建人"
        else ""

    // Keyed on params, so this whole sequence runs again whenever a different params map arrives.
    // The steps run in order: current user, then book data, then on-show data that reads the
    // current user states, and finally any sticky results from the role and date-range pages,
    // applied last so they override what was just loaded into info.
    LaunchedEffect(params) {
        // When parsing fails, nothing else is loaded. The page shows a toast and leaves at once.
        if (!parseInitialParams(params, pageType, info, book, doc)) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
        // Must run before refreshOnShowData, which receives these four states and would otherwise
        // see their initial 0L and empty strings.
        loadCurrentUserBasic(currentUserId, currentUserNickname, currentUserPhone, currentUserPortrait)
        refreshBookData(logger, book)
        refreshOnShowData(
            currentUserId,
            currentUserNickname,
            currentUserPhone,
            currentUserPortrait,
            isRoleOwner,
            info,
            logger,
            book,
            doc,
            inShops,
        )
        // Apply results left behind by the role and date-range pages
        applyRolePayload(info, EventUtil.consumeSticky("contact-info.role"))
        applyDateRangePayload(info, EventUtil.consumeSticky(CONTACT_DATE_RANGE_EVENT))
    }

    // Keyed on Unit, so it starts once per page entry and is not restarted when params change. The
    // effect scope is passed along so the helper can register the dispose callback.
    DisposableEffect(Unit) { disposeInfoEffect(info, this) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(title = title, onBack = onBack)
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
                data = readInfo(info),
                inShops = readInShops(inShops),
                isRoleOwner = isRoleOwner,
                primary = textBlackColor,
                secondary = textGrayColor,
                background = textWhiteColor,
                onUinfo = { onUinfo(isRoleOwner, onNavigate) },
                onCall = { onCall(info) },
                onShop = { toShop(onNavigate, info) },
            )

            // The wording changes depending on whether this contact is the book creator. The value
            // text and its grey/black colour come from info.
            val aliasTitle = if (isRoleOwner) "我在此账本的备注名" else "在账本里的备注名"
            val aliasValue = readInfo(info).aliasText
            val aliasColor = if (readInfo(info).hasAlias) textBlackColor else textNoDataColor
            ContactInfoSettingRow(
                title = aliasTitle,
                value = aliasValue,
                valueColor = aliasColor,
                titleColor = textContentColor,
                arrowColor = borderBottomColor,
                background = textWhiteColor,
                modifier = Modifier.padding(top = 8.dp),
                onClick = {
                    onAlias(
                        pageType = pageType,
                        info = info,
                        scope = scope,
                        submitting = submitting,
                        currentUserId = currentUserId,
                        book = book,
                        logger = logger,
                        currentUserNickname = currentUserNickname,
                    )
                },
            )
            // The book creator has no role, date-range or delete controls. Those rows and the
            // delete button are hidden when isRoleOwner is true.
            if (!isRoleOwner) {
                ContactInfoSettingRow(
                    title = "修改身份",
                    value = readInfo(info).roleName,
                    valueColor = themeColor,
                    titleColor = textContentColor,
                    arrowColor = borderBottomColor,
                    background = textWhiteColor,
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
                // Only two states are shown: limited or unlimited. The actual range is not
                // displayed here.
                val dateRangeValue = if (readInfo(info).hasDateRange) "限制查看" else "不限日期"
                val dateRangeColor = if (readInfo(info).hasDateRange) themeColor else textNoDataColor
                ContactInfoSettingRow(
                    title = "设置查看账本范围",
                    value = dateRangeValue,
                    valueColor = dateRangeColor,
                    titleColor = textContentColor,
                    arrowColor = borderBottomColor,
                    background = textWhiteColor,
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

            // The personnel record row appears only under the isOwnerOfBook conditions. canModify
            // is passed on to decide what the record page allows.
            if (isOwnerOfBook) {
                ContactInfoSettingRow(
                    title = "人事档案",
                    value = readDoc(doc).displayName,
                    valueColor = textBlackColor,
                    titleColor = textContentColor,
                    arrowColor = borderBottomColor,
                    background = textWhiteColor,
                    modifier = Modifier.padding(top = 8.dp),
                    onClick = {
                        onRecord(scope, book, info, onNavigate, canModify, logger, doc)
                    },
                )
            }
            // The delete tap is disabled while submitting is true, so repeated taps cannot start a
            // second delete while one is in flight.
            if (!isRoleOwner) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp)
                        .height(55.dp)
                        .background(textWhiteColor)
                        .clickable(
                            enabled = !readSubmitting(submitting),
                            onClick = {
                                onDeleteMember(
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
            // Leaves 100dp of empty scrollable space after the last row.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

@Composable
private fun ContactInfoProfileCard(
    data: ContactInfoData,
    inShops: Int,
    isRoleOwner: Boolean,
    primary: Color,
    secondary: Color,
    background: Color,
    onUinfo: () -> Unit,
    onCall: () -> Unit,
    onShop: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .clickable(onClick = onUinfo)
            .padding(horizontal = 15.dp, vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the portrait is blank, the avatar slot is dropped entirely and the text column
        // starts at the row's left padding.
        if (data.portrait.trim().isNotEmpty()) {
            Image(
                painter = painterResource(id = R.drawable.icon_default_user_rec),
                contentDescription = "",
                modifier = Modifier
                    .size(50.dp)
                    .clip(RoundedCornerShape(25.dp)),
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val name = data.trueName.trim()
                val nick = data.nickname.trim()
                // A registered contact with a real name shows name and nickname joined with no
                // separator, e.g. "张三" + "小张" gives "张三小张". With no usable name, the nickname is
                // shown, or "-" when that is blank too. An unregistered contact with a name but no
                // nickname also gets "-".
                val trueNameValue =
                    when {
                        name.isNotEmpty() && data.userId > 0L -> name + nick
                        nick.isEmpty() -> "-"
                        else -> nick
                    }
                TextView(text = trueNameValue, color = secondary, fontSize = 15f)
                // userId <= 0 marks an unregistered contact. Such a contact gets the "未注册" badge
                // instead of the shop badge.
                if (data.userId <= 0L) {
                    Text(
                        text = "未注册",
                        color = primary,
                        fontSize = DisplayServiceFont(10f),
                        modifier = Modifier
                            .padding(start = 5.dp)
                            .background(primary.copy(alpha = 0.1f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        maxLines = 1,
                    )
                }
                // The shop count badge is tappable only for registered contacts who are not the
                // book creator. It shows inShops as loaded by refreshOnShowData.
                if (data.userId > 0L && !isRoleOwner) {
                    Text(
                        text = "绑定店铺 " + inShops.toString(),
                        color = primary,
                        fontSize = DisplayServiceFont(10f),
                        modifier = Modifier
                            .clickable(onClick = onShop)
                            .padding(start = 5.dp)
                            .background(primary.copy(alpha = 0.1f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        maxLines = 1,
                    )
                }
            }
            Spacer(modifier = Modifier.height(5.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The phone number is trimmed for display. Only the small icon beside it triggers
                // the call, not the number text.
                TextView(text = data.phone.trim(), color = secondary, fontSize = 15f)
                Image(
                    painter = painterResource(id = R.drawable.icon_call),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(13.dp)
                        .height(13.dp)
                        .clickable(onClick = onCall),
                )
            }
        }
    }
}

@Composable
private fun ContactInfoSettingRow(
    title: String,
    value: String,
    valueColor: Color,
    titleColor: Color,
    arrowColor: Color,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextView(text = title, color = titleColor, fontSize = 15f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextView(text = value, color = valueColor, fontSize = 15f)
            Image(
                painter = painterResource(id = R.drawable.icon_nosecret_right_arrow),
                contentDescription = "",
                modifier = Modifier
                    .padding(start = 6.dp)
                    .width(5.dp)
                    .height(10.dp),
                colorFilter = ColorFilter.tint(arrowColor),
            )
        }
    }
}
