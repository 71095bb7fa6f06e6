/*
 * A form row lets the user pick how many keys come with a car on a bill: it shows the current
 * count with the unit "把" and may show a small tip. KeysCount keeps a local copy of the count,
 * which is reset whenever the incoming keysCount changes. A tap either reports a permission denial
 * or opens a SelectSingle picker through its controller. Confirming an option parses the leading
 * token of its label, stores it locally, and then calls the change callback before the modified
 * callback. The tip text comes from resolveKeysCountSync and resolveKeysCountTip, and
 * keysCountTipColor picks its color.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.displayService

/**
 * Every parameter defaults to a read from or a write to the shared billService.bill, so a bare
 * call binds the row to the current bill, while callers can override any value or callback.
 */
@Composable
fun KeysCount(
    billService: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    keysCount: String = billService.bill.keysCount,
    billType: String = billService.bill.billType,
    carType: String = billService.bill.carType,
    isWholesale: Boolean = billService.bill.wholesaleFlag,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onKeysCountChange: (String) -> Unit = { billService.bill.keysCount = it },
    onModified: () -> Unit = { },
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    val keysCountController = remember { SelectSingleController() }
    // Because remember is keyed by keysCount, a new state is created when the parent passes a
    // different value; until then, a picker choice made here survives recomposition.
    val currentKeysCount = remember(keysCount) { mutableStateOf(keysCount) }
    // All three permission flags must be true; if any is false, a tap only runs onPermissionDenied
    // and the picker never opens.
    val canEditKeysCount = canModifyBasicInfo && canModifyInfo && overviewAuth
    // This is recomputed only when the bill type, car type or wholesale flag changes, not on every
    // recomposition.
    val syncedWithModel = remember(billType, carType, isWholesale) {
        resolveKeysCountSync(billType, carType, isWholesale)
    }
    val keysCountLabels = remember { BillData.keysCount.map { it.label } }
    // The click and confirm lambdas are created once, so rememberUpdatedState lets them call
    // whatever callbacks the latest recomposition passed in.
    val latestOnKeysCountChange = rememberUpdatedState(onKeysCountChange)
    val latestOnModified = rememberUpdatedState(onModified)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)

    // This copies the incoming value into the local state after each change of keysCount.
    LaunchedEffect(keysCount) {
        currentKeysCount.value = keysCount
    }

    // On an allowed tap, a stored count such as "2" is sent to the picker as the value "2 把", and
    // a blank count is sent as a blank value.
    KeysCountContent(
        modifier = modifier,
        keysCount = currentKeysCount.value,
        syncedWithModel = syncedWithModel,
        isWholesale = isWholesale,
        onClick = {
            if (!canEditKeysCount) {
                // This is the denial path, and the early return below keeps the picker closed.
                latestOnPermissionDenied.value.invoke()
                return@KeysCountContent
            }

            val selectedKeysCount = currentKeysCount.value.ifBlank { "" }
            val displayValue = if (selectedKeysCount.isBlank()) "" else "$selectedKeysCount 把"
            keysCountController.open.invoke(
                SelectSingleOpenParams(
                    value = displayValue,
                    tip = "钥匙数量",
                    options = keysCountLabels
                )
            )
        }
    )

    // The controller shared with the click handler connects the open call above to this picker.
    SelectSingle(
        controller = keysCountController,
        onConfirm = {
            val valueText = parseKeysCountValue(it.label)
            if (valueText.isBlank()) {
                // If the label has a blank first token, nothing is stored and neither callback
                // runs.
                return@SelectSingle
            }

            currentKeysCount.value = valueText
            latestOnKeysCountChange.value.invoke(valueText)
            latestOnModified.value.invoke()
        }
    )
}

/**
 * This composable is stateless: it draws only what it receives and reports taps through onClick.
 */
@Composable
private fun KeysCountContent(
    modifier: Modifier,
    keysCount: String,
    syncedWithModel: Boolean,
    isWholesale: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // When this flag is true, the row background uses color_pressed instead of white.
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    val keysCountEmpty = keysCount.isBlank()
    val keysCountTip = resolveKeysCountTip(syncedWithModel, isWholesale)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // The ripple indication is null, so the pressed background color is the only tap feedback.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(if (!isPressed) R.color.color_FFFFFF else R.color.color_pressed))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "钥匙数量",
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    color = colorResource(R.color.color_000000),
                    style = createFormCompactTextStyle
                )

                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = displayService.getFontSize(40f).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A blank count shows the grey placeholder "请选择" in a smaller,
                            // normal-weight font; the unit "把" after it is shown in both cases.
                            Text(
                                text = if (keysCountEmpty) "请选择" else keysCount,
                                fontSize = displayService.getFontSize(if (keysCountEmpty) 16f else 18f).sp,
                                fontWeight = if (keysCountEmpty) FontWeight.Normal else FontWeight.Bold,
                                color = colorResource(
                                    if (keysCountEmpty) R.color.color_A9A9A9 else R.color.color_000000
                                ),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = createFormCompactTextStyle
                            )
                            Text(
                                text = "把",
                                modifier = Modifier.padding(start = 5.dp),
                                fontSize = displayService.getFontSize(16f).sp,
                                fontWeight = FontWeight.Bold,
                                color = colorResource(R.color.color_000000),
                                style = createFormCompactTextStyle
                            )
                        }
                    }
                }
            }

            // The tip is aligned to BottomStart inside the clickable Box, so it overlaps the
            // bottom of the row instead of adding a line below it.
            if (keysCountTip.isNotBlank()) {
                Text(
                    text = keysCountTip,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    color = colorResource(keysCountTipColor(keysCount, isWholesale)),
                    style = createFormCompactTextStyle
                )
            }
        }

        // This draws a 0.5dp divider inset 15dp on each side.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

/**
 * The function keeps only the first space-separated token after trimming: "3 把" gives "3", while
 * an all-space label trims to "" and returns "".
 */
private fun parseKeysCountValue(rawValue: String): String {
    val value = rawValue.trim().split(" ").firstOrNull()?.trim().orEmpty()
    if (value.isBlank()) return ""
    return value
}

// Trucks sync unless the bill is a new car; other car types sync only for non-new-car wholesale bills.
private fun resolveKeysCountSync(
    billType: String,
    carType: String,
    isWholesale: Boolean
): Boolean {
    // For example, a "卡车货车" on a "二手车" bill syncs whatever the wholesale flag is; any other car
    // type on a "新车" bill never syncs; otherwise the result equals isWholesale.
    return when (carType) {
        "卡车货车" -> billType != "新车"
        else -> when (billType) {
            "新车" -> false
            else -> isWholesale
        }
    }
}

private fun resolveKeysCountTip(
    syncedWithModel: Boolean,
    isWholesale: Boolean
): String {
    // The checks run in order: no sync means no tip, a wholesale bill gets the required-field tip,
    // and otherwise the answer depends on BillService.instance, not on the billService passed to
    // KeysCount.
    if (!syncedWithModel) return ""
    if (isWholesale) return "(批发必填项)"
    return if (BillService.instance.isSellCarMode()) "" else "(同步店铺)"
}

/**
 * Only a blank count on a wholesale bill turns the tip red; for example, a wholesale bill with "2"
 * gets grey, as does any non-wholesale bill.
 */
private fun keysCountTipColor(keysCount: String, isWholesale: Boolean): Int {
    return when {
        keysCount.isBlank() && isWholesale -> R.color.color_C40000
        else -> R.color.color_C4C4C4
    }
}
