/*
 * Assembles an SMS recharge page: a loader that either refreshes the target user's info and shop
 * counts or fetches the package list, depending on whether a package is already selected. Helpers
 * resolve the target user, count the owner's shops and choose the starting selection, and
 * composables draw the header, package grid and cards, recharge notes and bottom bar. State sits
 * in MutableState holders passed in by the caller: the loader writes them and the composables get
 * plain values and callbacks. The stored pay handler checks selection and agreement, queries the
 * balance, runs a pay check, then fills the pay-for options, whose success callback reloads with
 * forceOwnerRefresh.
 */
package cn.valrorio.payment.pages.payment.sms

// Moved out of Sms.kt: declarations of another SMS page version (its data load, header, package grid and bottom bar
// written against a pay API and user/system services not in the tree) and repeated file-level values. The page uses
// the copies left in Sms.kt. Left out of the build in build/sources/payment.txt.

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Logger
import cn.valrorio.payment.R
import cn.valrorio.payment.components.payfor.PayForOptions
import cn.valrorio.payment.components.payfor.PayFor
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.SmsItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableFloatState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.payment.models.PayForType
import cn.valrorio.payment.services.getPaymentService
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextDecoration
import cn.valrorio.common.services.shopService
import java.math.BigDecimal

/**
 * 启动页面进入与回前台时的数据加载，并初始化目标商户状态。
 */
private fun loadPageData(
    coroutineScope: CoroutineScope,
    reloadVersion: MutableIntState,
    onBack: () -> Unit,
    currentUserId: MutableLongState,
    targetUserId: MutableLongState,
    shopCount: MutableIntState,
    omittedUserIds: MutableState<Set<Long>>,
    ownerShopCount: MutableIntState,
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
    forceOwnerRefresh: Boolean = false,
    syncOmittedUsers: Boolean = false,
) {
    // The branch depends on the selection: with no valid selection (first load, or an empty or
    // out-of-range list) the package list is fetched; once a package is selected, a call refreshes
    // the user and shop data instead.
    val selectedSmsItem = selectedItem(smsItems, selectedIndex)
    if (selectedSmsItem != null) {
        coroutineScope.launch {
            // logUserInfoError sees the result through also, and the value passes on unchanged.
            val userInfo = getUserService().getUserInfo(targetUserId.longValue).also(::logUserInfoError)
            // Without user info the page shows a toast and leaves through onBack; no counts are
            // updated.
            if (userInfo == null) {
                logger.debug("短信短袖：获取用户信息失败")
                getSnackSystem().showToast("获取用户信息失败")
                onBack()
                return@launch
            }
            // The info is stamped with the target user as owner before it is shared, and shared
            // may be null, in which case both counts use an empty order list.
            userInfo.ownerUserId = targetUserId.longValue
            val shared = updateSharedRuntimeUserInfo(userInfo)
            // The current user id is read back from the user service after the shared update, not
            // taken from the target id.
            currentUserId.longValue = getUserService().runtimeUserId
            val runtimeUserId = currentUserId.longValue

            // Omitted users are synced only on request and only when the target is the current
            // user. The nested launch runs on its own, so the check that follows still sees the
            // omitted set as it was before this fetch finishes. Null settings give an empty set.
            if (syncOmittedUsers && targetUserId.longValue == runtimeUserId) {
                coroutineScope.launch {
                    val friendSettings = getSystemService().getFriendSettings().also(::logUserInfoError)
                    omittedUserIds.value = friendSettings?.prohibitedList.orEmpty().toSet()
                }
            }
            // The owner shop count is recomputed only when some users are omitted or the caller
            // forces it; otherwise the previous value stays.
            if (!omittedUserIds.value.isEmpty() || forceOwnerRefresh) {
                ownerShopCount.intValue = resolveOwnerShopCount(
                    runtimeUserId = runtimeUserId,
                    ownerUserId = targetUserId.longValue,
                    ownerShopThumbnails = shared?.orderInfoList.orEmpty(),
                )
            }
            // A non-positive current user id leaves shopCount as it was.
            if (currentUserId.longValue > 0L) {
                shopCount.intValue = resolveMyShopCount(currentUserId.longValue, shared?.orderInfoList.orEmpty())
            }
        }
    } else {
        // Loading is shown around the package request only; the failure toast and the state writes
        // come after it is hidden.
        coroutineScope.launch {
            getGlobalLoading().show()
            logger.debug("短信页获取短信包")
            val smsItemData = getSystemService().getShareSms()
            getGlobalLoading().hide()
            // A null response makes statusCode null, which never equals SUCCESS_STATUS, so it
            // takes the failure branch; the success branch can therefore read data directly.
            if (smsItemData?.statusCode != SUCCESS_STATUS) {
                getSnackSystem().showToast("获取短信包失败")
            } else {
                // The selected index is recomputed from the new list each time it loads, so an
                // earlier selection is not kept.
                smsItems.value = smsItemData.data
                selectedIndex.intValue = resolveSelectedSmsIndex(smsItems.value)
            }
        }
    }
}

/**
 * 解析短信充值目标商户；没有外部参数时默认充值当前用户。
 */
private fun resolveSmsTarget(params: Map<String, Any?>): Long = resolveSmsTargetId(params).takeIf { it > 0L }
    ?: getUserService().runtimeUserId

/**
 * 解析接口层使用的目标用户 ID，0 表示使用当前用户身份查询。
 */
private fun resolveSmsTargetId(params: Map<String, Any?>): Long = params.smsArg<Long>("targetUserId", "userId") ?: 0L

/**
 * 统计当前用户名下主体店铺数量，多店铺按店铺号去重，店主会包含总店和分店。
 */
private fun resolveOwnerShopCount(
    runtimeUserId: Long,
    ownerUserId: Long,
    ownerShopThumbnails: List<SharedOrderInfo>,
): Int {

    // Counting is only for the owner viewing their own account; anyone else gets 0.
    if (ownerUserId != runtimeUserId) {
        return 0
    }
    val roles = getUserService().role
    val shopIds = mutableSetOf<Long>()
    // Both role branches add the same shop numbers, and the set keeps each once, so a user holding
    // both roles is not counted twice.
    if (roles.contains(ROLE_MERCHANT)) {
        ownerShopThumbnails.forEach { shop ->
            shop.shopNo.takeIf { it > 0L }?.let(shopIds::add)
        }
    }
    // Example: shopNos 5, 5, 0 and 7 give the set {5, 7} and a count of 2; zero and negative
    // numbers are never added.
    if (roles.contains(ROLE_BRANCH)) {
        ownerShopThumbnails.forEach { shop ->
            shop.shopNo.takeIf { it > 0L }?.let(shopIds::add)
        }
    }
    return shopIds.size
}

/**
 * getOrNull gives null for an empty list or any index outside it, including -1.
 */
private fun selectedItem(smsItems: MutableState<List<SmsItem>>, selectedIndex: MutableIntState): SmsItem? =
    smsItems.value.getOrNull(selectedIndex.intValue)

/**
 * The first package whose defaultChecked equals SELECTED_FLAG wins; later flagged packages are
 * ignored.
 */
private fun resolveSelectedSmsIndex(items: List<SmsItem>): Int {
    val index = items.indexOfFirst { it.defaultChecked == SELECTED_FLAG }
    // With no flagged package, DEFAULT_SELECTED_INDEX is capped at the last index; with two items
    // the cap is 1, and with none it is 0, which selectedItem then maps to null.
    return if (index >= 0) index else DEFAULT_SELECTED_INDEX.coerceAtMost((items.size - 1).coerceAtLeast(0))
}

/**
 * Header sized to the status bar plus 130dp, so its content starts below the status bar on any
 * device.
 */
@Composable
private fun SmsHeader(
    shopCount: Int,
    omissionCount: Int,
    showOmissionAction: Boolean,
    statusBarTop: Dp,
    onBack: () -> Unit,
    onRecords: () -> Unit,
    onOmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clipToBounds keeps the stretched background image within the header's height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(statusBarTop + 130.dp)
            .clipToBounds()
            .background(SmsRed),
    ) {
        // FillBounds stretches the image to the full header whatever its aspect, drawn over the
        // red base.
        Image(
            painter = painterResource(R.drawable.common_bg_header),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = statusBarTop),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back arrow, then a weighted title that pushes the records icon to the far right.
                CommonPressable(onClick = onBack, modifier = Modifier.padding(start = 10.dp, end = 20.dp)) {
                    Image(
                        painter = painterResource(R.drawable.arrow_back),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                }
                Text(
                    text = "短信充值",
                    color = Color.White,
                    fontSize = 18.sp,
                    modifier = Modifier.weight(1f),
                )
                CommonPressable(onClick = onRecords, modifier = Modifier.padding(horizontal = 20.dp)) {
                    Image(
                        painter = painterResource(R.drawable.sider_record),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
            // The weighted spacer pushes the 40dp shop-count row to the bottom of the header.
            Spacer(modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(modifier = Modifier.width(20.dp))
                Text(
                    text = "商家共",
                    color = Color.White,
                    fontSize = 14.sp,
                )
                Text(
                    text = shopCount.toString(),
                    color = Color.White,
                    fontSize = 18.sp,
                    modifier = Modifier.padding(horizontal = 5.dp),
                )
                Text(
                    text = "家",
                    color = Color.White,
                    fontSize = 14.sp,
                )
                Spacer(modifier = Modifier.weight(1f))
                // The omission action and its count in parentheses appear only when the caller
                // allows it; otherwise the row ends after the shop count.
                if (showOmissionAction) {
                    CommonPressable(onClick = onOmit, modifier = Modifier.padding(horizontal = 12.dp)) {
                        Text(
                            text = "屏蔽($omissionCount)",
                            color = Color.White,
                            fontSize = 18.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 渲染三列短信包选择列表。
 */

@Composable
private fun SmsPackageGrid(
    items: List<SmsItem>,
    selectedIndex: Int,
    red: Color,
    white: Color,
    black: Color,
    grey: Color,
    lightGrey: Color,
    onSelect: (Int) -> Unit,
) {
    // Box stacks both children at the top; the 60dp title row and the grid's 60dp top padding keep
    // the grid just below the title.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(white)
                .padding(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Image(
                painter = painterResource(R.drawable.paysms_icon),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
            )
            Column(
                modifier = Modifier.padding(start = 10.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = "短信包",
                    color = black,
                    fontSize = 18.sp,
                )
                Text(
                    text = "优惠套餐",
                    color = grey,
                    fontSize = 14.sp,
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 60.dp, start = 1.dp, end = 1.dp),
        ) {
            // Packages are laid out three per row; in a short last row each card has weight 1f, so
            // one or two cards share the full row width.
            items.chunked(3).forEachIndexed { rowIndex, row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Index follows list order: row 1, column 2 gives 1 * 3 + 2 = 5, the same
                    // position in items that onSelect reports and selectedIndex is compared with.
                    row.forEachIndexed { columnIndex, item ->
                        val index = rowIndex * 3 + columnIndex
                        // The middle column always has a red border, the outer columns light grey;
                        // a selected card turns red in any column.
                        SmsPackageItem(
                            item = item,
                            selected = index == selectedIndex,
                            borderColor = if (columnIndex == 1) red else lightGrey,
                            selectedBorderColor = red,
                            onClick = { onSelect(index) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * 渲染单个短信包，整段点击选中。
 */

@Composable
private fun SmsPackageItem(
    item: SmsItem,
    selected: Boolean,
    borderColor: Color,
    selectedBorderColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 2dp padding comes before the border, so neighbouring cards keep a gap between their
    // borders.
    CommonPressable(
        onClick = onClick,
        modifier = modifier
            .height(140.dp)
            .padding(2.dp)
            .border(
                width = 1.dp,
                color = if (selected) selectedBorderColor else borderColor,
            )
            .background(ComposeColor.White),
        pressedOverlayColor = ComposeColor.Black.copy(alpha = 0.15f),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = item.smsName.orEmpty(),
                color = Color.Black,
                fontSize = 18.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                textAlign = TextAlign.Center,
            )
            // A missing count is shown as 0 with the 条 suffix.
            Text(
                text = "${item.numberOfReceptions ?: 0}条",
                color = Color.Black,
                fontSize = 18.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                textAlign = TextAlign.Center,
            )
            // The price is shown after ￥ as safeSmsMoney returns it for the package's money.
            Text(
                text = "￥${safeSmsMoney(item.money)}",
                color = Color.Black,
                fontSize = 18.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * 渲染短信充值说明文案。
 */

@Composable
private fun SmsRechargeInstructions(titleColor: Color, textColor: Color) {
    // Title block, then the numbered notes in a padded column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Transparent, shape = RoundedCornerShape(10.dp)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = "充值说明",
                color = titleColor,
                fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Transparent, shape = RoundedCornerShape(10.dp))
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Seven fixed lines numbered within their own text, spaced 10dp apart.
            SmsRechargeInstructionLine(text = "1、开通短信提供通知服务", textColor = textColor)
            SmsRechargeInstructionLine(text = "2、短信通知为第三方通知，与收款同步联动", textColor = textColor)
            SmsRechargeInstructionLine(text = "3、短信包不限制天数，充值后该短信包永不过期（除本数使用后）", textColor = textColor)
            SmsRechargeInstructionLine(text = "4、支付和收款短信按每笔支付和收款各使用1条短信包进行", textColor = textColor)
            SmsRechargeInstructionLine(text = "5、短信包充值1~499条，提供免还款；充值500~749条，提供月还款；充值750~1000条提供季还款或半年还款", textColor = textColor)
            SmsRechargeInstructionLine(text = "6、还款不需要任何流水，只需充值对应的短信包", textColor = textColor)
            SmsRechargeInstructionLine(text = "7、如有问题联系客服了解", textColor = textColor)
        }
    }
}

/**
 * 渲染短信充值说明中的单行文字。
 */

@Composable
private fun SmsRechargeInstructionLine(text: String, textColor: Color) {
    Text(
        text = text,
        color = textColor,
        fontSize = 16.sp,
    )
}

/**
 * 渲染底部协议勾选和充值入口。
 */

@Composable
private fun SmsBottomBar(
    agree: Boolean,
    buttonText: String,
    buttonEnabled: Boolean,
    shakeDp: Dp,
    white: Color,
    black: Color,
    lightGrey: Color,
    red: Color,
    onToggle: () -> Unit,
    onProtocol: () -> Unit,
    onPay: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bar is a fixed 112dp tall, with the agreement row above the pay button.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(112.dp)
            .background(white)
            .paddingFromBaseline(top = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // requiredWidth holds the agreement row at 240dp, the same width as the pay button below
        // it.
        Row(
            modifier = Modifier
                .requiredWidth(240.dp)
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the checkbox only calls onToggle; the image shows the state the caller
            // passes in as agree.
            CommonPressable(onClick = onToggle) {
                Column {
                    Image(
                        painter = painterResource(if (agree) R.drawable.active_bg else R.drawable.non_active_bg),
                        contentDescription = null,
                        modifier = Modifier.size(25.dp),
                    )
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = "我已阅读并同意", color = Color.Black)
            // Only the words for the rules are tappable, and they call onProtocol.
            Text(text = "相关协议和规则", color = black, modifier = Modifier.clickable(onClick = onProtocol))
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The shake moves the button by shakeDp through offset without changing layout; when
        // buttonEnabled is false taps are ignored.
        Text(
            text = buttonText,
            color = white,
            fontSize = 18.sp,
            modifier = Modifier
                .offset(x = shakeDp)
                .width(240.dp)
                .height(50.dp)
                .clickable(enabled = buttonEnabled, onClick = onPay),
            textAlign = TextAlign.Center,
        )
    }
}

private val logger = Logger("PaymentSms")

private val SmsGold = Color(0xFFF6E0C7)
private val SmsWhite = Color(0xFFFFFFFF)

private val SmsWhite = Color(0xFFFFFFFF)
/**
 * Passed as tightSides to the records entry's press effect.
 */
private val SmsRecordTightSides = setOf(PressSide.Left)

/**
 * Right-aligned "充值记录" link 44dp tall; its font size goes through the display service's scaling
 * from 16.
 */
@Composable
private fun smsHeaderContent(onClick: () -> Unit) {
    Box(
        contentAlignment = Alignment.CenterEnd,
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(position = PressPosition.Right, tightSides = SmsRecordTightSides, shape = 15.dp, onClick = onClick)
    ) {
        Text(
            text = "充值记录",
            fontSize = getDisplayService().getFontSize(16f).sp,
            color = SmsWhite,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
private fun SmsPackageCard(
    item: SmsItem,
    selected: Boolean,
    selectedColor: Color,
    cardBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The card is clipped before its background and click, so both follow the 10dp rounded
    // corners.
    val shape = RoundedCornerShape(10.dp)
    // Selection only switches the card colour between selectedColor and cardBackground.
    Column(
        modifier = modifier
            .height(70.dp)
            .clip(shape)
            .background(if (selected) selectedColor else cardBackground)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The weighted spacer pushes the two halves to the bottom of the 70dp card.
        Spacer(modifier = Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom
        ) {
            // 左半区
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Left half: the total message count above the word 短信.
                Text(
                    text = "${item.totalNum}",
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    color = primaryTextColor,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "短信",
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    color = Color.Black,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
            }

            // 中间竖线
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(25.dp)
                    .align(Alignment.CenterVertically)
                    .background(dividerColor)
            )

            // 右半区
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Right half: the price with ¥ above the 套餐金额 label in #b8b8b8.
                Text(
                    text = "¥${item.price}",
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    color = primaryTextColor,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "套餐金额",
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    color = "#b8b8b8".toColor(),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
            }
        }
    }
}

private val SmsWhite = Color(0xFFFFFFFF)

/**
 * Red base of the header, under the stretched header image.
 */
private val SmsRed = Color(0xFFC40000)

private val SmsWhite = Color(0xFFFFFFFF)

private val logger = Logger("PaymentSms")

// SmsPage's pay handler of the other version (balance check and pay check on a pay API not in the tree), moved out of
// the page's SmsBottomBar call, where onPayClick now starts the payment; likewise its ON_DESTROY stay-time report:
//                        getSystemService().reportPageStayTime(
//                            pageId = 68,
//                            totalGenerateMoney = cashierInfo.value.totalGenerateMoney,
//                            totalMoney = cashierInfo.value.totalFee,
//                        )
private val smsPageOtherVersionPay = {
            onPay = {
                scope.launch {
                    // A missing package stops the handler with a "请选择短信包" toast before agreement
                    // is checked.
                    val selectedItem = selectedItem(smsItems, selectedIndex)
                    val money = selectedItem?.money
                    if (selectedItem == null || money == null) {
                        getSnackSystem().showToast("请选择短信包")
                        return@launch
                    }
                    // Without agreement the button shakes 10, then -10, then back to 0 over about
                    // 200 ms; unlike the selection check it shows no toast.
                    if (!agreeProtocol.value) {
                        buttonShakeDp.floatValue = 10f
                        shakeDurationMs.intValue = 100
                        delay(100)
                        buttonShakeDp.floatValue = -10f
                        delay(100)
                        buttonShakeDp.floatValue = 0f
                        return@launch
                    }
                    // 每次点击前先查余额，余额足够时直接走支付密码弹层。
                    val balanceResult = getPayService().getOrderPayDetails(
                        getPayService().getOrderPayRequest(
                            totalMoney = money,
                            currentMoney = getUserService().runtimeMoney,
                            subList = listOf(
                                PayResSubListBean(
                                    orderType = SMS_ORDER_TYPE,
                                    shopNo = getUserService().runtimeShopNo,
                                    orderMoney = money,
                                ),
                            ),
                        ),
                    )
                    // Balance success is read from statusCode, the later pay check from code; each
                    // is compared with SUCCESS_STATUS.
                    if (balanceResult?.statusCode == SUCCESS_STATUS) {
                        // Without payRet, an empty CashierOrderInfo is stored, and its
                        // totalGenerateMoney goes on to the pay options.
                        cashierInfo.value = balanceResult.payRet ?: CashierOrderInfo()
                        getGlobalLoading().show()
                        val checkResult = getPayService().payCheck(PayCheckRequest(orderType = SMS_ORDER_TYPE))
                        getGlobalLoading().hide()
                        // A failed pay check ends the handler before any options are built, so the
                        // pay sheet stays closed.
                        if (checkResult?.code != SUCCESS_STATUS) {
                            getSnackSystem().showToast("校验支付失败")
                            return@launch
                        }
                        // On success the page reloads with forceOwnerRefresh true, so the owner's
                        // shop count is recomputed even when no users are omitted; with a package
                        // still selected, that reload takes the user-refresh branch rather than
                        // fetching packages.
                        payForOptions.value = smsPayForOptions(
                            selectedItem = selectedItem,
                            currentUserId = currentUserId,
                            currentMoney = cashierInfo.value.totalGenerateMoney,
                            onSuccess = {
                                scope.launch {
                                    loadPageData(scope, reloadVersion, onBack, currentUserId, targetUserId, shopCount, omittedUserIds, ownerShopCount, smsItems, selectedIndex, forceOwnerRefresh = true)
                                    payUtils(101)
                                    getSnackSystem().showToast("支付成功")
                                }
                            },
                        )
                        // The options are set before the flag, so the pay sheet opens with them
                        // already in place.
                        showPayFor.value = true
                    } else {
                        // A failed or missing balance response only shows a toast; cashierInfo
                        // keeps its previous value.
                        getSnackSystem().showToast("获取余额失败")
                    }
                }
            },
}
