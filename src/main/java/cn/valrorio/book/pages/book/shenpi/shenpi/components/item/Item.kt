/*
 * Draws one approval card in a list and builds its data from loosely typed input. Item lays out a
 * header (proposer, amount, date), a row chosen by type, a result row for decided entries, a
 * pending stamp and a deleted overlay. A tap goes through handleClick, which marks the card as
 * opened and ignores repeats for a short time. When the "show-selected-shenpi" event fires,
 * showSelectedShenpi bumps topStay only for an opened card whose hint is not showing, and that
 * change drives ReturnShakeBox. toItemShenpiItemData and the as* helpers read a Map, JSONObject or
 * JSON string field by field, and each missing or unreadable field keeps its default.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil

import coil.compose.AsyncImage

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

// 作用: 审批列表的单条卡片，处理点击防抖、返回时的震动提示以及已删除遮罩。

data class ItemShenpiPerson(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = ""
)

/**
 * Filled by toShenpiBill. firstImg goes through imageUrl to the car thumbnail, and carSystem is
 * shown as the second right-aligned line in ItemCarInfo.
 */
data class ShenpiBill(
    val firstImg: String = "",
    val carSystem: String = ""
)

/**
 * Filled from the "deleteInfo" entry by toShenpiDeleteInfo, and each field defaults to an empty
 * string.
 */
data class ShenpiDeleteInfo(
    val name: String = "",
    val date: String = ""
)

/**
 * Card model. type picks the info row, status is compared with exact strings after
 * normalizeStatus, and price and allPrice stay text so that moneyDisplayText and showCount can
 * parse them and fall back to the raw text.
 */
data class ItemShenpiItemData(
    val proposer: ItemShenpiPerson = ItemShenpiPerson(),
    val approver: ItemShenpiPerson = ItemShenpiPerson(),
    val bill: ShenpiBill = ShenpiBill(),
    val type: String = "",
    val price: String = "0",
    val allPrice: String = "0",
    val times: Int = 0,
    val isSale: Boolean = false,
    val isCharges: Boolean = false,
    val itemName: String = "",
    val status: String = "",
    val recheck: Boolean = false,
    val createTime: String = "",
    val handleTime: String = "",
    val deleted: Boolean = false,
    val deleteInfo: ShenpiDeleteInfo = ShenpiDeleteInfo()
)

/**
 * Card composable. navigationPressed lets the caller force the pressed background, and onItemClick
 * runs through the repeat-tap guard in handleClick.
 */
@Composable
fun Item(
    item: ItemShenpiItemData = ItemShenpiItemData(),
    modifier: Modifier = Modifier,
    navigationPressed: Boolean = false,
    onItemClick: () -> Unit = {}
) {
    // Backs both the event callback and the 200 ms guard reset, so both coroutines are bound to
    // this card's composition.
    val scope = rememberCoroutineScope()
    // Guard flag for handleClick. It is set on a tap and cleared 200 ms later.
    val isNavigating = remember { mutableStateOf(false) }
    // Marks this card as the one that was opened. It stays true after the guard resets and is
    // cleared only in onShakeStart, so the return event can still find it.
    val isItemNavigating = remember { mutableStateOf(false) }
    // True from onShakeStart to onShakeEnd. While it is true, showSelectedShenpi does not bump
    // topStay and ReturnShakeBox is inactive.
    val showTopHint = remember { mutableStateOf(false) }
    // topStay counts qualifying return events. lastStay holds the value at which the last shake
    // started, so the same count never shakes twice.
    val topStay = remember { mutableIntStateOf(0) }
    val lastStay = remember { mutableIntStateOf(0) }
    // The listener below is registered once. These wrappers let it read the current flag values
    // instead of the values captured at first composition.
    val latestItemNavigationState = rememberUpdatedState(isItemNavigating.value)
    val latestTopHintState = rememberUpdatedState(showTopHint.value)

    // Keyed on Unit, so the card registers one listener per time it enters composition. Removing
    // it on dispose keeps listeners from piling up as rows scroll in and out.
    DisposableEffect(Unit) {
        val listenerId = EventUtil.on("show-selected-shenpi") {
            // The counter update runs inside the card's coroutine scope, not directly in the event
            // callback.
            scope.launch {
                showSelectedShenpi(
                    isItemNavigating = latestItemNavigationState,
                    showTopHint = latestTopHintState,
                    topStay = topStay
                )
            }
        }
        onDispose {
            EventUtil.off(listenerId)
        }
    }

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        // Collected from the same source passed to combinedClickable, so the background follows
        // the finger. indication is null, which leaves the colour as the only press feedback.
        val visualPressed = interactionSource.collectIsPressedAsState().value

        // A tap and a long press both call handleClick with the same guard, so either one opens
        // the item once per 200 ms window.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(if (visualPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF))
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        handleClick(
                            onItemClick = onItemClick,
                            scope = scope,
                            hasEntered = isNavigating,
                            hasPressed = isItemNavigating
                        )
                    },
                    onLongClick = {
                        handleClick(
                            onItemClick = onItemClick,
                            scope = scope,
                            hasEntered = isNavigating,
                            hasPressed = isItemNavigating
                        )
                    }
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Trace: the event raises topStay from 0 to 1 while lastStay is 0 and no hint
                // shows, so the box becomes active. onShakeStart sets lastStay to 1, shows the
                // hint and clears isItemNavigating, so later events do nothing until the card is
                // tapped again. The key joins type, item name, create time and price.
                ReturnShakeBox(
                    trigger = topStay.intValue.toLong(),
                    active = topStay.intValue > 0 && lastStay.intValue != topStay.intValue && !showTopHint.value,
                    dedupeKey = "shenpi_selected_${item.type}_${item.itemName}_${item.createTime}_${item.price}",
                    onShakeStart = {
                        showTopHint.value = true
                        lastStay.intValue = topStay.intValue
                        isItemNavigating.value = false
                    },
                    onShakeEnd = {
                        showTopHint.value = false
                    }
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 15.dp, top = 12.5.dp, end = 15.dp, bottom = 0.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            ItemHeader(data = item)

                            // Any type other than these three shows only the header. "到店记录" uses
                            // the title "客户售后记账".
                            when (item.type) {
                                "日常记账" -> ItemSimpleInfo(title = "日常记账", data = item)
                                "到店记录" -> ItemSimpleInfo(title = "客户售后记账", data = item)
                                "车辆记账" -> ItemCarInfo(data = item)
                            }

                            // status has already passed through normalizeStatus, so an input of
                            // "已同意" or "已拒绝" also reaches this row.
                            if (item.status == "同意" || item.status == "拒绝") {
                                ItemStatus(data = item)
                            }
                        }

                        HorizontalDivider(
                            modifier = Modifier.padding(top = 12.5.dp),
                            thickness = 0.5.dp,
                            color = colorResource(R.color.color_DCDCDC)
                        )
                    }
                }

                // The stamp is drawn over the card. For car entries it sits 7.5 dp lower, because
                // their info row is 45 dp high against 25 dp for the simple row.
                if (item.status == "待审批") {
                    Image(
                        painter = painterResource(if (item.recheck) R.drawable.approval2 else R.drawable.approval),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = if (item.type == "车辆记账") 42.5.dp else 35.dp)
                            .size(52.5.dp),
                        contentScale = ContentScale.Fit
                    )
                }

                // Drawn last in the box, so the translucent layer covers both the card and any
                // pending stamp. matchParentSize keeps the overlay from changing the card's size.
                if (item.deleted) {
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(colorResource(R.color.color_59000000)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "此账单已被删除（不作统计)",
                            modifier = Modifier.graphicsLayer(rotationZ = -15f),
                            color = colorResource(R.color.color_save_text),
                            fontSize = displayService.getFontSize(16f).sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = displayService.getFontSize(18f).sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Order matters. Both flags are set before onItemClick runs, so a second tap in the same window
 * returns early, and the card is already marked when the return event arrives.
 */
private fun handleClick(
    onItemClick: () -> Unit,
    scope: CoroutineScope,
    hasEntered: MutableState<Boolean>,
    hasPressed: MutableState<Boolean>
) {
    // 200ms 内忽略重复点击
    if (hasEntered.value) return
    hasEntered.value = true
    // Not reset by the delayed coroutine. Only onShakeStart in Item clears it.
    hasPressed.value = true
    onItemClick()
    // Only the guard is released after the delay. A tap during those 200 ms is dropped, not
    // queued.
    scope.launch {
        delay(200)
        hasEntered.value = false
    }
}

/**
 * Top block: proposer portrait on the left, then two rows. The first holds name, role label and
 * amount, and the second holds date and apply text.
 */
@Composable
private fun ItemHeader(data: ItemShenpiItemData) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ItemPortrait(portrait = data.proposer.portrait)

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This weighted group measures after the amount text, so a long name is cut with
                // an ellipsis and the amount is never squeezed.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = data.proposer.name,
                        modifier = Modifier.padding(start = 7.5.dp, top = 2.5.dp),
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(17f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = "(申请人)",
                        modifier = Modifier.padding(start = 7.5.dp, top = 2.5.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(12f).sp,
                        lineHeight = displayService.getFontSize(14f).sp,
                        maxLines = 1
                    )
                }

                // Text comes from priceText and colour from priceColor, both based on type, isSale
                // and isCharges.
                Text(
                    text = priceText(data),
                    modifier = Modifier.padding(start = 8.dp),
                    color = priceColor(data),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = displayService.getFontSize(18f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The line height is the scaled font size plus 2, not a separately scaled value.
                Text(
                    text = dateText(data),
                    modifier = Modifier.padding(start = 7.5.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(13f).sp,
                    lineHeight = (displayService.getFontSize(13f) + 2f).sp,
                    maxLines = 1
                )

                // Text from applyText. Only car entries that pass showCount get the ordinal
                // suffix.
                Text(
                    text = applyText(data),
                    modifier = Modifier.padding(start = 10.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(12f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = displayService.getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Car row: thumbnail on the left, then a 45 dp column with item name and total on top and car
 * system below, both aligned right.
 */
@Composable
private fun ItemCarInfo(data: ItemShenpiItemData) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // imageUrl returns an empty string for a blank firstImg, and ItemCarImage then shows the
        // local placeholder without loading.
        ItemCarImage(imageUrl = imageUrl(data.bill))

        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .height(45.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weighted so the item name shrinks and gets an ellipsis, while the total beside
                // it keeps its full width.
                Text(
                    text = data.itemName,
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(14f).sp,
                    lineHeight = displayService.getFontSize(16f).sp,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = "${data.allPrice}元",
                    modifier = Modifier.padding(start = 10.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(14f).sp,
                    lineHeight = displayService.getFontSize(16f).sp,
                    maxLines = 1
                )
            }

            Text(
                text = data.bill.carSystem,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.5.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(16f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Title on the left with item name and total on the right. The 41.5 dp start padding is the 34 dp
 * portrait plus the name's 7.5 dp padding, which lines the title up under the proposer name.
 */
@Composable
private fun ItemSimpleInfo(title: String, data: ItemShenpiItemData) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 41.5.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(16f).sp,
            maxLines = 1
        )

        Row(
            modifier = Modifier
                .padding(start = 10.dp)
                .height(25.dp)
                .weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = data.itemName,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(16f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "${data.allPrice}元",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(16f).sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Result row. It is shown only for "同意" and "拒绝" and indented 45 dp to sit under the header text.
 */
@Composable
internal fun ItemStatus(data: ItemShenpiItemData) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 45.dp, top = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any status other than "同意" gets the refuse icon. The label prefixes "已", so "同意"
            // becomes "已同意".
            Image(
                painter = painterResource(if (data.status == "同意") R.drawable.agree else R.drawable.refruse),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )

            Text(
                text = "已${data.status}",
                modifier = Modifier.padding(start = 7.5.dp, end = 10.dp),
                color = statusTextColor(data),
                fontSize = displayService.getFontSize(13f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(15f).sp
            )
        }

        // The right side takes the remaining width. Its weighted text column gets ellipses before
        // the approver portrait loses space.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 7.5.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = "审批人 ${data.approver.name}",
                    modifier = Modifier.fillMaxWidth(),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    lineHeight = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = "审批时间 ${data.handleTime}",
                    modifier = Modifier.fillMaxWidth(),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    lineHeight = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            ItemPortrait(portrait = data.approver.portrait)
        }
    }
}

/**
 * 34 dp circular avatar. A blank portrait uses the local drawable and loads nothing. Otherwise the
 * same drawable stands in while loading and on error.
 */
@Composable
internal fun ItemPortrait(portrait: String) {
    val modifier = Modifier
        .size(34.dp)
        .clip(CircleShape)

    if (portrait.isBlank()) {
        Image(
            painter = painterResource(R.drawable.portrait),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        AsyncImage(
            model = portrait,
            contentDescription = null,
            modifier = modifier,
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * 47 x 35 dp thumbnail with 3 dp corners. Its 41.5 dp start padding matches ItemSimpleInfo so both
 * rows line up. A blank URL shows the empty drawable.
 */
@Composable
internal fun ItemCarImage(imageUrl: String) {
    val modifier = Modifier
        .padding(start = 41.5.dp)
        .size(width = 47.dp, height = 35.dp)
        .clip(RoundedCornerShape(3.dp))

    if (imageUrl.isBlank()) {
        Image(
            painter = painterResource(R.drawable.empty),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = modifier,
            placeholder = painterResource(R.drawable.empty),
            error = painterResource(R.drawable.empty),
            contentScale = ContentScale.Crop
        )
    }
}

private fun showSelectedShenpi(
    isItemNavigating: State<Boolean>,
    showTopHint: State<Boolean>,
    topStay: MutableIntState
) {
    // 作用: 处理 `show-selected-shenpi` 事件，为刚点击进入过的卡片触发返回震动提示。
    // 输入: isItemNavigating(本卡片是否被点击进入)、showTopHint(提示是否已展示)、topStay(震动标识)。
    // 输出: 无返回值，副作用是更新 ReturnShakeBox 的 stay 状态。
    if (isItemNavigating.value && !showTopHint.value) {
        // Incrementing, not setting, gives each qualifying event a new value that differs from
        // lastStay. For example, 1 becomes 2 after the card is opened again.
        topStay.intValue += 1
    }
}

@Composable
private fun priceColor(data: ItemShenpiItemData): Color {
    // 作用: 按记账类型及收款/手续费状态返回金额颜色。
    // 输入: data(待办数据)。
    // 输出: Compose 颜色资源结果。
    val colorId = when {
        // Order of checks: a car sale that is not a charge gets color_C40000. Any other car entry,
        // including a sale with charges, gets color_279F45. A non-car entry follows isSale alone.
        data.type == "车辆记账" && data.isSale && !data.isCharges -> R.color.color_C40000
        data.type == "车辆记账" -> R.color.color_279F45
        data.isSale -> R.color.color_C40000
        else -> R.color.color_279F45
    }
    return colorResource(colorId)
}

@Composable
private fun statusTextColor(data: ItemShenpiItemData): Color {
    // 作用: 返回审批状态文案颜色，同意为绿色，其余为红色。
    // 输入: data(待办数据)。
    // 输出: Compose 颜色资源结果。
    return colorResource(if (data.status == "同意") R.color.color_279F45 else R.color.color_C40000)
}

private fun applyText(data: ItemShenpiItemData): String {
    // 作用: 生成“申请报销金额”区域的辅助文案。
    // 输入: data(待办数据)。
    // 输出: 文案字符串。
    return if (data.type == "车辆记账" && showCount(data)) {
        "申请报销金额 (第${data.times + 1}笔${if (data.isSale) "收款" else "付款"})"
    } else {
        "申请报销金额"
    }
}

private fun showCount(data: ItemShenpiItemData): Boolean {
    // 作用: 判断车辆记账是否要展示“第几笔”。
    // 输入: data(待办数据)。
    // 输出: true/false。
    val allPrice = data.allPrice.toDoubleOrNull()
    val price = data.price.toDoubleOrNull()
    return if (allPrice != null && price != null) {
        data.times != 0 || allPrice != price
    } else {
        // If either value fails to parse, the raw strings are compared instead.
        data.times != 0 || data.allPrice != data.price
    }
}

private fun priceText(data: ItemShenpiItemData): String {
    // 作用: 生成右上角金额文本，车辆记账的收款手续费补上“手续费”前缀。
    // 输入: data(待办数据)。
    // 输出: 展示金额文案。
    val moneyText = moneyDisplayText(data.price)
    return if (data.type == "车辆记账") {
        val prefix = if (data.isSale && data.isCharges) "手续费 " else ""
        "$prefix${moneyText}元"
    } else {
        "${moneyText}元"
    }
}

private fun moneyDisplayText(text: String): String {
    // 作用: 去掉金额尾部无意义的 0，零值显示为 0，无法解析时原样返回。
    // 输入: text(金额文本)。
    // 输出: 规范化后的金额文本。
    val trimmed = text.trim()
    // A blank amount shows as "0" rather than just the unit.
    if (trimmed.isBlank()) return "0"

    return runCatching {
        // stripTrailingZeros turns "1200.00" into 1.2E+3, and toPlainString prints it back as
        // "1200". compareTo ignores scale, so "0.00" also yields "0".
        val decimal = BigDecimal(trimmed).stripTrailingZeros()
        decimal.takeIf { it.compareTo(BigDecimal.ZERO) != 0 }?.toPlainString() ?: "0"
    }.getOrElse {
        // Any text BigDecimal cannot parse, such as "abc", is shown trimmed and unchanged.
        trimmed
    }
}

internal fun dateText(data: ItemShenpiItemData): String {
    // 作用: 把创建时间转成“日期 星期 时间”的展示字符串。
    // 输入: data(待办数据)。
    // 输出: 展示文案。
    if (data.createTime.isBlank()) return ""
    // Split on single spaces. A value with no space is returned as is. When there are more than
    // two parts, only the first two are used.
    val parts = data.createTime.split(" ")
    if (parts.size < 2) return data.createTime
    val week = dateWeek(parts[0])
    // When dateWeek cannot parse the date part, the weekday is omitted and date and time are
    // joined with one space.
    return if (week.isBlank()) "${parts[0]} ${parts[1]}" else "${parts[0]} $week ${parts[1]}"
}

private fun dateWeek(day: String): String {
    // 作用: 将 yyyy-MM-dd 转成星期文案。
    // 输入: day(日期字符串)。
    // 输出: 周日到周六中文文案，解析失败时返回空字符串。
    val week = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
    val dayIndex = runCatching {
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, while the list starts at Sunday.
        // So 7 maps to index 0 and 1 to 6 index directly; Wednesday gives week[3].
        LocalDate.parse(day, DateTimeFormatter.ISO_LOCAL_DATE).dayOfWeek.value
    }.getOrNull() ?: return ""
    return week[if (dayIndex == 7) 0 else dayIndex]
}

internal fun imageUrl(bill: ShenpiBill): String {
    // 作用: 组装带缩略图样式后缀的车辆图片地址。
    // 输入: bill(车辆相关数据)。
    // 输出: 图片地址，图片为空时返回空字符串。
    val url = bill.firstImg.trim().takeIf { it.isNotBlank() } ?: return ""
    return "$url?x-oss-process=style/suoluetu"
}

fun toItemShenpiItemData(value: Any?): ItemShenpiItemData {
    // 作用: 把任意输入安全转换为 `ItemShenpiItemData`。
    // 输入: value(强类型对象、Map、JSONObject 或 JSON 字符串)。
    // 输出: `ItemShenpiItemData` 实例；结构异常时返回空数据对象。
    if (value is ItemShenpiItemData) return value
    // Anything asMap cannot read, including a malformed JSON string, returns a fully default item
    // instead of throwing.
    val map = asMap(value) ?: return ItemShenpiItemData()
    val proposer = toItemShenpiPerson(map["proposer"])
    // Missing keys fall back to the same defaults as the data class, and status is normalized so
    // Item's exact comparisons match.
    return ItemShenpiItemData(
        proposer = proposer,
        approver = toItemShenpiPerson(map["approver"]),
        bill = toShenpiBill(map["bill"]),
        type = asText(map["type"]),
        price = asText(map["price"], "0"),
        allPrice = asText(map["allPrice"], "0"),
        times = asInt(map["times"], 0),
        isSale = asBoolean(map["isSale"], false),
        isCharges = asBoolean(map["isCharges"], false),
        itemName = asText(map["itemName"]),
        status = normalizeStatus(asText(map["status"])),
        recheck = asBoolean(map["recheck"], false),
        createTime = asText(map["createTime"]),
        handleTime = asText(map["handleTime"]),
        deleted = asBoolean(map["deleted"], false),
        deleteInfo = toShenpiDeleteInfo(map["deleteInfo"])
    )
}

private fun toItemShenpiPerson(value: Any?): ItemShenpiPerson {
    // 作用: 安全转换 proposer/approver 人员对象。
    // 输入: value(强类型对象或可转换为 Map 的值)。
    // 输出: `ItemShenpiPerson` 实例，转换失败时返回空对象。
    if (value is ItemShenpiPerson) return value
    val map = asMap(value) ?: return ItemShenpiPerson()
    val nickname = asText(map["nickname"])
    // Falls back through userId, then uid, then id, then 0. asLong uses its default only when a
    // value is absent or unparsable, so {"uid": "42"} gives 42.
    val userId = asLong(map["userId"], asLong(map["uid"], asLong(map["id"], 0L)))
    // asText uses nickname only when "name" is absent. ifBlank also covers a name that is present
    // but empty.
    val name = asText(map["name"], nickname).ifBlank { nickname }
    // "portraitUrl" is used only when "portrait" is absent. An empty "portrait" stays empty and
    // shows the default avatar.
    val portrait = asText(map["portrait"], asText(map["portraitUrl"]))
    return ItemShenpiPerson(
        userId = userId,
        name = name,
        portrait = portrait
    )
}

private fun toShenpiBill(value: Any?): ShenpiBill {
    // 作用: 安全转换 bill 对象。
    // 输入: value(强类型对象或可转换为 Map 的值)。
    // 输出: `ShenpiBill` 实例，转换失败时返回空对象。
    if (value is ShenpiBill) return value
    // Unreadable input returns an empty bill, so imageUrl gives an empty string and the
    // placeholder is shown.
    val map = asMap(value) ?: return ShenpiBill()
    return ShenpiBill(
        firstImg = asText(map["firstImg"]),
        carSystem = asText(map["carSystem"])
    )
}

private fun toShenpiDeleteInfo(value: Any?): ShenpiDeleteInfo {
    // 作用: 安全转换 deleteInfo 对象。
    // 输入: value(强类型对象或可转换为 Map 的值)。
    // 输出: `ShenpiDeleteInfo` 实例，转换失败时返回空对象。
    if (value is ShenpiDeleteInfo) return value
    // Unreadable input returns empty name and date.
    val map = asMap(value) ?: return ShenpiDeleteInfo()
    return ShenpiDeleteInfo(
        name = asText(map["name"]),
        date = asText(map["date"])
    )
}

private fun normalizeStatus(status: String): String {
    // 作用: 把“已同意/已拒绝”归一为“同意/拒绝”。
    // 输入: status(状态文本)。
    // 输出: 归一化后的状态字符串。
    return when (status) {
        "已同意" -> "同意"
        "已拒绝" -> "拒绝"
        else -> status
    }
}

private fun asMap(value: Any?): Map<String, Any?>? {
    // 作用: 把输入尽量转换为 Map，兼容 Map、JSONObject 和字符串 JSON。
    // 输入: value(待转换值)。
    // 输出: 转换成功返回 Map，否则返回 null。
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // 作用: 把 JSONObject 递归转换为 Map，便于后续统一字段读取。
    // 输入: this(JSONObject 实例)。
    // 输出: 递归转换后的 Map。
    val result = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // JSONObject.NULL becomes a real null, so asText returns its default instead of the text
        // "null".
        val value = when (val raw = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> raw.toMapValue()
            is JSONArray -> raw.toListValue()
            else -> raw
        }
        result[key] = value
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    // 作用: 把 JSONArray 递归转换为 List，便于统一处理嵌套结构。
    // 输入: this(JSONArray 实例)。
    // 输出: 递归转换后的 List。
    val result = mutableListOf<Any?>()
    // Elements are converted by the same rules as object values, so nested arrays and objects
    // become Lists and Maps.
    for (index in 0 until length()) {
        result.add(
            when (val raw = opt(index)) {
                JSONObject.NULL -> null
                is JSONObject -> raw.toMapValue()
                is JSONArray -> raw.toListValue()
                else -> raw
            }
        )
    }
    return result
}

private fun asText(value: Any?, defaultValue: String = ""): String {
    // 作用: 提供字符串字段转换，允许字符串/数字/布尔值通用读取。
    // 输入: value(原始值), defaultValue(默认值)。
    // 输出: 字符串结果。
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> if (value) "true" else "false"
        null -> defaultValue
        else -> value.toString()
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    // 作用: 提供 Long 字段转换，允许字符串/数字通用读取。
    // 输入: value(原始值), defaultValue(默认值)。
    // 输出: Long 结果。
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    // 作用: 提供 Int 字段转换，允许字符串/数字/布尔值通用读取。
    // 输入: value(原始值), defaultValue(默认值)。
    // 输出: Int 结果。
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    // 作用: 提供布尔字段转换，兼容布尔值、数字以及 "true"/"false"、"0"/"1" 字符串。
    // 输入: value(原始值), defaultValue(默认值)。
    // 输出: 布尔结果。
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
