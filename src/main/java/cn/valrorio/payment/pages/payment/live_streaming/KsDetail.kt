/*
 * Shows one KsAccount taken from the "info" route parameter, refreshes it from the account list by
 * id, and offers unbind and modify actions based on its status. The page composable parses params
 * once per params value and keeps the account in a mutable state. A launched effect and a resume
 * observer both call loadInfo, which replaces that state with the matching list entry. Status
 * decides which nav buttons, card rows and tip texts appear: 1 shows unbind and modify, 2 shows
 * modify and the failure reason, and 0 shows the pending tip.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.payment.services.paymentService
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.asMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * openModify opens this route and passes the current account as a map under "info", the same key
 * this page reads.
 */
private const val KS_INFO_ROUTE = "pages/payment/live-streaming/ksInfo"
/**
 * Rendered only while status is 0.
 */
private const val KsPendingTip =
    "\u6e29\u99a8\u63d0\u793a\uff1a\u4ee5\u4e0a\u63d0\u4ea4\u7684\u5feb\u624b\u8d26\u53f7\u6b63\u5728\u5ba1\u6838\u4e2d\uff08\u4e00\u822c\u5de5\u4f5c\u65e524\u5c0f\u65f6\u5185\u5ba1\u6838\u597d\uff09\uff0c\u5ba1\u6838\u901a\u8fc7\u540e\u5373\u53ef\u6302\u8f7d\uff1b\u5982\u6709\u5176\u4ed6\u7591\u95ee\u8bf7\u54a8\u8be2\u8f66\u5546\u8bb0\u5ba2\u670d\u3002"
/**
 * Used for the status line whenever status is not 1, and for every tip text.
 */
private val KsDetailRed = Color(0xFFC40000)
private val logger = Logger("PaymentLiveStreamingKsDetailPage")

@Composable
fun PaymentLiveStreamingKsDetailPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, options: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // Keyed on params, so a new params map is parsed again while plain recompositions reuse the
    // result. A missing "info" key also yields null here and falls back to a default KsAccount
    // below.
    val account = remember(params) { toKsAccountOrNull(params["info"]) }
    // Exits only when "info" was supplied but could not be converted. An absent key is not treated
    // as an error.
    val shouldExit = remember(params) { params.containsKey("info") && account == null }
    // The state holder is rebuilt when params change, so a copy refreshed by loadInfo lasts only
    // as long as the same params.
    val info = remember(params) { 
        mutableStateOf(account ?: KsAccount()) 
    }
    
    // Color resources
    val colorF0 = colorResource(R.color.color_F0F0F0)
    val colorFFFFFF = colorResource(R.color.color_FFFFFF)
    val color000000 = colorResource(R.color.color_000000)
    val color333333 = colorResource(R.color.color_333333)
    val color8B8B8B = colorResource(R.color.color_8B8B8B)
    val colorDCDCDC = colorResource(R.color.color_DCDCDC)
    
    // Fetches the whole account list on the IO dispatcher and keeps the entry whose id equals the
    // id read when the call started. If no entry matches, the state is left unchanged. Errors are
    // only logged and never reach the user.
    fun loadInfo() {
        val currentId = info.value.id
        // An id of zero or below cannot match a stored account, so no request is made.
        if (currentId <= 0L) return
        scope.launch {
            try {
                val items = withContext(Dispatchers.IO) { loadKsAccounts() }
                items.find { it.id == currentId }?.let {
                    info.value = it
                }
            } catch (e: Exception) {
                logger.error("[KsDetail] get error", e.message)
            }
        }
    }

    // Sends a snapshot of the current state. Changes made on the target page reach this page only
    // through the resume reload.
    fun openModify() {
        onNavigate(
            KS_INFO_ROUTE,
            mapOf("info" to info.value.toRouteMap())
        )
    }
    
    // Falls back to the default text when the message is blank; a session problem is shown as a plain toast
    fun showMessage(message: String, fallback: String) {
        // For example, an exception with a null message reaches here as "", so the fallback text
        // is shown instead.
        val text = if (message.isNotBlank()) message else fallback
        // Only this exact text takes the plain toast path. Every other message, including the
        // fallback, uses the failure toast.
        if (text == "用户信息异常，请重新登录") {
            Uni.showToast(text)
            return
        }
        Uni.showFailToast(text)
    }

    // Handle route validation and initial load
    LaunchedEffect(shouldExit, info.value.id) {
        if (shouldExit) {
            Uni.showFailToast("页面参数错误")
            // The short pause lets the failure toast appear before the page is popped.
            delay(300)
            onBack()
        } else {
            loadInfo()
        }
    }

    // Reload whenever the page resumes
    DisposableEffect(lifecycleOwner, shouldExit, info.value.id) {
        // Reads the shouldExit value captured at registration, so a page with bad params never
        // reloads on resume.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !shouldExit) {
                loadInfo()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    
    // Checks the id, asks for confirmation in a modal, then calls the service on the IO
    // dispatcher. The page goes back only on success, and any failure is routed to showMessage
    // with the unbind fallback.
    fun confirmUnbind() {
        if (info.value.id <= 0L) {
            Uni.showToast("账号信息异常")
            return
        }
        
        Uni.showModal(
            title = "提示",
            content = "确定解绑吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定"
        ) { result ->
            if (result.confirm) {
                scope.launch {
                    try {
                        // A result with success false is turned into a thrown exception carrying
                        // the server message, so one catch handles both thrown errors and rejected
                        // results. A blank message ends in the fallback text.
                        withContext(Dispatchers.IO) { paymentService.unbindKsAccount(info.value.id) }.also { if (!it.success) error(it.message) }
                        onBack()
                    } catch (e: Exception) {
                        showMessage(e.message ?: "", "解绑失败")
                    }
                }
            }
        }
    }
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorF0),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // NavBar
        NavBar(
            title = "快手账号详情",
            titleColor = color333333,
            backIconColor = color333333,
            navBackgroundColor = colorFFFFFF,
            onBackClick = onBack,
            rightButton = if (info.value.status == 1 || info.value.status == 2) {
                {
                    // Only statuses 1 and 2 get nav actions. Every other status passes null, so
                    // the NavBar has no right button.
                    KsDetailRightActions(
                        status = info.value.status,
                        textColor = color333333,
                        onUnbind = { confirmUnbind() },
                        onModify = { openModify() }
                    )
                }
            } else {
                null
            }
        )
        
        // Content area
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .background(colorF0),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 账号信息卡片
            KsDetailCard(
                info = info.value,
                cardBackground = colorFFFFFF,
                primaryTextColor = color000000,
                subTextColor = color8B8B8B,
                dividerColor = colorDCDCDC
            )
            
            // Statuses 0 and 2 are exclusive, so at most one tip appears.
            if (info.value.status == 0) {
                KsDetailTipText(
                    text = KsPendingTip
                )
            }
            // The reason is appended as-is, so an empty reason still shows the prefix.
            if (info.value.status == 2) {
                KsDetailTipText(
                    text = "失败原因：${info.value.reason}"
                )
            }
            
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

/**
 * Status 1 shows unbind and modify with a 12dp gap between them, and status 2 shows modify only.
 * Any other value renders an empty 44dp row.
 */
@Composable
private fun KsDetailRightActions(
    status: Int,
    textColor: Color,
    onUnbind: () -> Unit,
    onModify: () -> Unit
) {
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (status == 1) {
            // 解绑按钮
            KsDetailNavAction(
                text = "解绑",
                textColor = textColor,
                onClick = onUnbind
            )
            
            // 修改按钮
            KsDetailNavAction(
                text = "修改",
                textColor = textColor,
                onClick = onModify,
                modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
            )
        } else if (status == 2) {
            // 修改按钮
            KsDetailNavAction(
                text = "修改",
                textColor = textColor,
                onClick = onModify
            )
        }
    }
}

/**
 * Renders a bold, single-line, clickable label whose 16sp base size is scaled by the display
 * service.
 */
@Composable
private fun KsDetailNavAction(
    text: String,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier.clickable { onClick() },
        color = textColor,
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * Stacks the icon, the status line (primary color only when bound, red otherwise), the account and
 * name rows, and a validity row. The card fills the width left after 15dp side padding, up to
 * 420dp.
 */
@Composable
private fun KsDetailCard(
    info: KsAccount,
    cardBackground: Color,
    primaryTextColor: Color,
    subTextColor: Color,
    dividerColor: Color
) {
    Column(
        modifier = Modifier
            .padding(start = 15.dp, top = 20.dp, end = 15.dp, bottom = 0.dp)
            .fillMaxWidth()
            .widthIn(max = 420.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(cardBackground)
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 快手图标
        Image(
            painter = painterResource(R.drawable.ks_link),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 0.dp, top = 35.dp, end = 0.dp, bottom = 10.dp)
                .size(60.dp)
        )
        
        // 状态文本
        Text(
            text = ksStatusText(info),
            modifier = Modifier
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 25.dp),
            color = if (info.status == 1) primaryTextColor else KsDetailRed,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        
        // 信息行
        KsDetailInfoRow(
            label = "绑定快手账号",
            value = info.ksAccount,
            primaryTextColor = primaryTextColor,
            subTextColor = subTextColor,
            dividerColor = dividerColor
        )
        
        KsDetailInfoRow(
            label = "绑定快手账号名称",
            value = info.ksName,
            primaryTextColor = primaryTextColor,
            subTextColor = subTextColor,
            dividerColor = dividerColor
        )
        
        // The end time is shown only for bound accounts.
        if (info.status == 1) {
            KsDetailInfoRow(
                label = "绑定有效期",
                value = info.endTime,
                primaryTextColor = primaryTextColor,
                subTextColor = subTextColor,
                dividerColor = dividerColor
            )
        }
    }
}

/**
 * The row takes 78.7% of the card width. The value column is fixed at 175dp and right-aligned over
 * up to two lines, and the label gets what remains. For example, a 400dp card gives a row of about
 * 315dp, which leaves the label about 140dp.
 */
@Composable
private fun KsDetailInfoRow(
    label: String,
    value: String,
    primaryTextColor: Color,
    subTextColor: Color,
    dividerColor: Color
) {
    Column(
        modifier = Modifier.fillMaxWidth(0.787f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = primaryTextColor,
                fontSize = getDisplayService().getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            
            Text(
                text = value,
                modifier = Modifier.width(175.dp),
                color = subTextColor,
                fontSize = getDisplayService().getFontSize(12f).sp,
                textAlign = TextAlign.End,
                lineHeight = getDisplayService().getFontSize(16f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        
        // A half-dp rule under every row separates the rows.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
    }
}

/**
 * Full-width red note with 39dp start and 21dp end padding, scaled like the other texts.
 */
@Composable
private fun KsDetailTipText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 39.dp, top = 20.dp, end = 21.dp, bottom = 0.dp),
        color = KsDetailRed,
        fontSize = getDisplayService().getFontSize(13f).sp,
        lineHeight = getDisplayService().getFontSize(16f).sp
    )
}

/**
 * Status -1 and 3 have labels but get no nav actions or tips. Unknown codes return an empty
 * string, which leaves the status line blank.
 */
private fun ksStatusText(info: KsAccount): String {
    return when (info.status) {
        0 -> "快手官方审核中"
        1 -> "已绑定"
        2 -> "审核失败"
        3 -> "申请解绑中"
        -1 -> "已过期"
        else -> ""
    }
}

/**
 * Accepts either a KsAccount instance or a value that asMap turns into a non-empty map. An empty
 * map, or a value asMap cannot convert, returns null, which makes the page exit when the key was
 * present.
 */
private fun toKsAccountOrNull(value: Any?): KsAccount? {
    if (value == null) return null
    if (value is KsAccount) return value
    val map = value.asMap()
    if (map != null) {
        return if (map.isEmpty()) null else KsAccount(map)
    }
    return null
}
