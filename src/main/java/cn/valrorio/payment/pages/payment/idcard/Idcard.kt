/*
 * Runs personal verification in two stages: paying for a product, then verifying. Three states
 * pick the stage: free comes from the server, paid comes from the order check for the selected
 * product, and canAuth is true when either one is. The same button pays while canAuth is false and
 * starts verification once it is true. A paid report from the cashier bumps reload, which reruns
 * the order check and can switch the page to verification. Starting verification sets authStarted
 * before opening the auth page; a lifecycle observer catches the return on resume, and the result
 * page opens only after the server confirms the user is verified.
 */
package cn.valrorio.payment.pages.payment.idcard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.IdcardAuthItem
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.pages.payment.invoice.invoice.payThroughCashier
import cn.valrorio.payment.pages.payment.live_streaming.resolveContractAuthUri
import cn.valrorio.payment.services.paymentService
import cn.valrorio.payment.services.responseCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Personal real-name verification (个人实名认证): the products on offer, bought through the cashier
 * unless the server answers that the user's verification is free (idcardAuth/getFree) or the
 * picked product is paid (idcardAuth/check/order). Then the verification runs on the personal auth link (for the route's
 * bookId, as the contract pages send it), and once the server answers the user verified
 * (user/check/ifAuthSuccess) the result page opens.
 * The route's vipFree is not read: the page asks the server itself, so no flag grants a free use;
 * nor is the contract pages' level, which no call takes.
 */
@Composable
fun PaymentIdcardPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once per params and sent with the auth link request.
    val bookId = remember(params) { params["bookId"].asLong() }
    val items = remember(params) { mutableStateOf<List<IdcardAuthItem>>(emptyList()) }
    val selectedIndex = remember(params) { mutableIntStateOf(0) }
    val free = remember(params) { mutableStateOf(false) }
    // True only when the selected product's order check returns true. It keeps its previous value
    // until a new check finishes.
    val paid = remember(params) { mutableStateOf(false) }
    // Counts the cashier's paid reports, each of which reads the order's state again.
    val reload = remember(params) { mutableIntStateOf(0) }
    val paymentCallbackId = remember(params) { mutableStateOf("") }
    // Kept while the auth link's page is shown, so the return to this page checks the verification.
    val authStarted = rememberSaveable(params) { mutableStateOf(false) }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    // The items and the free flag share one try block. If the items request throws, free is never
    // requested and stays false, so the page can only offer payment.
    LaunchedEffect(params) {
        try {
            items.value = withContext(Dispatchers.IO) { paymentService.getIdcardAuthItems() }
            free.value = withContext(Dispatchers.IO) { paymentService.getIdcardFree() }
        } catch (e: Exception) {
            logger.error("[PaymentIdcardPage] load error", e.message)
        }
    }

    val item = items.value.getOrNull(selectedIndex.intValue)
    // Reruns when the selected product changes or reload is bumped. For example, reload going from
    // 0 to 1 after a paid report asks the server again about that product. A null item sets paid
    // to false without a request, and any answer other than true counts as not paid.
    LaunchedEffect(item, reload.intValue) {
        paid.value = item != null && withContext(Dispatchers.IO) { paymentService.checkIdcardOrder(item.idcardId) } == true
    }

    DisposableEffect(lifecycleOwner) {
        // Back from the auth link's page: the server tells whether the user is verified now.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && authStarted.value) {
                authStarted.value = false
                scope.launch { openResultIfVerified(onNavigate) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Either state turns the button into verification; in the label below, free takes precedence
    // over paid.
    val canAuth = free.value || paid.value
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = "个人实名认证", onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Image(
                painter = painterResource(id = R.drawable.identity),
                contentDescription = null,
                modifier = Modifier.padding(top = 20.dp).size(65.dp)
            )
            if (canAuth) {
                Text(
                    text = if (free.value) "免费认证" else "已支付",
                    color = secondaryTextColor,
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
            items.value.forEachIndexed { index, it ->
                val selected = index == selectedIndex.intValue
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(cardBackground)
                        .border(1.dp, if (selected) IdcardRed else dividerColor, RoundedCornerShape(10.dp))
                        .clickable { selectedIndex.intValue = index }
                        .padding(horizontal = 15.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = it.name, color = primaryTextColor, fontSize = displayService.getFontSize(15f).sp)
                    Text(text = "¥${it.price}", color = IdcardRed, fontSize = displayService.getFontSize(15f).sp)
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardBackground)
        ) {
            HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(top = 6.dp, bottom = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(IdcardRed)
                        .clickable {
                            // Verification comes first, so a user who is free or has already paid
                            // is not sent to pay again. With neither and no product loaded, a tap
                            // does nothing.
                            when {
                                canAuth -> onAuthClick(scope, bookId, free.value, authStarted, onNavigate)
                                item != null -> onPayClick(scope, item, reload, paymentCallbackId, onNavigate)
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (canAuth) "立即认证" else "立即支付",
                        color = Color.White,
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * No onBack is passed, so the page stays. The paid report only bumps reload, and the order check
 * then decides what the button does next.
 */
private fun onPayClick(
    scope: CoroutineScope,
    item: IdcardAuthItem,
    reload: MutableIntState,
    paymentCallbackId: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    scope.launch {
        Uni.showLoading()
        val order = withContext(Dispatchers.IO) { paymentService.unifiedIdcardOrder(item) }
        Uni.hideLoading()
        if (order == null) {
            Uni.showModal("提示", "获取订单信息失败", showCancel = false, confirmText = "知道了")
            return@launch
        }
        // A paid order reads the order's state from the server again, which turns the page to the
        // verification.
        payThroughCashier("idcard-page-payment", "IDCARD", order.toRouteMap(), paymentCallbackId, onNavigate) { reload.intValue++ }
    }
}

/**
 * Opens the personal auth link in the contract auth page, as the live-streaming page's identity
 * auth does; free goes as the server answered it.
 */
private fun onAuthClick(
    scope: CoroutineScope,
    bookId: Long,
    free: Boolean,
    authStarted: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Runs in the page's scope, with a loading indicator shown around the auth link request.
    scope.launch {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) { paymentService.getPersonalAuth2Url(bookId = bookId, free = free) }
        Uni.hideLoading()
        // A non-200 reply shows the server's msg, or a default text when msg is missing, and
        // nothing opens.
        if (response.responseCode() != 200) {
            Uni.showFailToast(response["msg"].asText("操作失败"))
            return@launch
        }
        // A blank link from resolveContractAuthUri counts as a failure, so the auth page never
        // opens with an empty uri.
        val uri = resolveContractAuthUri(response["data"])
        if (uri.isBlank()) {
            Uni.showFailToast("授权链接无效")
            return@launch
        }
        // Set before navigating, so the resume on return from the auth page sees it and runs the
        // check.
        authStarted.value = true
        onNavigate(AUTH_ROUTE, mapOf("uri" to uri))
    }
}

/**
 * Called on each return from the auth page. An unverified answer ends here silently: the user
 * stays on this page with authStarted already cleared.
 */
private suspend fun openResultIfVerified(onNavigate: (String, Map<String, Any?>) -> Unit) {
    if (!withContext(Dispatchers.IO) { paymentService.checkIdcardAuthSuccess() }) return
    // The result page shows the identity that the refreshed user holds.
    withContext(Dispatchers.IO) { userService.refreshUserInfo() }
    onNavigate(RESULT_ROUTE, emptyMap())
}

private val IdcardRed = Color(0xFFC40000)

/**
 * The auth page that the contract pages also use; it receives the resolved link as uri.
 */
private const val AUTH_ROUTE = "pages/book/contract/setting/info/auth/auth"

private const val RESULT_ROUTE = "pages/payment/idcard/result/result"

private val logger = Logger("PaymentIdcardPage")
