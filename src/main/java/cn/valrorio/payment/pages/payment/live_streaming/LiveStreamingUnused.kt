/*
 * Draws a top tab bar and bottom sheets for buying a live-streaming shop option on Douyin and
 * Kuaishou. Everything is stateless: the page index, the agreed and verified flags and the payment
 * params come in as arguments, and every tap goes straight out through a callback, so the caller
 * owns all state. Both sheets branch on an exact status string: the paid status gives two action
 * buttons, and any other status gives an agreement line, a price button with the saving computed
 * from two amounts, and a small apply box. A card variant builds the Douyin area from a container,
 * a status row and a button row.
 */
package cn.valrorio.payment.pages.payment.live_streaming

// Moved out of LiveStreaming.kt: the other version of its tab bar and bottom sheets (the page builds the copies
// in LiveStreaming.kt). Left out of the build in build/sources/payment.txt.

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBackIos
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.payment.R
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboParam
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asText
import kotlinx.coroutines.supervisorScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.payment.models.DyAuthConfig
import cn.valrorio.payment.models.KsConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.RowScope
import cn.valrorio.core.services.getConfigService
import cn.valrorio.payment.models.PaymentZhiboItem
import cn.valrorio.payment.models.asMap
import kotlin.random.Random

/**
 * Draws a back button at the start, two centred tab labels and an indicator below them.
 * currentPage only picks the label colours, and a tap only reports a page index to onSelect.
 */
@Composable
private fun LiveTopTabs(
    currentPage: Int,
    backgroundColor: Color,
    activeColor: Color,
    inactiveColor: Color,
    indicatorColor: Color,
    onBack: () -> Unit,
    onSelect: (Int) -> Unit
) {
    // The row is 48dp tall with children aligned to the top, so the 42dp back box and the tabs sit
    // against the 2dp top padding rather than being centred.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(backgroundColor)
            .padding(start = 4.dp, top = 2.dp, end = 18.dp, bottom = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The whole 42dp box is the back tap target, with the 22dp icon centred in it and tinted
        // in the active colour.
        SquircleClickableBox(radius = 50, modifier = Modifier.size(42.dp), onClick = onBack) {
            Icon(
                imageVector = Icons.Rounded.ArrowBackIos,
                contentDescription = "返回",
                tint = activeColor,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(22.dp)
            )
        }
        // Taking the remaining width, this box centres the tab group between the back button and
        // the end padding. Its extra 8dp end padding shifts the group slightly toward the start.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.Top) {
                    // The indices passed here are the pager page numbers: 0 for Douyin and 1 for
                    // Kuaishou.
                    TabText("抖音", currentPage == 0, activeColor, inactiveColor) { onSelect(0) }
                    // The 22dp gap plus each label's 10dp horizontal padding leaves 42dp between
                    // the two label texts.
                    Spacer(Modifier.width(22.dp))
                    TabText("快手", currentPage == 1, activeColor, inactiveColor) { onSelect(1) }
                }
                Spacer(Modifier.height(1.dp))
                // The indicator has a fixed width and sits centred under both tabs. It does not
                // depend on currentPage.
                Box(
                    modifier = Modifier
                        .width(28.dp)
                        .height(1.dp)
                        .background(indicatorColor)
                )
            }
        }
    }
}

/**
 * With a null indication and interaction source there is no ripple or press state. Because the
 * padding comes after clickable, it widens the tap area around the label.
 */
@Composable
private fun TabText(text: String, selected: Boolean, activeColor: Color, inactiveColor: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(indication = null, interactionSource = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = if (selected) activeColor else inactiveColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun LiveDyBottomOverlay(
    paymentState: PaymentZhiboParam,
    record: DyAccount?,
    agreed: Boolean,
    identityDone: Boolean,
    sheetContentColor: Color,
    sheetTitleColor: Color,
    sheetButtonColor: Color,
    onToggleAgree: () -> Unit,
    onNavigateProtocol: () -> Unit,
    onPayment: () -> Unit,
    onApplyInfo: () -> Unit,
    onViewFlow: () -> Unit,
    onViewRecord: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Since showDy hides the overlay once the status is "已开通" and a record exists, this paid
    // branch is reached only while the Douyin account list is empty.
    val isPaid = paymentState.status == "已开通"
    val remindText = if (identityDone) paymentState.contTip.ifBlank { "提现将默认使用最近授权的合同，您也可以选择其他合同进行提现" } else "为保障您的收益及合规性，请先完实名验证创建，避免因缺少合同导致无法提现"
    // In the paid row, both buttons take weight 1f around a 16dp gap. The start one opens the
    // authorisation record and the end one the contract withdrawal flow.
    if (isPaid) {
        Row(modifier = modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both paid buttons pass radius 50 and a second value of 4 positionally, with a
            // transparent 0dp border, so only their fill colours tell them apart.
            SquircleClickableBox(radius = 50, 4, modifier = Modifier.weight(1f).height(44.dp), color = LiveOrange, borderColor = Color.Transparent, borderWidth = 0.dp, onClick = onViewRecord) {
                Text(text = "授权使用记录", color = LiveWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            }
            Spacer(Modifier.width(16.dp))
            SquircleClickableBox(radius = 50, 4, modifier = Modifier.weight(1f).height(44.dp), color = LiveRed, borderColor = Color.Transparent, borderWidth = 0.dp, onClick = onViewFlow) {
                Text(text = "合同发起提现", color = LiveWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            }
        }
        // The early return skips the agreement sheet entirely once the account is paid.
        return
    }
    // The unpaid sheet stacks the agreement line, a hint, the price button and the apply box,
    // centred on the caller's sheet colour.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(sheetContentColor)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val square = 14.dp
            // The 14dp square draws its tick only while agreed is true. Tapping calls
            // onToggleAgree, and the new value comes back from the caller.
            Box(
                modifier = Modifier.size(square)
                    .clip(RoundedCornerShape(2.dp))
                    .background(white)
                    .border(0.5.dp, MyBlueDark, RoundedCornerShape(2.dp))
                    .clickable(indication = null, interactionSource = null, onClick = onToggleAgree),
                contentAlignment = Alignment.Center) {
                if (agreed) Text("√", fontSize = 12.sp, fontWeight = FontWeight.Black, color = MyBlueDark, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.width(6.dp))
            // Label and protocol link split the remaining width 7 to 3, so each starts at a fixed
            // fraction of the row whatever the length of its text.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.weight(7f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The label calls the same toggle as the checkbox, so tapping the text also
                    // flips agreement.
                    Text(
                        text = "同意“授权使用合同信息” ",
                        color = MyBlueDark,
                        modifier = Modifier.clickable(indication = null, interactionSource = null, onClick = onToggleAgree)
                    )
                }

                Box(
                    modifier = Modifier.weight(3f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The protocol title is its own tap target for onNavigateProtocol and does not
                    // change agreement.
                    Text(text = "《委托协议》", color = sheetTitleColor, modifier = Modifier.clickable(indication = null, interactionSource = null, onClick = onNavigateProtocol))
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        Box(
            modifier = Modifier
                .width(158.dp)
                .client(ScrollState(0)),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = "取消点击“同意并支付”开通",
                fontSize = 12.sp,
                color = Color(0xFF999999),
                textAlign = TextAlign.Start
            )
        }

        Spacer(Modifier.height(6.dp))
        // amount is shown exactly as given and is the value subtracted from the original price
        // below.
        val amount = paymentState.amount
        // Only the "￥" sign is stripped. Any other non-numeric text stays in the string.
        val originalAmount = paymentState.orgAmount.replace("￥","")
        // Both strings must parse as plain decimals once the currency sign is removed, or
        // toBigDecimal throws while composing. BigDecimal keeps the scale, so an orgAmount of
        // "￥99.00" and an amount of "69.00" give "已立减30.00，原价".
        val originalAmount2 = "已立减" + (originalAmount.toBigDecimal() - amount.toBigDecimal()).toString() + "，原价"
        // The row splits 1 to 3: the currency sign sits right-aligned in the first quarter, 8dp
        // lower, and the price button fills the rest.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ){
            Box(
                contentAlignment = Alignment.CenterEnd,
                modifier = Modifier.weight(1f).padding(top = 8.dp)
            ) {
                // This sign is fixed text outside the button; the amount inside the button is
                // shown without a sign.
                Text(
                    text = "￥ ",
                    color = LiveRed,
                    fontSize = 14.sp
                )
            }
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.weight(3f)
            ) {
                // Any tap on the button calls onPayment. agreed is not read here, so any need to
                // agree first is left to the caller.
                SquircleClickableBox(
                    radius = 4,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    color = sheetButtonColor,
                    borderColor = Color(0xFF0094FF),
                    borderWidth = 0.dp,
                    onClick = onPayment
                ) {
                    // The amount and the saving line are centred across the button's width, with
                    // 12dp of side padding each.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = amount,
                            color = LiveRed,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                        Text(
                            text = originalAmount2,
                            color = LiveRed.copy(alpha = 0.75f),
                            fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                    }
                    // The struck-through original price is aligned to the bottom end of the
                    // button, over the centred amount column.
                    Text(
                        text = "￥${originalAmount}",
                        color = Color(0xFF999999),
                        fontSize = 11.sp,
                        textDecoration = TextDecoration.LineThrough,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 35.dp, bottom = 5.dp)
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // This box has no content, so the 18dp tap target alone triggers onApplyInfo.
        SquircleClickableBox(
            radius = 4,
            modifier = Modifier.size(18.dp),
            onClick = onApplyInfo
        ) {
        }
    }
}

@Composable
private fun LiveKsBottomOverlay(
    paymentState: KsParam,
    record: KsAccount?,
    agreed: Boolean,
    identityDone: Boolean,
    sheetContentColor: Color,
    sheetTitleColor: Color,
    sheetButtonColor: Color,
    onToggleAgree: () -> Unit,
    onNavigateProtocol: () -> Unit,
    onPayment: () -> Unit,
    onApplyInfo: () -> Unit,
    onUnbind: () -> Unit,
    onSelectContract: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same rule as the Douyin sheet applies: this paid branch shows only when the Kuaishou
    // account list is empty, because showKs hides the overlay otherwise.
    val isPaid = paymentState.status == "已开通"
    val remindText = if (identityDone) paymentState.contTip.ifBlank { "提现将默认使用最近授权的合同，您也可以选择其他合同进行提现" } else "为保障您的收益及合规性，请先完实名验证创建，避免因缺少合同导致无法提现"
    // The paid Kuaishou row is laid out like the Douyin one, but its start button unbinds and its
    // end button chooses a contract for withdrawal.
    if (isPaid) {
        Row(modifier = modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // As in the Douyin row, radius 50 and 4 are passed positionally with a transparent 0dp
            // border; only the colours and callbacks differ.
            SquircleClickableBox(radius = 50, 4, modifier = Modifier.weight(1f).height(44.dp), color = MyOrange, borderColor = Color.Transparent, borderWidth = 0.dp, onClick = onUnbind) {
                Text(text = "解除授权", color = MyWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            }
            Spacer(Modifier.width(16.dp))
            SquircleClickableBox(radius = 50, 4, modifier = Modifier.weight(1f).height(44.dp), color = MyRed, borderColor = Color.Transparent, borderWidth = 0.dp, onClick = onSelectContract) {
                Text(text = "合同发起提现", color = MyWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            }
        }
        return
    }
    // From here the unpaid Kuaishou sheet repeats the Douyin layout and spacing line for line;
    // only the params type and the callbacks differ.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(sheetContentColor)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This is the same 14dp checkbox: the tick is drawn only while agreed, and toggling is
            // left to onToggleAgree.
            Box(
                modifier = Modifier.size(14.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(white)
                    .border(0.5.dp, MyBlueDark, RoundedCornerShape(2.dp))
                    .clickable(indication = null, interactionSource = null, onClick = onToggleAgree),
                contentAlignment = Alignment.Center) {
                if (agreed) Text("√", fontSize = 12.sp, fontWeight = FontWeight.Black, color = MyBlueDark, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.width(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.weight(7f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // As in the Douyin sheet, tapping the label toggles agreement just like the
                    // checkbox.
                    Text(
                        text = "同意“授权使用合同信息” ",
                        color = MyBlueDark,
                        modifier = Modifier.clickable(indication = null, interactionSource = null, onClick = onToggleAgree)
                    )
                }

                Box(
                    modifier = Modifier.weight(3f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Tapping the protocol title only calls onNavigateProtocol.
                    Text(text = "《委托协议》", color = sheetTitleColor, modifier = Modifier.clickable(indication = null, interactionSource = null, onClick = onNavigateProtocol))
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        Box(
            modifier = Modifier
                .width(158.dp)
                .client(ScrollState(0)),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = "取消点击“同意并支付”开通",
                fontSize = 12.sp,
                color = Color(0xFF999999),
                textAlign = TextAlign.Start
            )
        }

        Spacer(Modifier.height(6.dp))

        // amount is shown unchanged and is what the saving below subtracts from the original
        // price.
        val amount = paymentState.amount
        val originalAmount = paymentState.orgAmount.replace("￥","")
        // Same parsing rule as the Douyin sheet: both values must be plain decimals once "￥" is
        // removed. For example, "￥50.0" against "29.9" gives "已立减20.1，原价".
        val originalAmount2 = "已立减" + (originalAmount.toBigDecimal() - amount.toBigDecimal()).toString() + "，原价"
        // The same 1 to 3 split as the Douyin sheet puts the sign in the first quarter and the
        // button in the rest.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ){
            Box(
                contentAlignment = Alignment.CenterEnd,
                modifier = Modifier.weight(1f).padding(top = 8.dp)
            ) {
                Text(
                    text = "￥ ",
                    color = LiveRed,
                    fontSize = 14.sp
                )
            }
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.weight(3f)
            ) {
                // onPayment fires on any tap of the button; whether the user must have agreed is
                // up to the caller.
                SquircleClickableBox(
                    radius = 4,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    color = sheetButtonColor,
                    borderColor = Color(0xFF0094FF),
                    borderWidth = 0.dp,
                    onClick = onPayment
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = amount,
                            color = LiveRed,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                        Text(
                            text = originalAmount2,
                            color = LiveRed.copy(alpha = 0.75f),
                            fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                    }
                    // The sign stripped from orgAmount above is added back in front of the
                    // struck-through original price.
                    Text(
                        text = "￥${originalAmount}",
                        color = Color(0xFF999999),
                        fontSize = 11.sp,
                        textDecoration = TextDecoration.LineThrough,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 35.dp, bottom = 5.dp)
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // This box has no content, so the 18dp tap target alone triggers onApplyInfo.
        SquircleClickableBox(
            radius = 4,
            modifier = Modifier.size(18.dp),
            onClick = onApplyInfo
        ) {
        }
    }
}

/**
 * Bottom card for the Douyin live option: a status-dependent top row above the action buttons.
 */
@Composable
@JvmName("LiveDyBottomOverlayCard")
private fun LiveDyBottomOverlay(
    param: PaymentZhiboParam,
    account: DyAccount,
    isAgree: Boolean,
    isVerified: Boolean,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    onAgreeToggle: () -> Unit,
    onProtocol: () -> Unit,
    onBuyClick: () -> Unit,

    onIdentityAuth: () -> Unit,
    onService: () -> Unit,
    onDyInfo: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This overload shares its Kotlin name with the sheet above, and @JvmName gives it a separate
    // JVM name. Calls pick it through parameters such as param, account and isAgree. It fills a
    // container with one status row and then the button row.
    LiveBottomOverlayContainer(
        cardBackground = cardBackground,
        dividerColor = dividerColor,
        modifier = modifier
    ) {

        // Exact string match on status: any other value, including an empty one, shows the
        // agreement row instead of the validity row, so the user must agree before buying.
        if (param.status == "已开通") {
            // endTime is inserted as given, so an empty value leaves the text ending right after
            // 至.
            LiveValidityRow(
                text = "抖音直播微店有效期至 ${param.endTime}",
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor
            )
        } else {
            // The agreement row gets isAgree and both callbacks unchanged, so its tick and toggle
            // follow the caller's state.
            LiveAgreementRow(
                text = "《示例平台抖音小程序服务协议》",
                agreed = isAgree,
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor,
                onAgreeToggle = onAgreeToggle,
                onProtocol = onProtocol
            )
        }

        // The button row is shown for every status; only the row above it depends on it.
        LiveBottomButtonRow(
            cardBackground = cardBackground,
            dividerColor = dividerColor
        ) {
            // The button row's content gets the params, the verification flag, the account and
            // every remaining callback, so which buttons appear is decided inside
            // LiveDyBottomButtons.
            LiveDyBottomButtons(
                param = param,

                onBuyClick = onBuyClick,
                isVerified = isVerified,
                onIdentityAuth = onIdentityAuth,

                account = account,

                onService = onService,
                onDyInfo = onDyInfo,
            )
        }
    }
}
