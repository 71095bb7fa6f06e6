/*
 * Provides the actions and Compose UI for a book's contacts page: opening a member's record,
 * routing a contact tap by the viewer's permissions, agreeing to or refusing join applications,
 * and the cards, buttons, avatar and loading indicator that show them. Requests run on
 * Dispatchers.IO inside the caller's CoroutineScope. Each response is reduced to a status code and
 * acted on back in the launching context. Shared state arrives as Compose MutableState holders:
 * the book state used for permission checks, a handling flag that a refusal sets for its duration
 * and that both agree and refuse check first, and the apply list that a successful refusal trims.
 * Raw maps are read through small value/text helpers that prefer an alias key when one is present,
 * then mapped into ContactBookState, ContactItemState and ContactApplyItemState.
 */
package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.valrorio.book.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.database.entities.BookEntity

// Contact page actions: opening a contact's record, handling the contact click,
// and the agree and refuse actions on contact applications.
internal fun handlingOf(state: MutableState<Boolean>): Boolean = state.value

/**
 * Written only by doRefuseApply, which sets it true for the request and clears it in its finally
 * block; handlingOf reads the same holder.
 */
private fun setHandling(state: MutableState<Boolean>, handling: Boolean) {
    state.value = handling
}

/**
 * Scales a base size through the display service and converts it to sp; RoleIntroLine and
 * BottomAddButton call getDisplayService directly instead of using this.
 */
private fun displayFontSize(size: Float) = getDisplayService().getFontSize(size).sp

/**
 * Loads a contact's record and opens the record page, or falls back to goCreateDoc when no usable
 * record comes back. The loading overlay shown first is hidden on the success path and again in
 * the outer catch.
 */
private fun onRecord(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
    bookId: MutableLongState,
    bookState: MutableState<ContactBookState>,
    item: ContactItemState
) {
    scope.launch {
        Uni.showLoading("加载中")
        try {
            // Any exception from either request becomes a map with code 500, so a failed request
            // takes the create-document path below rather than the outer catch.
            val response = withContext(Dispatchers.IO) {
                try {
                    // A contact with a userId is looked up by userId. Without one, the record is
                    // looked up by phone.
                    if (item.userId > 0L) {
                        fetchMemberDoc(item, bookId)
                    } else {
                        getHttpManager().post<Map<String, Any?>>(
                            "book/doc/get",
                            mapOf("phone" to item.phone, "bookId" to bookIdOf(bookId))
                        )
                    }
                } catch (_: Exception) {
                    mapOf("code" to 500)
                }
            }
            Uni.hideLoading()
            // Success needs a code (or status) of 200 and a value under data that asMap turns into
            // a map. For example, code 200 with no data, or code 404, goes on to goCreateDoc.
            if (response.responseCode() == 200 && response["data"].asMap() != null) {
                val data = response["data"].asMap()!!
                val basicMap = item.toRecordInfoMap()
                // If serialization throws, the text stays empty, and the infoText and docText keys
                // below are left out rather than sent blank.
                val basicText = runCatching { JSONObject(basicMap).toString() }.getOrDefault("")
                val docText = runCatching { JSONObject(data).toString() }.getOrDefault("")
                // Editing is allowed only for a registered contact (userId above 0) whose viewer
                // has the book role "管理员" or a book state with modifyDoc set.
                val modifyDoc = item.userId > 0L &&
                    (
                        bookStateOf(bookState).bookRole == "管理员" ||
                            bookStateOf(bookState).modifyDoc
                        )
                val nextQuery = mutableMapOf<String, Any?>()
                nextQuery["info"] = basicMap
                nextQuery["targetId"] = item.userId
                nextQuery["targetPhone"] = item.phone
                // Only the record id and a display name are passed on; data's name is given to
                // asString as the fallback for realname.
                nextQuery["doc"] = mapOf(
                    "id" to data["id"].asLong(),
                    "realname" to data["realname"].asString(data["name"].asString())
                )
                nextQuery["bookId"] = bookIdOf(bookId)
                nextQuery["modifyDoc"] = modifyDoc
                if (basicText.isNotBlank()) nextQuery["infoText"] = basicText
                if (docText.isNotBlank()) nextQuery["docText"] = docText
                // return@launch stops the goCreateDoc fallback below from also running after
                // navigation.
                onNavigate("pages/book/manage/contacts/record/record/record", nextQuery.toMap())
                return@launch
            }
            // Reached for any response that is not a 200 with data, including the code-500 map
            // built from a failed request.
            goCreateDoc(onNavigate, bookState, bookId, item)
        } catch (e: Exception) {
            logger.error("[BookManageContactsContactsPage] get record error", e.message ?: "")
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Routes a contact tap. Viewers whose book state is not root may only open records. They need a
 * contact with userId above 0 and either the "管理员" role or the getDoc permission; otherwise they
 * get a permission alert. Root viewers open the info page with the contact, type and book passed
 * as route maps.
 */
fun onContactClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    bookState: MutableState<ContactBookState>,
    scope: CoroutineScope,
    logger: Logger,
    bookId: MutableLongState,
    item: ContactItemState,
    type: String
) {
    // The return at the end of this branch keeps viewers who are not root away from the info page.
    if (!bookStateOf(bookState).isRoot) {
        if (item.userId > 0L && (bookStateOf(bookState).bookRole == "管理员" || bookStateOf(bookState).getDoc)) {
            onRecord(scope, onNavigate, logger, bookId, bookState, item)
        } else {
            showAlert("您暂无权限查看人事档案！如有需要请联系账本管理员给您开通权限")
        }
        return
    }
    // A viewer with managerRole cannot open the entry whose roleName is "账本创建人"; the tap is
    // ignored with no message.
    if (bookStateOf(bookState).managerRole && item.roleName == "账本创建人") return
    onNavigate(
        "pages/book/manage/contacts/info/info",
        mapOf(
            "info" to item.toRouteMap(),
            "type" to type,
            "book" to bookStateOf(bookState).toRouteMap()
        )
    )
}

/**
 * Opens the role-selection page for an application after a VIP check on the current runtime user.
 * It does nothing while a refusal is in flight or when the application id is not positive.
 */
internal fun onAgreeApply(
    scope: CoroutineScope,
    handlingState: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    bookState: MutableState<ContactBookState>,
    item: ContactApplyItemState
) {
    if (handlingOf(handlingState) || item.id <= 0L) return
    scope.launch {
        val verified = withContext(Dispatchers.IO) {
            try {
                // A thrown check counts as unverified, and an unverified result ends the coroutine
                // without showing anything from this function.
                bookService.verifyVIP(userService.runtimeUserId)
            } catch (_: Exception) {
                false
            }
        }
        if (!verified) {
            return@launch
        }
        // Only bookId, bookRole and managerRole from the book state go to the next page, alongside
        // the application's route map.
        onNavigate(
            "pages/book/manage/contacts/select_role/select_role",
            mapOf(
                "book" to mapOf(
                    "bookId" to bookStateOf(bookState).bookId,
                    "bookRole" to bookStateOf(bookState).bookRole,
                    "managerRole" to bookStateOf(bookState).managerRole
                ),
                "info" to item.toRouteMap()
            )
        )
    }
}

/**
 * Sends the refusal and, on success, removes the application from the local list.
 */
private fun doRefuseApply(
    scope: CoroutineScope,
    handlingState: MutableState<Boolean>,
    logger: Logger,
    applyListState: MutableState<List<ContactApplyItemState>>,
    item: ContactApplyItemState
) {
    // While the flag is set, a further refuse call returns here; ids of 0 or less are never sent.
    if (handlingOf(handlingState) || item.id <= 0L) return
    scope.launch {
        setHandling(handlingState, true)
        Uni.showLoading("请稍后")
        try {
            val success = withContext(Dispatchers.IO) {
                try {
                    getHttpManager().post<Map<String, Any?>>(
                        "book/alterVerify/verifyRefuse",
                        mapOf("id" to item.id)
                    ).responseCode() == 200
                } catch (_: Exception) {
                    false
                }
            }
            Uni.hideLoading()
            if (success) {
                // Filters by id rather than by object, so every entry with that id leaves the
                // list, and setApplyList receives a new list instead of a mutated one.
                setApplyList(applyListState, applyListState.value.filterNot { it.id == item.id })
                Uni.showToast("已拒绝")
            } else {
                Uni.showFailToast("操作失败")
            }
        } catch (e: Exception) {
            logger.error("[BookManageContactsContactsPage] refuse apply error", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
            Uni.hideLoading()
        } finally {
            // The finally block clears the flag on every path the launched coroutine takes,
            // including cancellation, so later agree or refuse calls are not blocked.
            setHandling(handlingState, false)
        }
    }
}

/**
 * Asks for confirmation first. Only a confirmed result reaches doRefuseApply; cancelling leaves
 * every state untouched.
 */
internal fun onRefuseApply(
    scope: CoroutineScope,
    handlingState: MutableState<Boolean>,
    logger: Logger,
    applyListState: MutableState<List<ContactApplyItemState>>,
    item: ContactApplyItemState
) {
    Uni.showModal(
        content = "确定拒绝吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            doRefuseApply(scope, handlingState, logger, applyListState, item)
        }
    }
}

/**
 * Shows one application: the date aligned right, the avatar beside the name, phone and target book
 * name, then refuse and agree buttons. The enabled flag switches both buttons' clicks together;
 * the card itself takes no clicks.
 */
@Composable
internal fun ApplyCard(
    item: ContactApplyItemState,
    cardBg: Color,
    dividerColor: Color,
    titleTextColor: Color,
    redColor: Color,
    enabled: Boolean,
    onRefuse: () -> Unit,
    onAgree: () -> Unit,
) {
    // The first padding comes before clip and background, so it spaces cards apart. The padding
    // after them sits inside the rounded background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 15.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(cardBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "申请日期 ${item.date}",
            modifier = Modifier.fillMaxWidth(),
            color = titleTextColor,
            fontSize = displayFontSize(9f),
            textAlign = TextAlign.End,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Avatar(item.portraitUrl, Modifier.size(40.dp))
            Column(
                modifier = Modifier.padding(start = 15.dp).weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                // PlatformTextStyle(false) turns off font padding, so with lineHeight equal to the
                // font size the name and phone lines stay tight.
                Text(
                    text = item.name,
                    color = redColor,
                    fontSize = displayFontSize(14f),
                    lineHeight = displayFontSize(14f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(false)),
                )
                Text(
                    text = item.phone,
                    color = redColor,
                    fontSize = displayFontSize(12f),
                    lineHeight = displayFontSize(12f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(false)),
                )
                HorizontalDivider(modifier = Modifier.padding(top = 5.dp), thickness = 0.5.dp, color = dividerColor)
                Text(
                    text = "申请加入 > ${item.bookName}",
                    modifier = Modifier.padding(top = 5.dp),
                    color = titleTextColor,
                    fontSize = displayFontSize(13f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // Both buttons take weight 1 in a row spaced by 15 dp, so each gets half the width
            // left after the gap.
            ApplyButton(text = "拒 绝", bg = colorResource(R.color.color_606060), enabled = enabled, modifier = Modifier.weight(1f), onClick = onRefuse)
            ApplyButton(text = "同意加入", bg = redColor, enabled = enabled, modifier = Modifier.weight(1f), onClick = onAgree)
        }
    }
}

/**
 * Confirmation dialog that closes on an outside tap or back press through onDismiss, which the
 * cancel button also calls. The agree button only calls onAgree, so the caller decides whether the
 * dialog stays composed.
 */
@Composable
private fun AcceptConfirmDialog(
    onDismiss: () -> Unit,
    onAgree: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = true, dismissOnBackPress = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_f6f6f6), RoundedCornerShape(20.dp))
                .padding(horizontal = 20.dp, vertical = 20.dp),
        ) {
            Text(
                text = "同意加入该成员吗",
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_d90924),
                fontSize = displayFontSize(13f),
                textAlign = TextAlign.Center,
            )
            Text(
                text = "确定将此用户添加到通讯录吗？",
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                color = colorResource(R.color.color_3f3f3f),
                fontSize = displayFontSize(13f),
                textAlign = TextAlign.Center,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 45.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                DialogButton("取 消", colorResource(R.color.color_3f3f3f), Modifier.weight(1f), onDismiss)
                DialogButton("同 意", colorResource(R.color.color_ff0024), Modifier.weight(1f), onAgree)
            }
        }
    }
}

/**
 * Rounded button 30 dp high; clip comes before background and clickable, so both the fill and the
 * press indication stay inside the corners.
 */
@Composable
private fun ApplyButton(
    text: String,
    bg: Color,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = displayFontSize(13f),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
        )
    }
}

/**
 * Unlike ApplyButton, it has no enabled flag, so it always responds to taps, and the Row
 * arrangement centers its label.
 */
@Composable
private fun DialogButton(
    text: String,
    bg: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier.height(40.dp).clip(RoundedCornerShape(4.dp)).background(bg).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = displayFontSize(13f),
        )
    }
}

/**
 * Label color for the add-member button below.
 */
private val ContactWhite = Color(0xFFFFFFFF)

/**
 * Draws a bold role title over its description at 90% of the width. Only the title "管理员" drops the
 * 5 dp top padding. The description pairs a 13-based font with a 15-based line height, so wrapped
 * lines get extra spacing.
 */
@Composable
internal fun RoleIntroLine(
    title: String,
    content: String,
    titleTextColor: Color
) {
    Column(
        modifier = Modifier.fillMaxWidth(0.9f).padding(top = if(title == "管理员") 0.dp else 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = titleTextColor, fontSize = getDisplayService().getFontSize(13f).sp, fontWeight = FontWeight.Bold, lineHeight = getDisplayService().getFontSize(13f).sp, style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)))
        Text(content, modifier = Modifier.padding(top = 2.5.dp), color = titleTextColor, fontSize = getDisplayService().getFontSize(13f).sp, lineHeight = getDisplayService().getFontSize(15f).sp, style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)))
    }
}

/**
 * Bottom bar with a divider above a pill-shaped add button. Background is applied before
 * navigationBarsPadding, so the card color also fills the inset area while the button stays above
 * the system navigation bar.
 */
@Composable
internal fun BottomAddButton(
    modifier: Modifier,
    redColor: Color,
    cardBg: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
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
            // A height of 42 dp with a 21 dp corner radius makes both ends fully round.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(redColor)
                    .clickable { onClick() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.add_member),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(17.dp)
                )
                Text("添加账本成员", color = ContactWhite, fontSize = getDisplayService().getFontSize(18f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Avatar and loading-indicator composables, the mappers that turn raw maps and
// entities into contact states, and the helpers that read typed values from maps.

@Composable
internal fun LoadingState(redColor: Color) {
    // Places the spinner 120 dp from the top and centers it horizontally, not in the middle of the
    // available height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 120.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            strokeWidth = 2.dp,
            color = redColor,
        )
    }
}

/**
 * Draws the placeholder portrait first and, for a non-blank url, the thumbnail on top of it, so a
 * blank url shows only the placeholder. Clipping to a circle before background and border keeps
 * both round. The thumbnail requests 40 dp whatever size the modifier sets.
 */
@Composable
internal fun Avatar(url: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        if (url.isNotBlank()) {
            ImageThumb(
                src = url,
                modifier = Modifier.fillMaxSize(),
                imageWidth = 40.dp,
                objectFit = ContentScale.Crop,
            )
        }
    }
}

/**
 * Builds the book state from entity columns with jsonData as fallback: a blank bookRole or
 * bookType takes the json value, and managerRole is true if the column is above 0 or the json flag
 * reads true. Permissions come only from jsonData. For example, {"isGetDoc": true} gives getDoc
 * true, but {"getDoc": false, "isGetDoc": true} gives false.
 */
internal fun BookEntity.toContactBookState(): ContactBookState {
    // When jsonData does not read as a map, an empty map is used, so the json fallbacks find no
    // keys.
    val map = jsonData.asMap() ?: emptyMap()
    return ContactBookState(
        bookId = bookId,
        bookRole = bookRole.ifBlank { map["bookRole"].asString() },
        managerRole = managerRole > 0 ||
            map["managerRole"].asBoolean(),
        addMember = map.getPermValue("addMember", "isAddMember"),
        getDoc = map.getPermValue("getDoc", "isGetDoc"),
        modifyDoc = map.getPermValue("modifyDoc", "isModifyDoc"),
        bookType = bookType.ifBlank { map["bookType"].asString() },
    )
}

/**
 * Maps one contact entry. Most fields accept a short alias key, and value() prefers the alias
 * whenever it is present.
 */
internal fun Map<String, Any?>.toContactItemState(): ContactItemState {
    val realname = text("realname", "rl")
    val nickname = text("nickname", "nk")
    val alias = text("userAlias")
    // Display name order: name (or na), then userAlias, realname, nickname. For example, if name,
    // na and userAlias are blank and rl is "Li", the name becomes "Li".
    val name = text("name", "na").ifBlank {
        alias.ifBlank { realname.ifBlank { nickname } }
    }
    return ContactItemState(
        userId = value("userId").asLong(),
        name = name,
        name2 = text("name2"),
        userAlias = alias,
        nickname = nickname,
        realname = realname,
        phone = text("phone", "ph"),
        portrait = normalizePortrait(text("portrait", "pt")),
        doc = value("doc").asBoolean(),
        time = text("createTime").ifBlank { text("time") },
        role = text("role"),
        roleId = value("roleId").asLong(),
        roleName = text("roleName", "rN"),
        managerRole = value("managerRole", "mR").asBoolean(),
        startDate = text("startDate", "sD"),
        endDate = text("endDate", "eD"),
        soldStartDate = text("soldStartDate"),
        soldEndDate = text("soldEndDate"),
        dailyStartDate = text("dailyStartDate"),
        dailyEndDate = text("dailyEndDate"),
    )
}

/**
 * Application entries have no alias keys. The portrait is the first non-blank of portraitUrl,
 * portrait and avatar, normalized afterwards.
 */
internal fun Map<String, Any?>.toContactApplyItemState(): ContactApplyItemState =
    ContactApplyItemState(
        id = value("id").asLong(),
        date = text("date"),
        portraitUrl = normalizePortrait(text("portraitUrl").ifBlank { text("portrait").ifBlank { text("avatar") } }),
        name = text("name"),
        phone = text("phone"),
        bookName = text("bookName"),
    )

/**
 * Key presence, not its value, picks the source: a primary key holding false or null still wins
 * over the fallback. With both absent, the permission is false.
 */
private fun Map<String, Any?>.getPermValue(key: String, fallbackKey: String): Boolean =
    when {
        containsKey(key) -> this[key].asBoolean()
        containsKey(fallbackKey) -> this[fallbackKey].asBoolean()
        else -> false
    }

/**
 * Reads from a nested data map when there is one, else from the map itself. It takes bookId, then
 * id, keeping only values above 0, and finally the book service's current bookId. For example,
 * {"data": {"bookId": 0, "id": 7}} gives 7.
 */
internal fun Map<String, Any?>.routeBookId(): Long {
    val data = this["data"].asMap() ?: this
    return data["bookId"].asLong().takeIf { it > 0 }
        ?: data["id"].asLong().takeIf { it > 0 }
        ?: getBookService().bookId
}

/**
 * Uses code, falling back to status only when code is absent or null; for example, {"status": 200}
 * reads as 200.
 */
private fun Map<String, Any?>.responseCode(): Int =
    (this["code"] ?: this["status"]).asLong().toInt()

/**
 * The alias wins whenever its key exists, even when it maps to null; the primary key is read only
 * when no alias is given or the alias is absent.
 */
private fun Map<String, Any?>.value(primary: String, alias: String? = null): Any? =
    if (alias != null && containsKey(alias)) this[alias] else this[primary]

private fun Map<String, Any?>.text(primary: String, alias: String? = null): String =
    value(primary, alias).asString()

// Turns a stored portrait path into a full image URL; the default portrait file has its own location.
private fun normalizePortrait(url: String): String {
    // Trimming first lets a value with surrounding spaces still match the cases below.
    val trimmed = url.trim()
    return when {
        trimmed == "46aeda5af72f44ba818423c6cb54799a.png" ->
            "https://www.app-host.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
        // Blank input returns an empty string, which Avatar treats as no image.
        trimmed.isBlank() -> ""
        // Absolute http or https URLs pass through unchanged; any other value is treated as a path
        // under the image download host.
        trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
        else -> "https://download.app-host.example/img/$trimmed"
    }
}
