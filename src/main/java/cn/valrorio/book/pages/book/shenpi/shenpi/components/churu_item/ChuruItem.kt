/*
 * Draws one approval card for a churu bill and makes that card shake when the page is returned to
 * after it was tapped. ChuruItemData is mapped to ItemShenpiItemData so the shared item pieces
 * (portrait, car image, date text, status row) can render it, while ChuruItemHeader and
 * ChuruItemCarInfo lay out the top two rows. A tap sets showItem and calls onItemClick behind a
 * 200ms guard. A later show-selected-shenpi event goes to bumpShakeSignal, which reads showItem
 * and shakeRunning through updated-state holders and is given shakeSignal. ReturnShakeBox shakes
 * once per new signal value, and its callbacks record the running flag and the last value handled.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.ItemCarImage
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.ItemPortrait
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.ItemShenpiItemData
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.ItemShenpiPerson
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.ItemStatus
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.ShenpiBill
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.dateText
import cn.valrorio.book.pages.book.shenpi.shenpi.components.item.imageUrl
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 作用: 车辆出入库审批列表的单条卡片：申请人与出入库类型、车辆信息，已审批的结果（审批人、审批时间），待审批的印章。

@Composable
fun ChuruItem(
    item: ChuruItemData = ChuruItemData(),
    modifier: Modifier = Modifier,
    onItemClick: () -> Unit = {}
) {
    // This scope runs the debounce reset and the shake bump. Its coroutines end when the card
    // leaves composition.
    val scope = rememberCoroutineScope()
    // isNavigating is the gate for handleClick; it stays true for 200ms after an accepted tap.
    val isNavigating = remember { mutableStateOf(false) }
    // showItem marks this card as the one tapped last. It is set on tap, cleared when a shake
    // starts, and read by the event handler through latestShowItem.
    val showItem = remember { mutableStateOf(false) }
    // shakeRunning is true from onShakeStart to onShakeEnd and holds active false while a shake is
    // in progress.
    val shakeRunning = remember { mutableStateOf(false) }
    // shakeSignal is the ReturnShakeBox trigger; bumpShakeSignal receives it. While it is 0,
    // active is false, so a new card never shakes before any signal arrives.
    val shakeSignal = remember { mutableIntStateOf(0) }
    // lastShake holds the signal value the last shake started with. active requires it to differ
    // from shakeSignal, so each signal value shakes at most once. For example, with both at 2 the
    // card stays still until the signal changes.
    val lastShake = remember { mutableIntStateOf(0) }
    // The listener is registered once, so it reads the current flags through these holders.
    val latestShowItem = rememberUpdatedState(showItem.value)
    val latestShakeRunning = rememberUpdatedState(shakeRunning.value)
    // The clickable below passes indication = null, so this source's pressed state drives the
    // background colour, which is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    // The card drawn with the 财务收支审批 row's pieces; its decision reads 同意 / 拒绝 as that row's does.
    val data = ItemShenpiItemData(
        approver = with(item.approver) { ItemShenpiPerson(userId, name, portrait) },
        bill = ShenpiBill(item.bill.firstImg, item.bill.carSystem),
        status = item.status.removePrefix("已"),
        createTime = item.createTime,
        handleTime = item.handleTime
    )

    // Only the card tapped last shakes when the page comes back (show-selected-shenpi).
    DisposableEffect(Unit) {
        // The handler launches on the card's scope rather than calling bumpShakeSignal directly,
        // so the bump runs as a coroutine and stops if the card is disposed.
        val subscriptionId = EventUtil.on("show-selected-shenpi") {
            scope.launch { bumpShakeSignal(latestShowItem, latestShakeRunning, shakeSignal) }
        }
        // SubscriptionDisposable receives the subscription id and is this effect's result, because
        // a DisposableEffect block must end in a DisposableEffectResult.
        SubscriptionDisposable(subscriptionId)
    }

    // 200ms 内忽略重复点击
    fun handleClick() {
        // isNavigating is set before onItemClick and cleared in a coroutine 200ms later. For
        // example, taps at 0ms and 150ms call onItemClick once, and a further tap at 250ms calls
        // it again.
        if (isNavigating.value) return
        isNavigating.value = true
        // showItem is set before onItemClick, so the card is already marked when the navigation
        // begins.
        showItem.value = true
        onItemClick()
        scope.launch {
            delay(200)
            isNavigating.value = false
        }
    }

    // The Box stacks the card content and, for waiting bills, the stamp image. The stamp is a
    // sibling of ReturnShakeBox, not part of its content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = { handleClick() }),
        contentAlignment = Alignment.TopStart
    ) {
        // dedupeKey combines type, createTime and carSystem, so cards equal in all three share one
        // key. trigger is the signal widened to Long.
        ReturnShakeBox(
            trigger = shakeSignal.intValue.toLong(),
            active = shakeSignal.intValue > 0 && lastShake.intValue != shakeSignal.intValue && !shakeRunning.value,
            dedupeKey = "shenpi_churu_${item.type}_${item.createTime}_${item.bill.carSystem}",
            onShakeStart = {
                shakeRunning.value = true
                lastShake.intValue = shakeSignal.intValue
                showItem.value = false
            },
            onShakeEnd = {
                shakeRunning.value = false
            }
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15.dp, top = 12.5.dp, end = 15.dp, bottom = 0.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ChuruItemHeader(item = item, data = data)
                    ChuruItemCarInfo(item = item, data = data)

                    // Waiting cards show no status row.
                    if (data.status == "同意" || data.status == "拒绝") {
                        // The mapped status has its leading 已 removed, so 已同意 becomes 同意 and
                        // passes the check above, while 待审批 has no such prefix and stays
                        // unchanged.
                        ItemStatus(data = data)
                    }
                }

                HorizontalDivider(
                    modifier = Modifier.padding(top = 12.5.dp),
                    thickness = 0.5.dp,
                    color = colorResource(R.color.color_DCDCDC)
                )
            }
        }

        // This check reads the raw item.status, not the mapped one. recheck chooses approval2 over
        // approval, and the stamp sits 42.5dp below the top centre of the card.
        if (item.status == "待审批") {
            Image(
                painter = painterResource(if (item.recheck) R.drawable.approval2 else R.drawable.approval),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 42.5.dp)
                    .size(52.5.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * The header shows the proposer's portrait and name, an application-type label, and a date line,
 * with the text column taking the width left over after the portrait.
 */
@Composable
private fun ChuruItemHeader(item: ChuruItemData, data: ItemShenpiItemData) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ItemPortrait(portrait = item.proposer.portrait)

        Column(
            modifier = Modifier
                .padding(start = 7.5.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.proposer.name,
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = displayService.getFontSize(17f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Type 1 is drawn blue, any other red; only type 0 reads 入库 (as the batch page's card).
                Text(
                    text = "(申请${if ((item.type ?: 0) == 0) "入库" else "出库"})",
                    modifier = Modifier.padding(start = 7.5.dp),
                    color = colorResource(if (item.type == 1) R.color.color_0027A9 else R.color.color_C40000),
                    fontSize = displayService.getFontSize(12f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = displayService.getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // The date line comes from dateText applied to the mapped data, so it depends on the
            // createTime and handleTime copied into it rather than on item directly.
            Text(
                text = dateText(data),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(13f).sp,
                lineHeight = (displayService.getFontSize(13f) + 2f).sp,
                maxLines = 1
            )
        }
    }
}

/**
 * The car row shows the image from imageUrl on the mapped bill, built from firstImg. Beside it, a
 * text column fixed at 45dp high takes the remaining width.
 */
@Composable
private fun ChuruItemCarInfo(item: ChuruItemData, data: ItemShenpiItemData) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        ItemCarImage(imageUrl = imageUrl(data.bill))

        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .height(45.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.bill.carSystem,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(16f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The three fields are joined with 丨, and the mileage gets a 万公里 suffix; a mileage of
            // 3.2, for example, shows as 3.2万公里 between the other two values.
            Text(
                text = "${item.bill.firstLicenceDate}丨${item.bill.vehicleMileage}万公里丨${item.bill.carMotor}",
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(12f).sp,
                lineHeight = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
