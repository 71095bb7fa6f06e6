/*
 * Shows one tappable row with the bill's pledge-times value and lets the user change it through a
 * single-choice picker. PledgeTimes keeps a local copy of the incoming value. When editing is
 * allowed, it opens the picker through a remembered SelectSingleController. On confirm, it writes
 * the trimmed label back through the callbacks. PledgeTimesContent only draws the row and reports
 * clicks. By default the value and the change callback read and write the bill of the BillService
 * instance, and a caller can override either.
 */
package cn.valrorio.book.pages.book.car.create.components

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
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
import cn.valrorio.common.services.getDisplayService

/**
 * Defaults are evaluated in parameter order, so the later defaults can read the service argument.
 */
@Composable
fun PledgeTimes(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    pledgeTimes: String = service.bill.pledgeTimes,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onPledgeTimesChange: (String) -> Unit = { service.bill.pledgeTimes = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // rememberUpdatedState makes the handlers call the lambdas from the latest composition instead
    // of ones captured earlier.
    val latestOnPledgeTimesChange by rememberUpdatedState(onPledgeTimesChange)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // The controller is remembered so that openPicker and the SelectSingle below share one
    // instance across recompositions.
    val pickerController = remember { SelectSingleController() }
    // Options are the labels of BillData.pledgeTimes, built once, and a confirmed label is stored
    // as the value.
    val options = remember { BillData.pledgeTimes.map { it.label } }
    // Keyed on pledgeTimes, so a new incoming value resets the local selection. Between changes it
    // holds the user's pick, so the row shows it at once even if the parent never updates.
    var selectedPledgeTimes by remember(pledgeTimes) {
        mutableStateOf(pledgeTimes)
    }

    // Any single false flag blocks editing. For example, true, true and false gives disabled =
    // true.
    val disabled = !canModifyBasicInfo || !canModifyInfo || !overviewAuth

    // Keep the local selection in sync with the incoming value
    LaunchedEffect(pledgeTimes) {
        selectedPledgeTimes = pledgeTimes
    }

    // While disabled, the picker is never opened and the denial callback runs instead, which by
    // default is showReadonlyTip.
    fun openPicker() {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
        // The current selection is passed as the initial value, and the tip reuses the row's title
        // literal.
        pickerController.open(
            SelectSingleOpenParams(
                value = selectedPledgeTimes,
                tip = "登记证外的过户次数",
                options = options
            )
        )
    }

    // Blank results and a label that equals the current value after trimming fire no callbacks.
    // Otherwise the change callback runs before onModified.
    fun applyPledgeTimes(result: SelectSingleResult) {
        val picked = result.label.trim()
        if (picked.isNotBlank() && picked != selectedPledgeTimes) {
            selectedPledgeTimes = picked
            latestOnPledgeTimesChange(picked)
            latestOnModified()
        }
    }

    PledgeTimesContent(
        modifier = modifier,
        pledgeTimes = selectedPledgeTimes,
        onClick = ::openPicker
    )

    // The picker has no visibility flag of its own and opens only through the shared controller.
    SelectSingle(
        controller = pickerController,
        onConfirm = { result -> applyPledgeTimes(result) }
    )
}

@Composable
private fun PledgeTimesContent(
    modifier: Modifier,
    pledgeTimes: String,
    onClick: () -> Unit
) {
    // The same interaction source is passed to clickable, so its press state can tint the row even
    // with the ripple indication turned off.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    val isBlank = pledgeTimes.isBlank()
    // A value that is blank or whitespace-only shows the placeholder in grey at normal weight,
    // while a real value is black and bold.
    val displayText = if (!isBlank) pledgeTimes else "请选择"

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(
                    colorResource(
                        if (isPressed) R.color.color_pressed else R.color.color_FFFFFF
                    )
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                )
                .padding(start = 15.dp, end = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "登记证外的过户次数",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )

            // Weight 1f gives the value the leftover width, aligned right and cut to one
            // ellipsized line, so a long value leaves the title and icon in place.
            Text(
                text = displayText,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                color = colorResource(
                    if (isBlank) {
                        R.color.color_A9A9A9
                    } else {
                        R.color.color_000000
                    }
                ),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = if (isBlank) {
                    FontWeight.Normal
                } else {
                    FontWeight.Bold
                },
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                maxLines = 1
            )

            Icon(
                symbol = "\ueac3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }

        // Draws a 0.5dp divider inset 15dp on each side under the row.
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
