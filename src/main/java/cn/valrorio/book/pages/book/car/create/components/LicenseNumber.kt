/*
 * Shows a tappable license-plate row that, when editing is allowed, opens the plate keyboard from
 * License and reports each edit through a callback. The public composable keeps a local copy of
 * the plate in state; the row displays that copy and the keyboard edits it. The incoming value
 * refreshes the copy only while the keyboard is closed. By default the callbacks use the shared
 * BillService instance: an edit updates the bill's plate and marks it modified, and a denied tap
 * shows a read-only tip.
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.License
import cn.valrorio.common.components.LicenseController
import cn.valrorio.common.services.displayService

/**
 * 车牌号输入区域。
 */
@Composable
fun LicenseNumber(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    licenseNumber: String = service.bill.licenseNumber,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onLicenseNumberChange: (String) -> Unit = { value ->
        if (service.bill.licenseNumber != value) {
            // The write happens only when the value differs, so passing the same plate back does
            // not mark the bill modified.
            service.bill.licenseNumber = value
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = {
        service.showReadonlyTip()
    }
) {
    val licenseNumberController = remember { LicenseController() }
    // The callbacks are read through .value when they run, so they always call the callback from
    // the latest recomposition.
    val latestOnLicenseNumberChange = rememberUpdatedState(onLicenseNumberChange)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // The copy is seeded once from licenseNumber; later outside changes reach it only through the
    // LaunchedEffect below.
    val licenseNumberValue = remember { mutableStateOf(licenseNumber) }
    val isKeyboardOpen = remember { mutableStateOf(false) }
    // Any single false flag disables editing. For example, canModifyInfo false with the other two
    // true still counts as disabled.
    val disabled = !canModifyBasicInfo || !canModifyInfo || !overviewAuth

    // 键盘打开时不覆盖正在编辑的值
    LaunchedEffect(licenseNumber) {
        // isKeyboardOpen is kept up to date by License's onShowOrHide callback at the end of this
        // function.
        if (!isKeyboardOpen.value) {
            licenseNumberValue.value = licenseNumber
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        LicenseNumberRow(
            licenseNumber = licenseNumberValue.value,
            onClick = {
                if (disabled) {
                    latestOnPermissionDenied.value()
                } else {
                    // The keyboard starts from the displayed local value, not from the
                    // licenseNumber parameter, so unsaved edits carry over.
                    licenseNumberController.open(licenseNumberValue.value)
                }
            }
        )
        LicenseNumberDivider()
    }

    // Permission is checked in the row's click handler before the controller is opened.
    License(
        controller = licenseNumberController,
        plateNumber = licenseNumberValue.value,
        onChange = { value ->
            val nextValue = value.uppercase()
            val currentValue = licenseNumberValue.value.uppercase()
            if (currentValue != nextValue) {
                licenseNumberValue.value = nextValue
                latestOnLicenseNumberChange.value(nextValue)
            }
        },
        onShowOrHide = { isKeyboardOpen.value = it }
    )
}

/**
 * 车牌号信息行。
 */
@Composable
private fun LicenseNumberRow(
    licenseNumber: String,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The pressed state only switches the background colour below; the clickable passes a null
    // indication, so no ripple is drawn.
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    // isBlank is used, so a plate made only of spaces also shows the grey placeholder.
    val isEmpty = licenseNumber.isBlank()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = displayService.getFontSize(41f).dp)
            .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = displayService.getFontSize(40f).dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "车牌号",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
            // 超过 7 位的车牌显示能源标识
            if (licenseNumber.length > 7) {
                // An 8-character plate shows the icon; a 7-character one does not.
                Image(
                    painter = painterResource(R.drawable.energy),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .width(40.dp)
                        .height(16.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }
        // weight(1f) gives the value all the width left after the label. End alignment with
        // ellipsis keeps a long plate on one line against the right edge.
        Text(
            text = if (isEmpty) "请输入" else licenseNumber,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp, end = 14.dp),
            color = colorResource(if (isEmpty) R.color.color_A9A9A9 else R.color.color_000000),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = if (isEmpty) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * 车牌号分隔线。
 */
@Composable
private fun LicenseNumberDivider() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) inside the padded row draws a 0.5dp line inset 15dp from each side.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}
