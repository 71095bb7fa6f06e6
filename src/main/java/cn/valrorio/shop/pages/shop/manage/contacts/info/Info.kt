/*
 * Renders the detail page for one member of a shop or market contact list. It shows a profile card
 * and a remark-name row, and for members who are not creators it adds an identity row and a delete
 * button. Page inputs arrive as a loose params map and are coerced into remembered state by the
 * parse helpers at the end, which accept maps, JSON objects or JSON strings. On entry a launched
 * effect loads context, applies a sticky role event and refreshes book data, while a disposable
 * effect listens for role and contacts-reload events. Deleting runs from the click handler to a
 * confirm modal to the guarded network call, which closes the page on success.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject
import coil.ImageLoader

private const val BOOKS_ROUTE = "pages/shop/manage/contacts/books/books"

private const val ROLE_ROUTE = "pages/shop/manage/contacts/role/role"

private const val USER_INFO_ROUTE = "pages/user/uinfo/uinfo/uinfo"

/**
 * Shared red for the identity value and the delete label.
 */
private val ContactInfoRed = Color(0xFFC40000)

@Composable
fun ShopManageContactsInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Remembered, so recomposition keeps one logger for the page.
    val logger = remember { Logger("ShopManageContactsInfoPage") }
    // Bound to this composition: refresh and delete coroutines launched here are cancelled when
    // the page leaves. This is why the delete coroutine rethrows cancellation and hides loading in
    // finally.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // A missing or non-scalar "type" becomes the empty string, so isUnregistered is then false.
    val type = remember { mutableStateOf(params["type"].asString()) }
    val isUnregistered = type.value == "未注册"
    // Anything other than a Shop yields null. The delete click handler and the delete call both
    // stop early on a null shop.
    val shop = remember { mutableStateOf(params["shop"] as? Shop) }
    // A missing or unparsable "info" yields ContactInfoModel() with its default fields.
    val info = remember { mutableStateOf(parseContactInfo(params["info"])) }
    // Both lists start empty and are handed only to refreshOnShowData here, so the book count
    // reads 0 until a refresh fills them.
    val books = remember { mutableStateOf<List<BookSummary>>(emptyList()) }
    val bookSnapshots = remember { mutableStateOf<List<BookContactsSnapshot>>(emptyList()) }
    // Passed only to onAliasClick.
    val loading = remember { mutableStateOf(false) }
    // Marks a delete in progress: it disables the delete box and is set and cleared by
    // shopManageContactsInfoPageConfirmDelete.
    val confirm = remember { mutableStateOf(false) }
    // A null shop counts as not a market, so the book row is shown and the texts use 店铺.
    val isMarket = shop.value?.market == true
    val shopTypeText = if (isMarket) "市场" else "店铺"
    val currentRole = info.value.roleName
    // Based on the viewed member's roleName, and true for either creator label. It hides the
    // identity and delete controls, enables the profile click and switches the remark-name title.
    val isShopOwner = currentRole == "店铺创建人" || info.value.roleName == "市场创建人"
    val isManager = info.value.roleName == "管理员"
    val isMarket2 = shop.value?.market == true
    // Counts snapshots whose userIds contain this member. For example, userId 42 with snapshots
    // {42, 7}, {7} and {42} gives 2. A userId of 0 or below skips the scan and gives 0.
    val bookCount = if (info.value.userId > 0L) {
        bookSnapshots.value.count { book -> info.value.userId in book.userIds }
    } else {
        0
    }
    // Name and nickname are both trimmed before they are compared, so name " Li " with nickname
    // "Li" counts as having no remark name.
    val nameDisplay = info.value.name.trim()
    val nicknameDisplay = info.value.nickname.trim()
    var contactName = nameDisplay
    // A blank name, or one equal to the nickname, is shown as the placeholder 无 in grey. The same
    // flag is handed to onAliasClick.
    val isNameEmpty = contactName.isBlank() || contactName == nicknameDisplay
    if (isNameEmpty) {
        contactName = "无"
    }
    // Nav bar title. Unregistered wins. Otherwise a creator label appears only when the current
    // shop role is 管理员 and the viewed member is a creator, choosing the market or shop wording.
    // Every other case gives an empty title.
    val roleLabel = when {
        isUnregistered -> "此成员暂未注册登录"
        shop.value?.storeRole == "管理员" && isShopOwner -> if (shop.value?.market == true) "市场创建人" else "店铺创建人"
        else -> ""
    }
    // Keyed on params, so it reruns when a params map that is not equal arrives. The steps run in
    // order: the sticky role payload is applied only after loadContext has filled type, info and
    // shop, and the refresh runs last.
    LaunchedEffect(params) {
        loadContext(params, type, info, shop)
        applyRolePayload(info, EventUtil.consumeSticky("contact-info.role"))
        refreshOnShowData(isShopOwner, info, books, logger, bookSnapshots)
    }
    // Keyed on Unit, so this is set up once per entry into composition: a role picked on the role
    // page and a contacts reload both reach this page while it is open.
    DisposableEffect(Unit) {
        val roleId = EventUtil.on("contact-info.role") { applyRolePayload(info, it) }
        // A contacts reload event reruns the same refresh as the entry effect. It is launched on
        // the page scope, so it is cancelled with the page.
        val contactsInitId = EventUtil.on("contacts.init") {
            scope.launch { refreshOnShowData(isShopOwner, info, books, logger, bookSnapshots) }
        }
        // DisposableEffect must end with a DisposableEffectResult. ContactsInfoDisposable's
        // result, which holds both listener ids, is what Compose disposes when the page leaves
        // composition.
        ContactsInfoDisposable(roleId, contactsInitId)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = roleLabel,
            onBackClick = onBack
        )
        // weight(1f) gives the scroll area the height left under the nav bar, which bounds
        // verticalScroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.color_F0F0F0))
                .verticalScroll(state = scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val bg = colorResource(id = R.color.color_FFFFFF)
            // The info click goes on only for creators, the call icon dials the member's phone,
            // and the book row opens the books page with this member.
            ProfileCard(
                info = info.value,
                isRoleOwner = isShopOwner,
                isMarket = isMarket2,
                inBooks = bookCount,
                cardBg = bg,
                onInfoClick = { shopManageContactsInfoPageOnUinfoClick(isShopOwner, onNavigate) },
                onCallClick = { callPhoneNumber(logger, info.value.phone) },
                onBookClick = { shopManageContactsInfoPageToBook(onNavigate, info) }
            )
            // The title wording differs for creators and inserts 市场 or 店铺 from shopTypeText.
            val nameTitle = if (isShopOwner) {
                "我在此${shopTypeText}的备注名"
            } else {
                "在${shopTypeText}里的备注名"
            }
            // Passes the displayed text, so when no remark name exists onAliasClick receives 无
            // together with isNameEmpty true.
            SettingRow(
                title = nameTitle,
                value = contactName,
                valueColor = colorResource(id = if (isNameEmpty) R.color.color_A9A9A9 else R.color.color_000000),
                cardBg = bg,
                modifier = Modifier.padding(top = 7.5.dp),
                onClick = { onAliasClick(isNameEmpty, contactName, type, scope, loading, shop, info, logger) }
            )
            // The identity and delete controls appear only when the viewed member is not a
            // creator.
            if (!isShopOwner) {
                SettingRow(
                    title = "修改身份",
                    value = info.value.roleName,
                    valueColor = ContactInfoRed,
                    cardBg = bg,
                    modifier = Modifier.padding(top = 7.5.dp),
                    onClick = { onChangeIdentityClick(isShopOwner, isManager, shopTypeText, type, shop, onNavigate, info, logger) }
                )
                // Taps are ignored while confirm is true. isShopOwner reaches the handler as
                // deleteDisabled and is false inside this branch; isManager reaches it as
                // targetIsAdmin.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp)
                        .height(55.dp)
                        .background(bg)
                        .clickable(enabled = !confirm.value) { shopManageContactsInfoPageOnDeleteClick(isShopOwner, isManager, shopTypeText, shop, logger, info, scope, confirm, onBack) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "删除成员",
                        color = ContactInfoRed,
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Leaves 100 dp of empty scroll space under the last row.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

/**
 * Runs after the user confirms. Re-entry is blocked by isDeleting. The call needs a shop, a
 * positive storeId, a positive runtime user id and a positive target userId; otherwise it shows a
 * failure toast and sends nothing.
 */
private fun shopManageContactsInfoPageConfirmDelete(
    scope: CoroutineScope,
    isDeleting: MutableState<Boolean>,
    shop: MutableState<Shop?>,
    info: MutableState<ContactInfoModel>,
    onBack: () -> Unit,
    logger: Logger,
) {
    if (isDeleting.value) return
    val currentShop = shop.value
    val userId = userService.getRuntimeUserId()
    if (currentShop == null || currentShop.storeId <= 0 || userId <= 0 ||
        info.value.userId <= 0
    ) {
        Uni.showFailToast("数据异常，请稍后再试")
        return
    }
    // The flag is set before the coroutine starts, so a second confirm arriving before it runs
    // hits the early return.
    isDeleting.value = true
    Uni.showLoading("正在删除")
    scope.launch {
        try {
        // runCatching wraps only the post; the onSuccess body runs outside it. A cancellation
        // during the one-second delay therefore skips onFailure and goes straight through finally.
        runCatching {
            // Sends the runtime user as userId, the viewed member as targetId and targetPhone, and
            // the shop's storeId.
            httpManager.post<Map<String, Any?>>(
                "stores/delete/contact?",
                mapOf(
                    "userId" to userId,
                    "storeId" to currentShop.storeId,
                    "targetId" to info.value.userId,
                    "targetPhone" to info.value.phone,
                )
            )
        }.onSuccess { response ->
            if (response.responseCode() != 200) {
                // Any code other than 200 is a failure, including 0 when neither code nor status
                // is present. The server msg is shown, or 删除失败 when msg is missing or blank.
                Uni.showFailToast(response.responseMsg("删除失败"))
            } else {
                triggerContactsInit()
                Uni.showSuccessToast("删除成功")
                // Waits 1000 ms so the success toast stays visible before the page closes. Unless
                // cancelled, the loading indicator is hidden only after this wait and onBack.
                delay(1000)
                onBack()
            }
        }.onFailure { e ->
            if (e is CancellationException) throw e
            // Cancellation is rethrown first, so a cancelled scope does not show a network-error
            // toast. Other errors are logged with an empty message when the throwable has none.
            logger.error("[MinishopContactInfo] delete contact error", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
        } finally {
        // Runs on success, failure and cancellation alike, so the loading indicator is hidden and
        // the delete box is enabled again.
        Uni.hideLoading()
        isDeleting.value = false
        }
    }
}

/**
 * The page passes isShopOwner as deleteDisabled, isManager as targetIsAdmin and shopTypeText as
 * entityWord. Under the 管理员 shop role only deleteDisabled can stop the delete. Under any other
 * role an admin target gets a modal offering to call the creator instead, and every other target
 * reaches the confirm modal.
 */
private fun shopManageContactsInfoPageOnDeleteClick(
    deleteDisabled: Boolean,
    targetIsAdmin: Boolean,
    entityWord: String,
    shop: MutableState<Shop?>,
    logger: Logger,
    info: MutableState<ContactInfoModel>,
    scope: CoroutineScope,
    isDeleting: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    val currentShop = shop.value ?: return
    if (currentShop.storeRole == "管理员") {
        if (deleteDisabled) return
    } else {
        if (targetIsAdmin) {
            Uni.showModal(
                title = "提示",
                content = "您不能删除其他管理员，如有需要请联系${entityWord}创建人删除。",
                showCancel = true,
                confirmText = "联系创建人",
                cancelText = "取消",
                success = {
                    if (it.confirm) {
                        // Only the confirm button dials. Cancelling ends the flow without showing
                        // the delete modal.
                        callOwnerPhone(shop, logger)
                    }
                },
            )
            return
        }
    }
    // The name is inserted untrimmed, so a blank name leaves the prompt without a name.
    Uni.showModal(
        title = "提示",
        content = "确定删除${info.value.name}吗？\n注：删除后此成员将被系统强制移出此$entityWord。",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        success = {
            if (it.confirm) {
                // The re-entry guard inside covers confirms that arrive while a delete is already
                // running.
                shopManageContactsInfoPageConfirmDelete(
                    scope, isDeleting, shop, info, onBack, logger
                )
            }
        },
    )
}

/**
 * Sends the member, converted by toRaw, under "info".
 */
private fun shopManageContactsInfoPageToBook(
    navigate: (String, Map<String, Any?>) -> Unit,
    info: MutableState<ContactInfoModel>,
) {
    navigate("pages/shop/manage/contacts/books/books", mapOf("info" to info.value.toRaw()))
}

/**
 * Does nothing unless canUinfo is true; the page fills it with isShopOwner. Only the onlyInfo flag
 * is passed, not this member's data.
 */
private fun shopManageContactsInfoPageOnUinfoClick(
    canUinfo: Boolean,
    navigate: (String, Map<String, Any?>) -> Unit,
) {
    if (!canUinfo) return
    navigate("pages/user/uinfo/uinfo/uinfo", mapOf("onlyInfo" to true))
}

// Profile card: avatar, account and nickname rows, and the book membership row.
@Composable
private fun ProfileCard(
    info: ContactInfoModel,
    isRoleOwner: Boolean,
    isMarket: Boolean,
    inBooks: Int,
    cardBg: Color,
    onInfoClick: () -> Unit,
    onCallClick: () -> Unit,
    onBookClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .padding(top = 15.dp, bottom = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only this block is clickable, and only for creators, so the book row below keeps its own
        // click.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = isRoleOwner) { onInfoClick() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Avatar(info.portrait, Modifier.size(90.dp))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 55.dp, top = 15.dp, end = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                InfoLabel("TA的账号")
                Text(
                    text = info.phone,
                    modifier = Modifier.padding(start = 7.5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The call icon is shown only for non-creators. For them the surrounding block is
                // not clickable, so taps reach only the icon.
                if (!isRoleOwner) Image(
                    painter = painterResource(R.drawable.call_phone),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(60.dp)
                        .height(18.dp)
                        .clickable { onCallClick() }
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 55.dp, top = 5.dp, end = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                InfoLabel("TA的昵称")
                Text(
                    text = info.nickname,
                    modifier = Modifier.padding(start = 7.5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // The book row is hidden for markets.
        if (!isMarket) Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp)
                .padding(start = 55.dp, top = 5.dp, end = 20.dp)
                .clickable { onBookClick() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            InfoLabel("把TA添加到账本成员里")
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // inBooks 0 shows 未添加 in grey at normal weight; inBooks 3, for example, shows
                // 已在3个账本里 in bold black.
                val tip = if (inBooks == 0) "未添加" else "已在${inBooks}个账本里"
                val weight = if (inBooks == 0) FontWeight.Normal else FontWeight.Bold
                Text(
                    text = tip,
                    color = colorResource(if (inBooks == 0) R.color.color_8B8B8B else R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = weight,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(
                    symbol = "\ueac3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_000000),
                    modifier = Modifier.padding(start = 7.5.dp)
                )
            }
        }
    }
}

// Shows the remote portrait when a URL is given, otherwise the bundled placeholder.
@Composable
private fun Avatar(url: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier, contentAlignment = Alignment.Center
    ) {
        // The bundled frame is drawn at full size behind the portrait. At the 90 dp size
        // ProfileCard passes, the centered 86 dp circle leaves a 2 dp ring on each side.
        Image(
            painter = painterResource(id = R.drawable.portrait_bg2),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        // A blank or whitespace-only URL shows the bundled portrait, so no remote load is
        // attempted.
        if (url.isNotBlank()) {
            AsyncImage(
                modifier = Modifier
                    .size(86.dp)
                    .clip(CircleShape),
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.portrait),
                contentDescription = null,
                modifier = Modifier
                    .size(86.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )

        }
    }
}

/**
 * Grey single-line caption used for the profile card labels.
 */
@Composable
private fun InfoLabel(text: String) {
    Text(
        text = text,
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(15f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * One 55 dp tappable row: a title on the left, and a value with a trailing icon on the right. The
 * title takes the spare width through weight(1f), so a long title is cut with an ellipsis first.
 * clickable comes before padding, so taps on the side padding count too.
 */
@Composable
private fun SettingRow(
    title: String,
    value: String,
    valueColor: Color,
    cardBg: Color,
    modifier: Modifier = Modifier,
    titleBold: Boolean = false,
    valueBold: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(start = 20.dp, end = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = if (titleBold) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(
            modifier = Modifier.padding(start = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = value,
                color = valueColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = if (valueBold) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 7.5.dp),
            )
        }
    }
}

/**
 * Input that asMap cannot read, such as null, a list or a malformed JSON string, yields a default
 * ContactInfoModel. Each field is coerced: userId "42" becomes 42, and missing text fields become
 * empty strings.
 */
internal fun parseContactInfo(raw: Any?): ContactInfoModel {
    val map = raw.asMap() ?: return ContactInfoModel()
    return ContactInfoModel(
        userId = map["userId"].asLong(),
        name = map["name"].asString(),
        nickname = map["nickname"].asString(),
        phone = map["phone"].asString(),
        // Falls back to "portraitUrl" when "portrait" is absent or not a scalar
        portrait = map["portrait"].asString(map["portraitUrl"].asString()),
        role = map["role"].asString(),
        roleName = map["roleName"].asString(),
        createTime = map["createTime"].asString(),
        time = map["time"].asString()
    )
}

/**
 * code is read first; status is used only when code is absent or null. Through asLong, "200" and
 * 200.0 both give 200 and a missing value gives 0. toInt keeps only the low 32 bits of
 * out-of-range values.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    return (this["code"] ?: this["status"]).asLong().toInt()
}

/**
 * A missing, non-scalar or blank msg gives the fallback.
 */
internal fun Map<String, Any?>.responseMsg(fallback: String): String {
    return this["msg"].asString(fallback).ifBlank { fallback }
}

/**
 * Map keys are turned into strings, so a null key becomes "null", and keys that collide after
 * conversion keep the last value. Strings are parsed as JSON objects, giving null on any parse
 * error. The conversion is shallow: nested objects stay as they are and are converted when read.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * JSONObject.NULL values become Kotlin null, so the elvis in responseCode can fall back to status.
 */
private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> opt(key).takeUnless { it == JSONObject.NULL } }

/**
 * Elements that are not map-like are dropped rather than failing the list. Anything that is not a
 * list or JSONArray gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
    else -> emptyList()
}

/**
 * Fractional numbers are truncated toward zero, so 3.9 gives 3. Strings are trimmed, so " 12 "
 * gives 12 while "12.5" gives the default. true gives 1 and false gives 0.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> default
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Numbers and booleans use toString, so 42L gives "42" and 1.0 gives "1.0". Maps and lists give
 * the default, which lets parseContactInfo fall back to portraitUrl.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}
