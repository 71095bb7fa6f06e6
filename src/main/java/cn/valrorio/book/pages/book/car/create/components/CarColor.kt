/*
 * Renders a tappable form row that shows the vehicle colour and connects it to a colour picker
 * panel that writes the chosen value back to the bill. CarColor keeps a local copy of the colour
 * and resyncs it whenever the incoming carColor changes. On tap it checks three permission flags,
 * then either reports the denial or opens the panel at the computed level. The panel's onChange
 * trims the picked colour, updates the local copy and calls onCarColorChange only when the value
 * differs. CarColorContent only reads its arguments, and carColorTipColor picks the hint colour.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.ColorPickerController
import cn.valrorio.common.components.ColorPickerOpenOptions
import cn.valrorio.common.components.ColorPickerPanel
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/**
 * “外观/内饰颜色”行组件，点击后弹出颜色选择面板
 * - 与店铺同步：用纯文案提示
 * - 弹窗 level：私家车为 2，其余为 1
 */
@Composable
fun CarColor(
    billService: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    carType: String = billService.bill.carType.ifBlank { "私家车" },
    carColor: String = billService.bill.carColor,
    required: Boolean = carType != "卡车货车",
    sync: Boolean = billService.bill.billType != "新车",
    isWholesale: Boolean = billService.bill.wholesaleFlag,
    isSellCar: Boolean = false,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onCarColorChange: (value: String) -> Unit = { value ->
        if (billService.bill.carColor != value) {
            // Comparing before assigning means that picking the same colour again neither rewrites
            // the bill nor calls markModified.
            billService.bill.carColor = value
            billService.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // The blank fallback is applied again because a caller may pass carType explicitly. Only level
    // uses this value; CarColorContent receives the raw carType. Example: carType "" gives "私家车"
    // here, so level is 2.
    val currentCarType = carType.ifBlank { "私家车" }
    // Keying remember on carColor recreates the state whenever the parent passes a different
    // colour, which discards any local pick.
    val currentCarColor = remember(carColor) { mutableStateOf(carColor) }
    val colorPickerController = remember { ColorPickerController() }
    // All three flags must be true; if any is false, the tap goes to onPermissionDenied instead of
    // the picker.
    val canEditCarColor = canModifyBasicInfo && canModifyInfo && overviewAuth
    val level = if (currentCarType == "私家车") 2 else 1

    // Runs after composition each time carColor changes and copies it into the local state, so the
    // row follows the parent's value.
    LaunchedEffect(carColor) {
        currentCarColor.value = carColor
    }

    // The click handler opens the picker with the current local colour, so the panel starts from
    // the last picked or incoming value.
    CarColorContent(
        modifier = modifier,
        carType = carType,
        colorValue = currentCarColor.value,
        required = required,
        sync = sync,
        isWholesale = isWholesale,
        isSellCar = isSellCar,
        onClick = {
            if (!canEditCarColor) {
                onPermissionDenied()
                // Returning from the lambda label stops the picker from opening after a denial.
                return@CarColorContent
            }
            colorPickerController.open(
                ColorPickerOpenOptions(
                    level = level,
                    color = currentCarColor.value,
                ),
            )
        },
    )

    // The panel is composed next to the row and only appears through colorPickerController. Level
    // and colour are supplied both here and in the open options.
    ColorPickerPanel(
        controller = colorPickerController,
        level = level,
        color = currentCarColor.value,
        showClear = false,
        cancelClear = false,
        onChange = { color ->
            val nextColor = color.trim()
            if (currentCarColor.value != nextColor) {
                // The local state is set before the callback, so the row shows the new colour even
                // if the callback stores nothing. Example: " 白色 " is trimmed to "白色", and nothing
                // happens if the local value is already "白色".
                currentCarColor.value = nextColor
                onCarColorChange(nextColor)
            }
        },
    )
}

@Composable
private fun CarColorContent(
    modifier: Modifier,
    carType: String,
    colorValue: String,
    required: Boolean,
    sync: Boolean,
    isWholesale: Boolean,
    isSellCar: Boolean,
    onClick: () -> Unit,
) {
    // The same interaction source feeds the clickable and the pressed-state flag, so the
    // background switches to color_pressed while the row is pressed. With indication set to null,
    // no other press effect is drawn.
    val clickInteraction = remember { MutableInteractionSource() }
    val isClicked by clickInteraction.collectIsPressedWithQuickTapAsState()
    val isEmpty = colorValue.isBlank()
    // The required marker needs an empty value and required; with the defaults, carType "卡车货车"
    // makes required false.
    val shouldShowRequired = isEmpty && required
    // Wholesale takes precedence over sell-car mode. Sell-car mode is read from
    // BillService.instance, not from the billService passed to CarColor.
    val syncText = if (isWholesale) {
        "(批发必填项)"
    } else if (BillService.instance.isSellCarMode()) {
        ""
    } else {
        "(同步店铺)"
    }
    // The hint never appears together with the marker. Example: for an empty, required, synced
    // value only the marker shows. For a filled, synced value that is neither wholesale nor in
    // sell-car mode, "(同步店铺)" shows. An empty syncText hides the hint.
    val shouldShowSync = !shouldShowRequired && sync && syncText.isNotBlank()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // The Box lets the hint Text sit over the bottom-start corner of the row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41.0f).dp)
                .background(colorResource(if (isClicked) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = clickInteraction,
                    indication = null,
                    onClick = onClick,
                ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41.0f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.heightIn(min = getDisplayService().getFontSize(40.0f).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (carType == "私家车") "外观/内饰颜色" else "外观颜色",
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14.0f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle,
                    )

                    // isSellCar suppresses the marker even when the value is empty and required.
                    if (shouldShowRequired && !isSellCar) {
                        Image(
                            painter = painterResource(R.drawable.required),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 3.dp, bottom = 6.dp)
                                .size(7.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }

                // weight(1f) gives the value all remaining width, so it sits right-aligned against
                // the trailing icon and long names are cut to one line with an ellipsis.
                Text(
                    text = if (isEmpty) "请选择" else colorValue,
                    modifier = Modifier.weight(1.0f),
                    color = colorResource(if (isEmpty) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16.0f).sp,
                    fontWeight = if (isEmpty) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle,
                )

                Icon(
                    symbol = "\uEAB5",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }

            if (shouldShowSync) {
                Text(
                    text = syncText,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp),
                    color = colorResource(carColorTipColor(colorValue, isWholesale)),
                    fontSize = getDisplayService().getFontSize(10.0f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
            }
        }

        // A 0.5dp divider, inset 15dp on each side, separates this row from the next form field.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1.0f)
                    .height(0.5f.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
            )
        }
    }
}

/**
 * Picks the hint colour resource: color_C40000 only when the colour is blank and the bill is
 * wholesale. Example: ("", true) gives color_C40000, while ("白色", true) or ("", false) give
 * color_C4C4C4.
 */
private fun carColorTipColor(colorValue: String, isWholesale: Boolean): Int {
    if (colorValue.isBlank() && isWholesale) {
        return R.color.color_C40000
    }
    return R.color.color_C4C4C4
}
