/*
 * Shows the screen for a verified identity. A card lists the expiry date, the name and a masked ID
 * number, and two rows below it handle electronic-contract authorization and renewal. All data
 * comes from userService.user.identity, read at composition, and nothing here writes it back. The
 * more button opens an action sheet that leads to reAuthDetail or onDel. The contract row calls
 * onAuth, which requests a link on the IO dispatcher and opens it in the web page route. The
 * renewal row only navigates inside the window computed by isIdentityRenewalAvailable.
 */
package cn.valrorio.payment.pages.payment.idcard.result

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText

import java.time.LocalDate

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Routes handed to onNavigate; the web page route receives title and uri parameters, the identity
 * routes receive an empty map.
 */
private const val COMMON_WEBPAGE_ROUTE = "pages/common/webpage/webpage"

private const val IDCARD_ROUTE = "pages/payment/idcard/idcard"

private const val IDCARD_LOGOUT_ROUTE = "pages/payment/idcard/logout/logout"

/**
 * Red marks the renewal action when available, green marks positive status text, and grey marks
 * renewal outside its window.
 */
private val ResultRed = Color(0xFFC40000)

private val ResultGreen = Color(0xFF008000)

private val ResultDisabled = Color(0xFFA9A9A9)

/**
 * onBack is wired to the NavBar and is also passed through onDel to deleteIdcard; onNavigate
 * receives a route plus its parameter map.
 */
@Composable
fun ResultPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    val scope = rememberCoroutineScope()
    val verticalScrollState = rememberScrollState()

    // info and contract may be null, so every read below falls back to an empty string or a
    // null-safe check.
    val identity = userService.user.identity
    val info = identity.info
    val contract = identity.contract
    val idcard = info?.idcard
    // Keyed on the raw ID, so masking reruns only when the number changes; an 18-character ID
    // keeps its first and last 3 characters around 12 asterisks.
    val safeIdcard = remember(idcard) { maskIdcard(idcard.orEmpty()) }
    // Not remembered, so it is checked against today's date on each recomposition; an empty or
    // unparseable end time gives false and disables renewal.
    val renewable = isIdentityRenewalAvailable(info?.endTime.orEmpty())

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val titleColor = colorResource(R.color.color_333333)
    val subtleColor = colorResource(R.color.color_8B8B8B)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val arrowColor = colorResource(R.color.color_000000)

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        NavBar(
            title = "个人实名认证",
            onBackClick = onBack,
            rightButton = {
                ResultMoreButton(
                    onReAuth = { reAuthDetail(onNavigate) },
                    onDelete = {
                        onDel(scope, onBack)
                    }
                )
            }
        )

        // weight(1f) gives this column the space left under the NavBar, so only the content
        // scrolls while the bar stays fixed.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(verticalScrollState).background(pageBackground),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Modifier order matters: the first padding is an outer margin above the rounded card,
            // and the last padding adds inner bottom space on the white fill.
            Column(
                modifier = Modifier.fillMaxWidth(0.87f)
                    .padding(top = 20.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(cardBackground)
                    .padding(bottom = 35.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.identity),
                    contentDescription = null,
                    modifier = Modifier.padding(top = 35.dp, bottom = 10.dp).size(65.dp)
                )
                Text(
                    text = "已认证",
                    modifier = Modifier.padding(bottom = 25.dp),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = titleColor
                )
                ResultInfoRow(
                    label = "个人实名认证有效期",
                    value = info?.endTime.orEmpty(),
                    valueColor = ResultGreen,
                    labelColor = titleColor,
                    dividerColor = borderColor
                )
                ResultInfoRow(
                    label = "姓名",
                    value = info?.name.orEmpty(),
                    valueColor = subtleColor,
                    labelColor = titleColor,
                    dividerColor = borderColor
                )
                ResultInfoRow(
                    label = "身份证号",
                    value = safeIdcard,
                    valueColor = subtleColor,
                    labelColor = titleColor,
                    dividerColor = borderColor
                )
            }

            // clickable sits after clip so the ripple follows the rounded card, and before the
            // inner padding so the padded area is still tappable.
            Row(
                modifier = Modifier.fillMaxWidth(0.87f)
                    .padding(top = 20.dp)
                    .height(45.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(cardBackground)
                    .clickable { onAuth(scope, onNavigate) }
                    .padding(start = 15.dp, end = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "电子合同实名认证",
                    color = titleColor,
                    fontSize = 14.sp
                )
                Spacer(modifier = Modifier.weight(1f))
                // The status is shown only when non-blank; onAuth treats the exact text 已认证 as
                // already done.
                if (!contract?.status.isNullOrBlank()) {
                    Text(
                        text = contract?.status.orEmpty(),
                        modifier = Modifier.padding(end = 5.dp),
                        color = ResultGreen,
                        fontSize = 14.sp
                    )
                }
                Icon(symbol = "\ueac3", iconSize = 14f, iconColor = arrowColor)
            }

            Row(
                modifier = Modifier.fillMaxWidth(0.87f)
                    .padding(top = 20.dp)
                    .height(45.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(cardBackground)
                    .clickable {
                        // renewable is the value captured at the last composition; outside the
                        // window the tap only shows a toast.
                        if (renewable) {
                            onNavigate(IDCARD_ROUTE, emptyMap())
                        } else {
                            Uni.showToast("请在到期日期之前30天内提前续期认证")
                        }
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "续期认证",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (renewable) ResultRed else ResultDisabled
                )
            }

            Spacer(modifier = Modifier.height(50.dp))
        }
    }
}

/**
 * Values of 6 characters or fewer are returned unchanged, since the kept 3-character head and tail
 * would leave nothing to hide; 1234567 becomes 123*567.
 */
private fun maskIdcard(idcard: String): String {
    if (idcard.length <= 6) return idcard
    return idcard.take(3) + "*".repeat(idcard.length - 6) + idcard.takeLast(3)
}

/**
 * Finds the first four-digit year followed by month and day, separated by any runs of non-digits,
 * so 2030-05-20, 2030/5/20 and 2030年05月20日 all parse. Returns true from 30 days before expiry
 * onward, including after expiry; for 2030-05-20 the window opens on 2030-04-20.
 */
private fun isIdentityRenewalAvailable(endTime: String, today: LocalDate = LocalDate.now()): Boolean {
    val matched = Regex("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})").find(endTime.trim()) ?: return false
    // LocalDate.of throws for out-of-range fields such as month 13 or February 30; runCatching
    // turns that into false instead of crashing composition.
    val expireDate = runCatching {
        LocalDate.of(
            matched.groupValues[1].toInt(),
            matched.groupValues[2].toInt(),
            matched.groupValues[3].toInt()
        )
    }.getOrNull() ?: return false
    return !today.isBefore(expireDate.minusDays(30))
}

/**
 * Reads code, and passes the status field, converted the same way, as the argument to asInt.
 */
internal fun responseCode(map: Map<String, Any?>): Int = map["code"].asInt(map["status"].asInt())

/**
 * A msg that is missing, blank or whitespace-only yields the fallback, so failure toasts always
 * show some text.
 */
internal fun responseMessage(map: Map<String, Any?>, fallback: String): String = map["msg"].asText(fallback).trim().ifBlank { fallback }

/**
 * A non-blank string in data is used directly as the link. Otherwise data is read as a map and the
 * first non-blank of uri, url and item is returned. If all are blank the result is an empty
 * string, which onAuth reports as an invalid link.
 */
private fun resolveAuthUri(data: Any?): String {
    val normalized = data.asText().trim()
    if (data is String && normalized.isNotBlank()) return normalized
    val dataMap = data.asMap().orEmpty()
    return dataMap["uri"].asText().trim()
        .ifBlank { dataMap["url"].asText().trim() }
        .ifBlank { dataMap["item"].asText().trim() }
}

private fun showPrimaryConfirm(
    title: String,
    content: String,
    confirmText: String,
    cancelText: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit = {}
) {
    // Any result whose confirm is false runs onCancel, which does nothing unless a caller supplies
    // it.
    Uni.showModal(title, content, showCancel = true, cancelText = cancelText, confirmText = confirmText) { result ->
        if (result.confirm) {
            onConfirm()
        } else {
            onCancel()
        }
    }
}

/**
 * The masked ID is read again from userService at tap time. When the contract's fadada flag is
 * true, a notice with a copy-link action is shown and the method returns. Otherwise the second
 * dialog's confirm opens the logout guide and its cancel starts identity verification again.
 */
private fun reAuthDetail(onNavigate: (String, Map<String, Any?>) -> Unit) {
    val idcard = maskIdcard(userService.user.identity.info?.idcard.orEmpty())
    if (userService.user.identity.contract?.fadada == true) {
        showPrimaryConfirm(
            title = "系统提示",
            content = "当前手机号已和${idcard}身份证号绑定，如需更换身份认证信息，请先登录法大大官网并注销账号（使用当前手机号登录），或修改法大大绑定的手机号（把当前手机号与法大大账号解绑），上述任意方式操作之后再回到示例APP重新实名认证即可！",
            confirmText = "复制法大大官网",
            cancelText = "确定",
            onConfirm = {
                Uni.setClipboardData("https://www.fadada.com/")
                Uni.showSuccessToast("已复制")
            }
        )
        return
    }

    showPrimaryConfirm(
        title = "系统提示",
        content = "当前手机号已和${idcard}身份证号绑定，如需更换身份认证信息，请先登录E签宝官网并注销账号（使用当前手机号登录），或修改E签宝绑定的手机号（把当前手机号与E签宝账号解绑），上述任意方式操作之后再回到示例APP重新实名认证即可！",
        confirmText = "解绑E签宝教程",
        cancelText = "重新认证",
        onConfirm = { onNavigate(IDCARD_LOGOUT_ROUTE, emptyMap()) },
        onCancel = { onNavigate(IDCARD_ROUTE, emptyMap()) }
    )
}

private fun onAuth(scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit) {
    val contract = userService.user.identity.contract
    // Exact text match; any other status, including a null contract, goes on to the request.
    if (contract?.status == "已认证") {
        Uni.showSuccessToast("已认证")
        return
    }

    // Both flags true gives an empty type, esign alone gives "fadada", and anything else,
    // including a null contract, gives "esign".
    val type = when {
        // After the esign check contract is smart-cast to non-null, so fadada needs no safe call.
        contract?.esign == true && contract.fadada -> ""
        contract?.esign == true -> "fadada"
        else -> "esign"
    }

    scope.launch {
        try {
            Uni.showLoading()
            // The request runs off the main thread; the loader is hidden on every exit: here on
            // return, and in each catch branch.
            val body = withContext(Dispatchers.IO) { personalAuthResponse(type) }
            Uni.hideLoading()
            if (responseCode(body) == 200) {
                val uri = resolveAuthUri(body["data"])
                if (uri.isNotBlank()) {
                    onNavigate(COMMON_WEBPAGE_ROUTE, mapOf("title" to "授权", "uri" to uri))
                } else {
                    Uni.showFailToast("授权链接无效")
                }
            } else {
                Uni.showFailToast(responseMessage(body, "操作失败"))
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (_: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * The delete only starts after confirmation and runs in the page scope, so it is cancelled if the
 * page leaves composition; onDelete is handed to deleteIdcard.
 */
private fun onDel(scope: CoroutineScope, onDelete: () -> Unit) {
    showPrimaryConfirm(
        title = "系统提示",
        content = "确定删除此个人实名认证吗？",
        confirmText = "确定",
        cancelText = "取消",
        onConfirm = {
            scope.launch { deleteIdcard(onDelete) }
        }
    )
}

@Composable
private fun ResultMoreButton(onReAuth: () -> Unit, onDelete: () -> Unit) {
    Box(
        modifier = Modifier.width(60.dp)
            .height(44.dp)
            .clickable {
                val itemList = listOf("重新认证", "删除")
                // The tap index is mapped back to its label; getOrNull makes any index outside the
                // list, for example a cancel, do nothing.
                Uni.showActionSheet(itemList, cancelText = "取消") { selected ->
                    when (itemList.getOrNull(selected.tapIndex)) {
                        "重新认证" -> onReAuth()
                        "删除" -> onDelete()
                    }
                }
            }
            .padding(end = 15.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        val dotColor = colorResource(R.color.color_333333)
        // Three dots of 2dp radius at x = 3, 11 and 19dp, vertically centred, leave 1dp free at
        // each end of the 22dp width.
        Canvas(modifier = Modifier.size(width = 22.dp, height = 8.dp)) {
            val radius = 2.dp.toPx()
            val centerY = size.height / 2f
            listOf(3.dp, 11.dp, 19.dp).forEach { centerX ->
                drawCircle(
                    color = dotColor,
                    radius = radius,
                    center = Offset(centerX.toPx(), centerY)
                )
            }
        }
    }
}

/**
 * Puts a label and a value on one line with a thin divider underneath.
 */
@Composable
private fun ResultInfoRow(
    label: String,
    value: String,
    valueColor: Color,
    labelColor: Color,
    dividerColor: Color
) {
    // Takes 0.78 of the card's width, and the card itself is 0.87 of the screen width.
    Column(modifier = Modifier.fillMaxWidth(0.78f)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = labelColor,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.weight(1f))
            // The fixed 175dp width, right alignment and single-line ellipsis cut long values off
            // instead of letting them push the label aside.
            Text(
                text = value,
                modifier = Modifier.width(175.dp),
                color = valueColor,
                fontSize = 12.sp,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
    }
}
