/*
 * Shows a bookset invitation page: on first composition it reads an invite token from the route
 * parameters, parses the inviter's user id and bookset id out of it, and asks the server for the
 * inviter's name and the bookset title, which fill the card. The card's button posts a join
 * application for the current user. The two ids are held in MutableState objects so the plain
 * parser function can write them and the composable reads them back. Loosely typed route and
 * response values go through the as* helpers, which turn JSON objects, numbers, strings and nulls
 * into maps, longs or strings, or into defaults instead of throwing.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * "code" wins; "status" is read only when "code" is absent or null. So {"status":"200"} gives 200.
 * With neither key the result is 0, which never equals 200, so callers treat that as failure.
 */
private fun responseCode(map: Map<String, Any?>): Int {
    return asLong(map["code"] ?: map["status"], 0L).toInt()
}

/**
 * A numeric msg is turned into its text. A missing or blank msg falls back to defaultValue.
 */
private fun responseMsg(map: Map<String, Any?>, defaultValue: String): String {
    val msg = asString(map["msg"], defaultValue)
    return msg.ifBlank { defaultValue }
}

// 从当前页面参数兼容读取邀请 token。
private fun pickTokenFromRoute(map: Map<String, Any?>): String {
    // Keys are tried in this order and the first non-blank value wins. Top-level keys are checked
    // before anything under "param". For example, {"token":" ","param":{"data":"a-1-2"}} yields
    // "a-1-2", because the trimmed blank token is skipped.
    listOf("data", "token", "inviteData").forEach { key ->
        val value = asTokenString(map[key])
        if (value.isNotBlank()) return value
    }
    // "param" may be a map, a JSONObject or a JSON string; asMap accepts all three.
    val nested = asMap(map["param"])
    if (nested != null) {
        listOf("data", "token", "inviteData").forEach { key ->
            val value = asTokenString(nested[key])
            if (value.isNotBlank()) return value
        }
    }
    // An empty result means no token was found; parseInviteToken rejects it.
    return ""
}

// Invite 页面

@Composable
fun BooksetInvitePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BooksetInvitePage") }
    val coroutineScope = rememberCoroutineScope()

    var info by remember { mutableStateOf(InviteInfo()) }
    // Each id is kept as a MutableState object, not only as a delegated var, so it can be passed
    // to parseInviteToken, which writes .value directly. The vars on the following lines read the
    // same state.
    val inviteUserIdState = remember { mutableStateOf(0L) }
    var inviteUserId by inviteUserIdState
    val inviteBsIdState = remember { mutableStateOf(0L) }
    var inviteBsId by inviteBsIdState
    // This stays 0 until the effect loads it, and applyJoin treats 0 as invalid.
    var currentUserId by remember { mutableStateOf(0L) }
    // LaunchedEffect restarts whenever params changes. This remembered flag makes the token
    // parsing and info request run only once, so later params changes are ignored.
    var initialized by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }

    val scrollState = rememberScrollState()

    LaunchedEffect(params) {
        if (initialized) return@LaunchedEffect
        initialized = true
        currentUserId = getUserService().getRuntimeUserId()
        val token = pickTokenFromRoute(params)
        // If parsing fails, no request is sent; a modal is shown and the effect returns.
        val parsed = parseInviteToken(inviteUserIdState, inviteBsIdState, token)
        if (!parsed) {
            Uni.showModal(
                title = "提示",
                content = "邀请信息已失效",
                showCancel = false,
                confirmText = "确定"
            ) {
                if (it.confirm) onBack()
            }
            return@LaunchedEffect
        }
        // runCatching also catches CancellationException, so onFailure rethrows it. That lets
        // cancellation propagate when the page leaves composition, instead of showing the
        // expired-invite modal.
        runCatching {
            getHttpManager().post<Map<String, Any>>(
                url = "finance/member/applyInfo/get",
                data = mapOf("uid" to inviteUserId, "bsId" to inviteBsId)
            )
        }.onSuccess { response ->
            val data = response["data"]
            // data may arrive as a map, a JSONObject or a JSON string.
            val dataMap = asMap(data)
            val code = responseCode(response)
            // The card is filled only when code is 200 and data is an object. Code 200 with
            // missing or non-object data takes the toast branch.
            if (code == 200 && dataMap != null) {
                info = InviteInfo(
                    name = asString(dataMap["name"], ""),
                    bookset = asString(dataMap["bookset"], "默认账套").ifBlank { "默认账套" }
                )
            } else {
                Uni.showToast(responseMsg(response, "邀请信息异常"))
            }
        }.onFailure { e ->
            if (e is CancellationException) throw e
            logger.error("[BooksetInvite] load invite info error", e.message ?: "")
            Uni.showModal(
                title = "提示",
                content = "邀请信息已失效",
                showCancel = false,
                confirmText = "确定"
            ) {
                if (it.confirm) onBack()
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // applyJoin is a plain lambda; the network work runs in coroutineScope, which is tied to this
    // composable.
    val applyJoin: () -> Unit = {
        if (!submitting) {
            // All three ids must be positive. If any is still 0, for example because the token
            // failed to parse, the user gets the expired toast instead of a request.
            if (currentUserId > 0 && inviteUserId > 0 && inviteBsId > 0) {
                // An inviter id equal to the current user's id means the user is the inviter, so
                // nothing is sent.
                if (inviteUserId == currentUserId) {
                    Uni.showToast("您已在此账套中了")
                } else {
                    // submitting is set before launching, so a second tap is rejected by the check
                    // above and the button is disabled on recomposition. The finally block is the
                    // only place that clears it.
                    submitting = true
                    Uni.showLoading("正在申请")
                    coroutineScope.launch {
                        try {
                        // Same rethrow rule as the info request. Because this runCatching sits
                        // inside try, the finally still runs after a cancellation is rethrown.
                        runCatching {
                            getHttpManager().post<Map<String, Any>>(
                                url = "finance/member/apply",
                                data = mapOf(
                                    "uid" to inviteUserId,
                                    "bsId" to inviteBsId,
                                    "applyId" to currentUserId
                                )
                            )
                        }.onSuccess { response ->
                            val code = responseCode(response)
                            if (code == 200) {
                                Uni.showToast("已申请 待同意")
                                // This delay keeps the toast visible before leaving. If the
                                // coroutine is cancelled during the delay, onBack is not called,
                                // but finally still hides the loading indicator.
                                delay(1000)
                                onBack()
                            } else {
                                Uni.showToast(responseMsg(response, "申请失败"))
                            }
                        }.onFailure { e ->
                            if (e is CancellationException) throw e
                            logger.error("[BooksetInvite] submit apply error", e.message ?: "")
                            Uni.showToast("网络异常，请稍后再试")
                        }
                        } finally {
                        // Runs after both success and failure, and when the coroutine is
                        // cancelled, so the loading indicator is always hidden and submitting is
                        // always reset.
                        Uni.hideLoading()
                        submitting = false
                        }
                    }
                }
            } else {
                Uni.showToast("邀请信息已失效")
            }
        }
    }

    // The Box takes whatever height the NavBar leaves, through weight. It stacks the scrolling
    // content and the decorative image.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(cn.valrorio.finance.R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "账套邀请", onBackClick = onBack)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(cn.valrorio.finance.R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                InviteCard(
                    info = info,
                    submitting = submitting,
                    onSureClick = applyJoin
                )
                // The 80dp spacer lets the content scroll past the footer.
                BrandFooter()
                Spacer(modifier = Modifier.height(80.dp))
            }

            // The image is declared after the scrolling Column, so it draws on top and does not
            // scroll with it. At offset 55dp it spans x 55–90dp and y 55–147.5dp, crossing the
            // card's top edge, which sits 60dp down.
            Image(
                painter = painterResource(id = cn.valrorio.finance.R.drawable.invite),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = 55.dp, y = 55.dp)
                    .width(35.dp)
                    .height(92.5.dp),
                contentScale = ContentScale.FillBounds
            )
        }
    }
}

@Composable
private fun InviteCard(
    info: InviteInfo,
    submitting: Boolean,
    onSureClick: () -> Unit
) {
    // Modifier order matters: outer padding first, then shadow before clip so the shadow is not
    // clipped, then background and border inside the rounded shape, and inner padding last.
    val shape = RoundedCornerShape(7.5.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 60.dp, end = 20.dp, bottom = 0.dp)
            .shadow(elevation = 2.dp, shape = shape)
            .clip(shape)
            .background(colorResource(cn.valrorio.finance.R.color.color_FFFFFF))
            .border(width = 0.5.dp, color = colorResource(cn.valrorio.finance.R.color.color_DCDCDC), shape = shape)
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 35.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 85dp start padding clears the overlaid image. Text starts 20 + 15 + 85 = 120dp from
        // the box edge, past the image's right edge at 90dp.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 85.dp, top = 35.dp, end = 10.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all the row width left after "邀请您", so a long name is
            // ellipsized to one line rather than pushing the suffix out.
            Text(
                text = info.name,
                modifier = Modifier.weight(1f),
                color = colorResource(cn.valrorio.finance.R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(17f).sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "邀请您",
                modifier = Modifier.padding(start = 3.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                color = colorResource(cn.valrorio.finance.R.color.color_000000),
                fontSize = getDisplayService().getFontSize(17f).sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        Text(
            text = "加入以下会计账套",
            modifier = Modifier.fillMaxWidth()
                .padding(start = 85.dp, top = 10.dp, end = 10.dp, bottom = 0.dp),
            color = colorResource(cn.valrorio.finance.R.color.color_000000),
            fontSize = getDisplayService().getFontSize(13f).sp,
            textAlign = TextAlign.Start
        )
        Text(
            text = info.bookset,
            modifier = Modifier.fillMaxWidth()
                .padding(start = 0.dp, top = 35.dp, end = 0.dp, bottom = 0.dp),
            color = colorResource(cn.valrorio.finance.R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(20f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
                .height(1.dp)
                .background(colorResource(cn.valrorio.finance.R.color.color_C4A900))
        )

        // While submitting, the button turns grey and clickable is disabled, matching the guard in
        // applyJoin.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 30.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(
                    if (submitting) {
                        colorResource(cn.valrorio.finance.R.color.color_A9A9A9)
                    } else {
                        colorResource(cn.valrorio.finance.R.color.color_C40000)
                    }
                )
                .clickable(enabled = !submitting) { onSureClick() }
                .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "立即申请加入",
                color = colorResource(cn.valrorio.finance.R.color.color_keyboard_confirm_text),
                fontSize = getDisplayService().getFontSize(17f).sp
            )
        }
    }
}

@Composable
private fun BrandFooter() {
    // The 35dp end padding and End alignment pin the logo and caption to the right side.
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 0.dp, top = 50.dp, end = 35.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        Image(
            painter = painterResource(id = cn.valrorio.finance.R.drawable.valrorio),
            contentDescription = null,
            modifier = Modifier.width(70.dp).height(23.dp),
            contentScale = ContentScale.FillBounds
        )
        Text(
            text = "车商财务办公系统",
            modifier = Modifier.fillMaxWidth()
                .padding(start = 0.dp, top = 5.dp, end = 0.dp, bottom = 0.dp),
            color = colorResource(cn.valrorio.finance.R.color.color_272727),
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.End
        )
    }
}

/**
 * The token is split on "-" and needs at least three segments. Segment 0 is ignored, segment 1 is
 * the user id, segment 2 is the bookset id, and further segments are ignored. For example,
 * "x-12-34" sets 12 and 34 and returns true. "x-12" and "x-a-34" both return false; the second
 * because "a" parses to 0. Both states are written only when both ids are positive.
 */
private fun parseInviteToken(
    inviteUserId: MutableState<Long>,
    inviteBsId: MutableState<Long>,
    token: String
): Boolean {
    if (token.isBlank()) return false
    val segments = token.split("-")
    if (segments.size < 3) return false
    val uid = segments[1].toLongOrNull() ?: 0L
    val bsId = segments[2].toLongOrNull() ?: 0L
    return if (uid <= 0 || bsId <= 0) {
        false
    } else {
        inviteUserId.value = uid
        inviteBsId.value = bsId
        true
    }
}

/**
 * Map keys are converted with toString, so a null key becomes "null". A string that is not valid
 * JSON yields null, not an exception.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Only the top level is converted: nested objects stay JSONObject values, while JSONObject.NULL
 * becomes Kotlin null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val output = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        output[key] = opt(key).takeIf { it != JSONObject.NULL }
    }
    return output
}

/**
 * Non-integer numbers are truncated, so 200.9 becomes 200. Strings are trimmed, so " 200 " parses
 * to 200, but "200.0" falls back to defaultValue. true maps to 1 and false to 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Long -> value
        is Int -> value.toLong()
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers and booleans become their text, such as 3 becoming "3". Maps, lists and other types give
 * defaultValue.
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
 * Values are always trimmed, so a numeric token 12 becomes "12". Any other type, such as a nested
 * object, yields an empty string, which pickTokenFromRoute skips.
 */
private fun asTokenString(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is String -> value.trim()
        is Number, is Boolean -> value.toString().trim()
        else -> ""
    }
}
