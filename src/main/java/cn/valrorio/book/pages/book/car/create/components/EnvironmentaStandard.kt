/*
 * Shows the emission-standard row of a bill form and lets the user pick a value from a
 * single-choice list. EnvironmentaStandard reads its defaults from BillService and keeps a local
 * copy of the chosen label. It passes display data and a click handler to the private
 * EnvironmentaStandardContent. A tap either reports a permission denial or opens SelectSingle
 * through a shared SelectSingleController, and a confirmed label goes to local state and then to
 * the change and modified callbacks. The private helpers at the bottom work out from bill type,
 * car type, truck type and the wholesale flag whether a value is required and which hint shows.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.rememberUpdatedState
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

import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.getDisplayService

/**
 * Stateful entry point. Every parameter defaults to the shared BillService bill and its permission
 * checks, so a caller can override any single input without supplying the rest. The default change
 * callback writes the chosen label straight into service.bill.environmentalStandard.
 */
@Composable
fun EnvironmentaStandard(
    service: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    environmentalStandard: String = service.bill.environmentalStandard,
    billType: String = service.bill.billType,
    carType: String = service.bill.carType,
    truckType: String = service.bill.truckType,
    isWholesale: Boolean = service.bill.wholesaleFlag,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onEnvironmentalStandardChange: (String) -> Unit = { service.bill.environmentalStandard = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() },
) {
    // Wrapping the callbacks in State lets the remembered click and confirm lambdas below call the
    // callback from the latest composition, without rebuilding them when a caller passes a fresh
    // lambda each time.
    val latestOnEnvironmentalStandardChange = rememberUpdatedState(onEnvironmentalStandardChange)
    val latestOnModified = rememberUpdatedState(onModified)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // One controller per composition. onClick uses this instance to open the dialog and
    // SelectSingle at the end uses it to render the dialog, so the two must stay paired.
    val controller = remember { SelectSingleController() }
    // Built once with no keys, so the option labels come from BillData.environmentalStandard as it
    // was at first composition.
    val options = remember { BillData.environmentalStandard.map { it.label } }
    // Keyed on the incoming value, so when the caller passes a different string a new state starts
    // from it. A pick made here still updates the display at once, before the caller recomposes
    // with the new value.
    val currentEnvironmentalStandard = remember(environmentalStandard) {
        mutableStateOf(environmentalStandard)
    }
    // Editing needs every permission; otherwise a tap only reports the denial
    val isUiReadonly = !canModifyBasicInfo || !canModifyInfo || !overviewAuth
    // Recomputed only when one of the three type strings changes; isEnvironmentalStandardRequired
    // lists the cases.
    val isRequired = remember(billType, carType, truckType) {
        isEnvironmentalStandardRequired(
            billType = billType,
            carType = carType,
            truckType = truckType
        )
    }
    // Hints under the label are allowed only when the bill type is not "新车".
    val shouldShowTip = billType != "新车"

    LaunchedEffect(environmentalStandard) {
        currentEnvironmentalStandard.value = environmentalStandard
    }

    val displayValue = currentEnvironmentalStandard.value

    // Reads currentEnvironmentalStandard.value at tap time rather than at composition, so the
    // dialog opens preselected on the latest pick.
    val onClick = remember(isUiReadonly, latestOnPermissionDenied, currentEnvironmentalStandard, options) {
        {
            if (isUiReadonly) {
                latestOnPermissionDenied.value()
            } else {
                // Opens with the current label preselected and "排放标准" as the tip, the same text as
                // the row label.
                controller.open(
                    SelectSingleOpenParams(
                        value = currentEnvironmentalStandard.value,
                        tip = "排放标准",
                        options = options
                    )
                )
            }
        }
    }

    EnvironmentaStandardContent(
        modifier = modifier,
        environmentalStandard = displayValue,
        isRequired = isRequired,
        shouldShowTip = shouldShowTip,
        isWholesale = isWholesale,
        onClick = onClick
    )

    // Confirm handler. The label is trimmed and a blank result is ignored, so neither the state
    // nor any callback changes. Otherwise local state is set first so the row redraws with the
    // pick, then the caller gets the new value, then the modified notice.
    val onSelected = remember(currentEnvironmentalStandard, latestOnEnvironmentalStandardChange, latestOnModified) {
        { result: SelectSingleResult ->
            val newEnvironmentalStandard = result.label.trim()
            if (newEnvironmentalStandard.isNotBlank()) {
                currentEnvironmentalStandard.value = newEnvironmentalStandard
                latestOnEnvironmentalStandardChange.value(newEnvironmentalStandard)
                latestOnModified.value()
            }
        }
    }

    // Dialog paired with the controller opened in onClick; its confirmed result goes to
    // onSelected.
    SelectSingle(controller = controller, onConfirm = onSelected)
}

/**
 * Same component under a second name. It forwards every argument unchanged to
 * EnvironmentaStandard, so both names behave the same.
 */
@Composable
fun EnvironmentStandard(
    service: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    environmentalStandard: String = service.bill.environmentalStandard,
    billType: String = service.bill.billType,
    carType: String = service.bill.carType,
    truckType: String = service.bill.truckType,
    isWholesale: Boolean = service.bill.wholesaleFlag,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onEnvironmentalStandardChange: (String) -> Unit = { service.bill.environmentalStandard = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() },
) {
    EnvironmentaStandard(
        service = service,
        modifier = modifier,
        environmentalStandard = environmentalStandard,
        billType = billType,
        carType = carType,
        truckType = truckType,
        isWholesale = isWholesale,
        canModifyBasicInfo = canModifyBasicInfo,
        canModifyInfo = canModifyInfo,
        overviewAuth = overviewAuth,
        onEnvironmentalStandardChange = onEnvironmentalStandardChange,
        onModified = onModified,
        onPermissionDenied = onPermissionDenied
    )
}

/**
 * Stateless layout with a tappable row, a hint overlaid at its bottom, and a thin divider below.
 * The row holds the label, an optional required marker, the value or a placeholder, and a trailing
 * icon.
 */
@Composable
private fun EnvironmentaStandardContent(
    modifier: Modifier,
    environmentalStandard: String,
    isRequired: Boolean,
    shouldShowTip: Boolean,
    isWholesale: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // No ripple is drawn (indication = null below), so this pressed flag, which switches the
    // background to color_pressed, is the only tap feedback.
    val isVisuallyPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    // The required marker and the hint never show together, because
    // environmentalStandardEffectiveTip returns "" in exactly this case.
    val shouldShowRequired = environmentalStandard.isBlank() && isRequired
    val tip = environmentalStandardEffectiveTip(environmentalStandard, isRequired, shouldShowTip, isWholesale)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = cn.valrorio.book.R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The Box and the inner Row share the same scaled minimum height of 41. As a result, the
        // hint aligned to BottomStart sits inside the lower part of the row rather than below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(
                    color = colorResource(
                        id = if (isVisuallyPressed) cn.valrorio.book.R.color.color_pressed
                        else cn.valrorio.book.R.color.color_FFFFFF
                    )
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
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.heightIn(min = getDisplayService().getFontSize(40f).dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "排放标准",
                        color = colorResource(id = cn.valrorio.book.R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle
                    )
                    if (shouldShowRequired) {
                        Image(
                            painter = painterResource(id = cn.valrorio.book.R.drawable.required),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 3.dp, bottom = 6.dp)
                                .size(7.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                // A blank value shows the "请选择" placeholder with color_A9A9A9 and normal weight,
                // and a set value shows in bold with color_000000. weight(1f) gives the text all
                // the free width and end alignment puts it next to the icon. Long values are cut
                // to one ellipsized line.
                Text(
                    text = if (environmentalStandard.isNotBlank()) environmentalStandard else "请选择",
                    modifier = Modifier.weight(1f),
                    color = colorResource(
                        id = if (environmentalStandard.isNotBlank()) cn.valrorio.book.R.color.color_000000
                        else cn.valrorio.book.R.color.color_A9A9A9
                    ),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = if (environmentalStandard.isNotBlank()) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle
                )
                Icon(
                    symbol = "\ueab5",
                    iconSize = 14f,
                    iconColor = colorResource(id = cn.valrorio.book.R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp)
                )
            }
            if (tip.isNotBlank()) {
                Text(
                    text = tip,
                    color = colorResource(
                        id = environmentalStandardTipColor(environmentalStandard, isWholesale)
                    ),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    style = createFormCompactTextStyle
                )
            }
        }
        // Divider: a 0.5 dp line inset 15 dp on both sides, drawn under the tappable area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(id = cn.valrorio.book.R.color.color_F0F0F0))
            )
        }
    }
}

/**
 * Example: carType "卡车货车" with billType "抵押车" gives false. truckType "专用车" with any billType
 * except "新车" also gives false, and any other truck bill gives true. For every other carType, only
 * billType "新车" makes the value required.
 */
private fun isEnvironmentalStandardRequired(billType: String, carType: String, truckType: String): Boolean {
    return when (carType) {
        "卡车货车" -> {
            // For trucks "新车" is checked before truckType, so a "新车" bill of type "专用车" is still
            // required.
            when (billType) {
                "新车" -> true
                else -> truckType != "专用车" && billType != "抵押车"
            }
        }

        else -> billType == "新车"
    }
}

/**
 * Checks run in order and the first match wins. Example: with billType not "新车", a value set, not
 * wholesale and not in sell-car mode, the result is "(同步店铺)". The same bill with the wholesale
 * flag gets "(批发必填项)".
 */
private fun environmentalStandardEffectiveTip(
    environmentalStandard: String,
    isRequired: Boolean,
    shouldShowTip: Boolean,
    isWholesale: Boolean
): String {
    // A blank required value shows the marker image instead of a hint.
    if (environmentalStandard.isBlank() && isRequired) {
        return ""
    }
    if (!shouldShowTip) {
        return ""
    }
    if (isWholesale) {
        return "(批发必填项)"
    }
    // Reads the shared BillService.instance directly rather than any service passed to
    // EnvironmentaStandard.
    if (BillService.instance.isSellCarMode()) {
        return ""
    }
    return "(同步店铺)"
}

/**
 * Picks the hint color resource, which is used only when the hint is non-blank.
 */
private fun environmentalStandardTipColor(environmentalStandard: String, isWholesale: Boolean): Int {
    return when {
        // A blank required value hides the hint, so this color is seen only for a blank,
        // non-required value on a wholesale bill, where the hint is "(批发必填项)".
        environmentalStandard.isBlank() && isWholesale -> cn.valrorio.book.R.color.color_C40000
        else -> cn.valrorio.book.R.color.color_C4C4C4
    }
}
