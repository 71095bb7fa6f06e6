/*
 * Shows one member of a bookset: a profile card, an alias row and, for other members, a permission
 * toggle and a delete button. Member and bookset data arrive as loosely typed maps or JSON, and
 * the as* helpers at the end coerce them into MemberInfo and BooksetInfo. A launched effect then
 * fills in bookset details from the local database and overlays the signed-in user's own profile.
 * The alias, permission and delete handlers share one submitting flag, post to the server where
 * needed, and report changes through fireContactsRefresh.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.info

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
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
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.booksetContactAliasSyncState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Route opened from the profile card with onlyInfo=true; the card only reacts to taps when the
 * member holds the bookset's uid.
 */
private const val USER_INFO_ROUTE = "pages/user/uinfo/uinfo/uinfo"


/**
 * 成员信息页
 */
@Composable
fun ContactsInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BooksetContactInfo") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Keyed on params, so a new params map rebuilds both states from scratch instead of keeping
    // edits made for the previous member.
    val memberInfo = remember(params) { mutableStateOf(toMemberInfo(params["info"])) }
    val booksetInfo = remember(params) { mutableStateOf(toBooksetInfo(params["bookset"])) }
    // Shared by the alias, permission and delete actions, so only one request or local update runs
    // at a time.
    val submitting = remember { mutableStateOf(false) }

    // Compares the member with the bookset's uid, not with the signed-in user; a uid of 0
    // (unregistered member) never counts as a match.
    val isCurrentUser = memberInfo.value.uid > 0L && memberInfo.value.uid == booksetInfo.value.uid
    // Checked in order: an unregistered member wins first, then the case where the signed-in user
    // is the bookset uid and the member is that uid as well.
    val navTitle = when {
        memberInfo.value.uid == 0L -> "此成员暂未注册登录"
        booksetInfo.value.uid == userService.user.userId && isCurrentUser -> "账套创建人"
        else -> "成员信息"
    }

    // Steps run in sequence: the maps are parsed again, enrichBooksetInfo may replace the bookset
    // uid from stored data, and only then does applyMasterProfile compare that uid with the
    // member's.
    LaunchedEffect(params) {
        params["info"]?.let { memberInfo.value = toMemberInfo(it) }
        params["bookset"]?.let { booksetInfo.value = toBooksetInfo(it) }
        enrichBooksetInfo(booksetInfo)
        applyMasterProfile(memberInfo, booksetInfo)
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        NavBar(
            title = navTitle,
            onBackClick = onBack,
        )

        // weight(1f) gives the scroll area all height left under the NavBar, so long content
        // scrolls while the bar stays fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBg)
                .verticalScroll(scrollState),
        ) {
            ProfileCard(
                info = memberInfo.value,
                isMaster = isCurrentUser,
                cardBg = cardBg,
                onInfoClick = {
                    if (isCurrentUser) onNavigate(USER_INFO_ROUTE, mapOf("onlyInfo" to true))
                },
                onCallClick = { callPhone(logger, memberInfo.value.phone) },
            )

            // The row shows the member's name field, which the alias dialog edits and seeds its
            // input from.
            SettingRow(
                title = if (isCurrentUser) "我在此账套的备注名" else "修改备注名",
                value = memberInfo.value.name,
                valueColor = colorResource(R.color.color_000000),
                cardBg = cardBg,
                modifier = Modifier.padding(top = 8.dp),
                onClick = { onAliasClick(memberInfo, scope, submitting, logger, booksetInfo) },
            )

            // Permission and delete controls appear only for members whose uid differs from the
            // bookset's uid.
            if (!isCurrentUser) {
                AuthRow(
                    checked = memberInfo.value.uptAuth,
                    cardBg = cardBg,
                    modifier = Modifier.padding(top = 8.dp),
                    onClick = { onAuthClick(scope, submitting, logger, memberInfo, booksetInfo) },
                )

                // The tap is disabled while submitting is true, so a second delete cannot start
                // while a request is still running.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp)
                        .height(55.dp)
                        .background(cardBg)
                        .clickable(enabled = !submitting.value) {
                            onDeleteClick(isCurrentUser, booksetInfo, logger, memberInfo, scope, submitting, onBack)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "删除成员",
                        color = colorResource(R.color.color_C40000),
                        fontSize = displayService.getFontSize(15f).sp,
                    )
                }
            }

            // Leaves 100 dp of empty space under the last card inside the scroll area.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

/**
 * The whole card is tappable only when isMaster is true; otherwise the only tappable part is the
 * call image.
 */
@Composable
private fun ProfileCard(
    info: MemberInfo,
    isMaster: Boolean,
    cardBg: Color,
    onInfoClick: () -> Unit,
    onCallClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .clickable(enabled = isMaster) { onInfoClick() }
            .padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(
            url = info.avatar,
            modifier = Modifier.size(90.dp),
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 55.dp, top = 16.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InfoLabel("TA的账号")
            Text(
                text = info.phone,
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The call image is shown only for other members; it passes the member's phone to
            // callPhone.
            if (!isMaster) {
                Image(
                    painter = painterResource(R.drawable.call_phone),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(60.dp)
                        .height(18.dp)
                        .clickable { onCallClick() },
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 55.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InfoLabel("TA的昵称")
            // Shows the name when the nickname is blank; for example nickname "" and name "B"
            // displays "B".
            Text(
                text = info.nickname.ifBlank { info.name },
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // The zero-height box adds no height to the card; it only places the icon at its top-right
        // corner.
        if (isMaster) {
            Box(modifier = Modifier.fillMaxWidth().height(0.dp), contentAlignment = Alignment.TopEnd) {
                Icon(
                    symbol = "\uEAC3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_000000),
                    modifier = Modifier.padding(end = 20.dp),
                )
            }
        }
    }
}

/**
 * The placeholder image is always drawn first and stays visible when no URL is given; both layers
 * are clipped to a circle.
 */
@Composable
private fun Avatar(url: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.clip(CircleShape).background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        // A blank URL skips the thumbnail, so the background image shows instead of an empty load.
        if (url.isNotBlank()) {
            ImageThumb(
                src = url,
                modifier = Modifier.fillMaxSize(),
                objectFit = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun InfoLabel(text: String) {
    Text(
        text = text,
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(15f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * The value group and icon are measured first; the weighted title gets the remaining width and is
 * cut with an ellipsis.
 */
@Composable
private fun SettingRow(
    title: String,
    value: String,
    valueColor: Color,
    cardBg: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg)
            .clickable { onClick() }
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = value,
                color = valueColor,
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 10.dp),
            )
        }
    }
}

/**
 * Only the picture changes with checked; the click handler itself checks and toggles the server
 * value.
 */
@Composable
private fun AuthRow(
    checked: Boolean,
    cardBg: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg)
            .clickable { onClick() }
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "修改权限",
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
        )
        Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.width(33.dp).height(20.dp),
        )
    }
}

/**
 * A missing or unparsable value gives an empty MemberInfo, so every later check sees id 0 and uid
 * 0.
 */
private fun toMemberInfo(value: Any?): MemberInfo {
    val map = asMap(value) ?: return MemberInfo()
    val memberId = asLong(map["memberId"])
    // id falls back to memberId when it is absent or not positive: id "0" with memberId 15 gives
    // 15. uid falls back to userId. For avatar, a present but empty string still wins, since the
    // next key is used only when the value is null or of an unsupported type.
    return MemberInfo(
        id = asLong(map["id"], memberId).takeIf { it > 0L } ?: memberId,
        uid = asLong(map["uid"], asLong(map["userId"])),
        phone = asString(map["phone"]),
        name = asString(map["name"]),
        nickname = asString(map["nickname"]),
        avatar = asString(map["avatar"], asString(map["portrait"], asString(map["portraitUrl"]))),
        uptAuth = asBoolean(map["uptAuth"]),
    )
}

/**
 * With no usable map, only the bookset id is known, taken from the manager's current bookset.
 */
private fun toBooksetInfo(value: Any?): BooksetInfo {
    val map = asMap(value) ?: return BooksetInfo(bsId = booksetManagerService.currentBsId)
    val creator = asMap(map["creator"])
    return BooksetInfo(
        bsId = asLong(map["bsId"], booksetManagerService.currentBsId),
        uid = asLong(map["uid"]),
        creatorPhone = asString(map["creatorPhone"], asString(creator?.get("phone"))),
    )
}

/**
 * Builds bookset info from a stored entity and its JSON payload, keeping the phone already known
 * when it is not blank.
 */
private fun toBooksetInfo(entity: BooksetEntity, current: BooksetInfo): BooksetInfo {
    val json = asMap(entity.jsonData).orEmpty()
    val creator = asMap(json["creator"])
    val corp = asMap(json["corp"])
    val account = asMap(json["account"])
    // The phone is taken from the first non-blank source in this order: current value, creator,
    // account, corp.
    val phone = current.creatorPhone
        .ifBlank { asString(creator?.get("phone")) }
        .ifBlank { asString(account?.get("phone")) }
        .ifBlank { asString(corp?.get("phone")) }
    return BooksetInfo(
        bsId = entity.bsId,
        uid = asLong(json["uid"], entity.uid),
        creatorPhone = phone,
    )
}

/**
 * A "code" key takes priority over "status"; "200" as a string also parses to 200. Without either
 * key the result is 0, which callers treat as failure.
 */
private fun responseCode(map: Map<String, Any?>): Int =
    asLong(map["code"] ?: map["status"]).toInt()

/**
 * Also uses the fallback when "msg" is present but blank or whitespace.
 */
private fun responseMsg(map: Map<String, Any?>, fallback: String): String =
    asString(map["msg"], fallback).ifBlank { fallback }

/**
 * Records an alias change for a member in the shared sync state and fires the contacts event with
 * the same data.
 */
internal fun fireContactsRefresh(memberInfo: MutableState<MemberInfo>, bsId: Long, alias: String) {
    // One timestamp is used for both the sync state and the event payload, so both carry the same
    // updatedAt.
    val updatedAt = System.currentTimeMillis()
    val eventData = mapOf(
        "refresh" to true,
        "bsId" to bsId,
        "targetId" to memberInfo.value.id,
        "targetUid" to memberInfo.value.uid,
        "alias" to alias,
        "updatedAt" to updatedAt,
    )
    booksetContactAliasSyncState.update(
        bsId = bsId,
        targetId = memberInfo.value.id,
        alias = alias,
        updatedAt = updatedAt,
    )
    EventUtil.fire("bcontacts.init", eventData)
}

/**
 * Unregistered members (uid 0) cannot be renamed; the dialog limits input to 9 characters.
 */
private fun onAliasClick(
    memberInfo: MutableState<MemberInfo>,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    logger: Logger,
    booksetInfo: MutableState<BooksetInfo>,
) {
    if (memberInfo.value.uid == 0L) {
        Uni.showToast("此成员暂未注册登录")
        return
    }
    Uni.showModal(
        title = "修改备注名",
        content = memberInfo.value.name,
        showCancel = true,
        editable = true,
        confirmText = "确定",
        cancelText = "取消",
        placeholderText = "请输入",
        maxLength = 9,
    ) { result ->
        if (result.confirm && !submitting.value) {
            // The submitting flag is checked when the dialog is confirmed, not when it opens,
            // since a request can start while the dialog is still showing.
            if (!ensureMemberIdReady(logger, memberInfo)) return@showModal
            val bsId = resolveBooksetId(booksetInfo)
            if (bsId <= 0L) {
                Uni.showToast("账套信息缺失，请返回重试")
                return@showModal
            }
            // Surrounding whitespace is trimmed; an all-blank entry becomes an empty alias and is
            // still applied.
            val alias = result.content.trim()
            submitting.value = true
            Uni.showLoading("请稍后")
            // The new name is set in memory and sent through fireContactsRefresh; the loading
            // indicator and flag are cleared in the same coroutine.
            scope.launch {
                memberInfo.value = memberInfo.value.copy(name = alias)
                fireContactsRefresh(memberInfo, bsId, alias)
                Uni.hideLoading()
                submitting.value = false
            }
        }
    }
}

/**
 * Flips the member's modify permission on the server and updates local state only after a response
 * with code 200.
 */
private fun onAuthClick(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    logger: Logger,
    memberInfo: MutableState<MemberInfo>,
    booksetInfo: MutableState<BooksetInfo>,
) {
    if (submitting.value) return
    if (!ensureMemberIdReady(logger, memberInfo)) return
    val bsId = resolveBooksetId(booksetInfo)
    if (bsId <= 0L) {
        Uni.showToast("账套信息缺失，请返回重试")
        return
    }
    submitting.value = true
    Uni.showLoading("请稍后")
    scope.launch {
        // The target value is read inside the coroutine, from the state as it stands when the
        // request starts.
        val nextUptAuth = !memberInfo.value.uptAuth
        // runCatching also catches coroutine cancellation, so onFailure below rethrows it instead
        // of treating it as a network error.
        runCatching {
            httpManager.post<Map<String, Any?>>(
                url = "finance/member/upt/auth",
                data = mapOf(
                    "uid" to userService.user.userId,
                    "bsId" to bsId,
                    "memberId" to memberInfo.value.id,
                    "uptAuth" to nextUptAuth,
                ),
            )
        }.onSuccess { data ->
            if (responseCode(data) == 200) {
                memberInfo.value = memberInfo.value.copy(uptAuth = nextUptAuth)
                fireContactsRefresh(memberInfo, bsId, memberInfo.value.name)
                Uni.showToast(if (nextUptAuth) "已开启" else "已关闭")
            } else {
                Uni.showToast(responseMsg(data, "修改失败"))
            }
        }.onFailure {
            // On cancellation the lines after runCatching would not run, so the loading indicator
            // and flag are reset here before the rethrow.
            if (it is CancellationException) {
                Uni.hideLoading()
                submitting.value = false
                throw it
            }
            logger.error("[BooksetContactInfo] update auth failed", it.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        }
        Uni.hideLoading()
        submitting.value = false
    }
}

/**
 * Removes the member on the server; on success it broadcasts the change, waits, and leaves the
 * page through onBack.
 */
private fun deleteMember(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    logger: Logger,
    memberInfo: MutableState<MemberInfo>,
    booksetInfo: MutableState<BooksetInfo>,
    onBack: () -> Unit,
) {
    if (submitting.value) return
    if (!ensureMemberIdReady(logger, memberInfo)) return
    val bsId = resolveBooksetId(booksetInfo)
    if (bsId <= 0L) {
        Uni.showToast("账套信息缺失，请返回重试")
        return
    }
    submitting.value = true
    Uni.showLoading("正在删除")
    scope.launch {
        // try/finally clears the loading indicator and flag on every exit, including cancellation
        // thrown from delay inside onSuccess.
        try {
        runCatching {
            httpManager.post<Map<String, Any?>>(
                url = "finance/member/del",
                data = mapOf(
                    "uid" to userService.user.userId,
                    "bsId" to bsId,
                    "memberId" to memberInfo.value.id,
                    "memberUid" to memberInfo.value.uid,
                ),
            )
        }.onSuccess { data ->
            if (responseCode(data) != 200) {
                Uni.showToast(responseMsg(data, "删除失败"))
            } else {
                fireContactsRefresh(memberInfo, bsId, memberInfo.value.name)
                Uni.showToast("删除成功")
                // Keeps the page up for 1000 ms after the success toast before onBack; finally
                // runs only after onBack returns.
                delay(1000)
                onBack()
            }
        }.onFailure {
            // Cancellation is passed on untouched; the finally block still resets the UI state.
            if (it is CancellationException) throw it
            logger.error("[BooksetContactInfo] delete member failed", it.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        }
        } finally {
        Uni.hideLoading()
        submitting.value = false
        }
    }
}

/**
 * Three cases: the member is the bookset uid and so is the signed-in user (nothing happens); the
 * member is the bookset uid but the signed-in user is not (offer to call the creator); any other
 * member (confirm, then delete).
 */
private fun onDeleteClick(
    isCurrentUser: Boolean,
    booksetInfo: MutableState<BooksetInfo>,
    logger: Logger,
    memberInfo: MutableState<MemberInfo>,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    val userId = userService.user.userId
    when {
        booksetInfo.value.uid == userId && isCurrentUser -> Unit
        // The confirm button calls creatorPhone, which may still be blank; callPhone then shows a
        // toast instead of dialing.
        booksetInfo.value.uid != userId && isCurrentUser -> {
            Uni.showModal(
                title = "提示",
                content = "您不能删除其他管理员，如有需要请联系账套创建人删除。",
                showCancel = true,
                confirmText = "联系账套创建人",
                cancelText = "取消",
            ) { result ->
                if (result.confirm) callPhone(logger, booksetInfo.value.creatorPhone)
            }
        }
        else -> {
            Uni.showModal(
                title = "提示",
                content = "确定删除${memberInfo.value.displayName()}吗？\n注：删除后此成员将被系统强制移出此账套。",
                showCancel = true,
                confirmText = "确定",
                cancelText = "取消",
            ) { result ->
                if (result.confirm) deleteMember(scope, submitting, logger, memberInfo, booksetInfo, onBack)
            }
        }
    }
}

/**
 * A blank number stops early with a toast; errors thrown while dialing are logged and reported
 * instead of propagating.
 */
private fun callPhone(logger: Logger, phone: String) {
    if (phone.isBlank()) {
        Uni.showToast("暂无联系电话")
        return
    }
    runCatching { Uni.makePhoneCall(phone) }.onFailure {
        logger.error("[BooksetContactInfo] makeCall failed", it.message ?: "")
        Uni.showToast("拨打失败")
    }
}

/**
 * A positive member id is required by every server call and by the alias update; without one the
 * user is told to go back.
 */
private fun ensureMemberIdReady(logger: Logger, memberInfo: MutableState<MemberInfo>): Boolean {
    if (memberInfo.value.id > 0L) return true
    logger.warn("[BooksetContactInfo] memberId missing")
    Uni.showToast("成员标识缺失，请返回重试")
    return false
}

/**
 * Uses the stored id when positive; otherwise it takes the manager's current id and saves it into
 * the state only if that id is positive. A return value of 0 or less means no bookset is known.
 */
private fun resolveBooksetId(booksetInfo: MutableState<BooksetInfo>): Long {
    if (booksetInfo.value.bsId > 0L) return booksetInfo.value.bsId
    val bsId = booksetManagerService.currentBsId
    if (bsId > 0L) booksetInfo.value = booksetInfo.value.copy(bsId = bsId)
    return bsId
}

/**
 * Runs the database lookup on the IO dispatcher; a missing id or entity leaves the state
 * unchanged.
 */
private suspend fun enrichBooksetInfo(booksetInfo: MutableState<BooksetInfo>) {
    val bsId = resolveBooksetId(booksetInfo)
    if (bsId <= 0L) return
    val entity = withContext(Dispatchers.IO) { findBookset(bsId) } ?: return
    booksetInfo.value = toBooksetInfo(entity, booksetInfo.value)
}

/**
 * Loads the full bookset list and filters it in memory.
 */
private suspend fun findBookset(bsId: Long): BooksetEntity? {
    val userId = userService.user.userId
    val books = dbManager.listBooksetEntities()
    // Prefers a row for this bookset owned by the signed-in user (any owner if userId is 0 or
    // less), then any row with the same bookset id.
    return books.firstOrNull { it.bsId == bsId && (userId <= 0 || it.userId == userId) }
        ?: books.firstOrNull { it.bsId == bsId }
}

/**
 * Applies only when the member is the bookset uid and is also the signed-in user; the user's
 * non-blank fields then replace the member's.
 */
private fun applyMasterProfile(
    memberInfo: MutableState<MemberInfo>,
    booksetInfo: MutableState<BooksetInfo>,
) {
    val current = memberInfo.value
    if (current.uid <= 0L || current.uid != booksetInfo.value.uid) return
    val user = userService.user
    if (user.userId <= 0L || user.userId != current.uid) return
    // A non-blank name is kept; a blank one takes the user's nickname, so name "" with nickname
    // "A" gives "A".
    memberInfo.value = current.copy(
        phone = user.phone.ifBlank { current.phone },
        name = if (current.name.isBlank()) user.nickname.ifBlank { current.name } else current.name,
        nickname = user.nickname.ifBlank { current.nickname },
        avatar = user.portraitUrl.ifBlank { current.avatar },
    )
}

/**
 * Accepts a Kotlin map, a JSONObject or a JSON string; other types and unparsable strings give
 * null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Keeps key order and turns JSONObject.NULL into a Kotlin null; nested objects and arrays are left
 * as they are.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        val item = opt(key)
        result[key] = if (item == JSONObject.NULL) null else item
    }
    return result
}

/**
 * Fractions are cut toward zero (3.9 gives 3); strings are trimmed and parsed (" 42 " gives 42,
 * "abc" gives the fallback); true gives 1 and false gives 0.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> fallback
    is Long -> value
    is Int -> value.toLong()
    is Double -> value.toLong()
    is Float -> value.toLong()
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: fallback
    is Boolean -> if (value) 1L else 0L
    else -> fallback
}

/**
 * Numbers and booleans become their text form, so a double 1 becomes "1.0"; maps, lists and other
 * types give the fallback.
 */
private fun asString(value: Any?, fallback: String = ""): String = when (value) {
    null, JSONObject.NULL -> fallback
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> fallback
}

/**
 * Numbers are truncated first, so 0.5 is false. A non-blank string is false only for "0", "false"
 * (any case), "否" or "关闭"; any other text such as "1" is true.
 */
private fun asBoolean(value: Any?, fallback: Boolean = false): Boolean = when (value) {
    null, JSONObject.NULL -> fallback
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value.trim().let { if (it.isBlank()) fallback else it != "0" && !it.equals("false", true) && it != "否" && it != "关闭" }
    else -> fallback
}
