/*
 * Renders and edits the vehicle-property field of the bill form. The public composable takes its
 * defaults from the BillService singleton's bill and permission checks, keeps a local copy of the
 * chosen label, and passes it to a private, stateless row for display. A tap on the row shows the
 * read-only tip when any permission check fails. Otherwise it opens a SelectSingle picker through
 * a shared controller, preselecting the current label and offering the labels from
 * BillData.useProperty. A confirmed pick updates the local copy first, then calls the change
 * callback, which by default writes the bill and marks it modified.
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.displayService

/**
 * 车辆性质组件。
 */
@Composable
fun UseProperty(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    useProperty: String = service.bill.useProperty,
    sync: Boolean = service.bill.billType != "新车",
    isWholesale: Boolean = service.bill.wholesaleFlag,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onUsePropertyChange: (String) -> Unit = { value ->
        if (service.bill.useProperty != value) {
            // The default callback writes and marks the bill modified only when the value differs
            // from what the bill holds, so re-confirming the same label leaves the modified state
            // untouched.
            service.bill.useProperty = value
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // rememberUpdatedState lets the remembered click and result lambdas call the newest callbacks
    // without being rebuilt when the caller passes fresh lambda instances.
    val latestOnUsePropertyChange by rememberUpdatedState(onUsePropertyChange)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // One controller per composition, so the open call in onClick and the SelectSingle below talk
    // to the same instance.
    val selectController = remember { SelectSingleController() }
    // Keyed on useProperty, so a new prop value replaces the state holder with a fresh one that
    // starts from that value.
    var currentUseProperty by remember(useProperty) { mutableStateOf(useProperty) }

    // Computed once per composition, because remember has no keys.
    val useProp = remember { BillData.useProperty.map { it.label } }

    // 当外部 useProperty prop 变化时，同步内部状态
    LaunchedEffect(useProperty) {
        currentUseProperty = useProperty
    }

    // Editing needs all three checks to pass; with basic=true, info=true, overview=false, disabled
    // is true and a tap only shows the tip.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // useProperty 变化时内部状态会重建，回调需随之重建
    val onClick = remember(disabled, useProp, selectController, useProperty) {
        {
            // currentUseProperty is read through its state holder at tap time, so a label
            // confirmed earlier is the preselected value on the next open.
            if (disabled) {
                latestOnPermissionDenied()
            } else {
                selectController.open(
                    SelectSingleOpenParams(
                        value = currentUseProperty,
                        tip = "车辆性质",
                        options = useProp
                    )
                )
            }
        }
    }
    UsePropertyContent(
        modifier = modifier,
        useProperty = currentUseProperty,
        sync = sync,
        isWholesale = isWholesale,
        onClick = onClick
    )

    // The selection is applied only when its trimmed label is non-blank and different. " A "
    // becomes "A"; if the field shows "B", the local state becomes "A" and the callback fires. A
    // blank result or "A" again does nothing.
    val onResult = remember(useProperty) {
        { result: SelectSingleResult ->
            val label = result.label.trim()
            if (label.isNotBlank() && label != currentUseProperty) {
                currentUseProperty = label
                latestOnUsePropertyChange(label)
            }
            Unit
        }
    }

    // The picker is declared after the row and stays driven by selectController, so it only
    // appears when onClick opens it.
    SelectSingle(
        controller = selectController,
        onConfirm = onResult
    )
}

/**
 * Stateless apart from the press state; the value and the click handling come from the caller.
 */
@Composable
private fun UsePropertyContent(
    modifier: Modifier,
    useProperty: String,
    sync: Boolean,
    isWholesale: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Because the clickable has indication = null, this pressed flag swapping the background
    // colour is the only touch feedback.
    val pressed by interactionSource.collectIsPressedWithQuickTapAsState()
    // Wholesale wins over sell-car mode. With wholesale and sell mode both set, the tip is
    // "(批发必填项)". Sell mode alone gives an empty tip, which hides it below. This reads the
    // singleton directly, not the service passed to UseProperty.
    val tip = when {
        isWholesale -> "(批发必填项)"
        BillService.getInstance().isSellCarMode() -> ""
        else -> "(同步店铺)"
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 主行：点击区域放在外层
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(
                    colorResource(id = if (pressed) R.color.color_pressed else R.color.color_FFFFFF)
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val slotBaseSize = displayService.getFontSize(14f).sp
                Text(
                    text = "车辆性质",
                    color = colorResource(id = R.color.color_000000),
                    fontSize = slotBaseSize,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )

                // Blank also covers whitespace-only values, which show the grey, normal-weight
                // placeholder.
                val showText = if (useProperty.isBlank()) "请选择" else useProperty
                val valueFontSize = displayService.getFontSize(16f).sp
                Text(
                    text = showText,
                    modifier = Modifier.weight(1f),
                    color = colorResource(id = if (useProperty.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = valueFontSize,
                    fontWeight = if (useProperty.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle
                )

                Icon(
                    symbol = "\ueab5",
            iconSize = 14f,
                    iconColor = colorResource(id = R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp)
                )
            }

            // When billType is "新车", sync is false and no tip appears, even for a wholesale bill.
            if (sync && tip.isNotBlank()) {
                // Red flags a required value that is still missing: the field is empty on a
                // wholesale bill. Otherwise the tip is light grey.
                val tipColor = when {
                    useProperty.isBlank() && isWholesale -> R.color.color_C40000
                    else -> R.color.color_C4C4C4
                }
                val tipFontSize = displayService.getFontSize(10f).sp
                Text(
                    text = tip,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(id = tipColor),
                    fontSize = tipFontSize,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }

        // 底部分割线
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A 0.5dp divider, inset 15dp on each side by the enclosing Row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
    }
}
