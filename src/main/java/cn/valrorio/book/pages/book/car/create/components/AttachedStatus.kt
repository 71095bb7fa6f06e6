/*
 * Draws a labelled on/off row for a bill's attached-status flag and flips the flag on tap, but
 * only when three permission checks all pass; otherwise it calls a denial callback. AttachedStatus
 * keeps a local copy of the incoming value, decides what a tap does, and hands the result to the
 * private AttachedStatusContent. AttachedStatusContent only draws the row, the pressed background,
 * the toggle image and a divider. By default every input is read from BillService.instance, and
 * changes are written back to that service's bill.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.displayService

/**
 * Each default argument is read from billService whenever the function is called, so a caller can
 * pass its own values and callbacks to use the row without the service's state.
 */
@Composable
fun AttachedStatus(
    billService: BillService = BillService.instance,
    attachedStatus: Boolean = billService.bill.attachedStatus,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onAttachedStatusChange: (Boolean) -> Unit = { newValue ->
        if (billService.bill.attachedStatus != newValue) {
            // The write and markModified run only when the value really differs, so setting the
            // same value twice does not mark the bill modified.
            billService.bill.attachedStatus = newValue
            billService.markModified()
        }
    },
    onPermissionDenied: () -> Unit = {
        billService.showReadonlyTip()
    }
) {
    // Keying remember on attachedStatus throws away the local state whenever the caller passes a
    // new value, so a toggle made locally never outlives an outside change.
    val cachedAttachedStatus = remember(attachedStatus) { mutableStateOf(attachedStatus) }
    // Taps work only if all three flags are true; any single false flag sends every tap to
    // onPermissionDenied.
    val isEnabled = canModifyBasicInfo && canModifyInfo && overviewAuth

    // Keep the local toggle state in sync with the externally supplied value
    LaunchedEffect(attachedStatus) { cachedAttachedStatus.value = attachedStatus }

    // On click the local copy flips before the callback runs, so the image changes at once. For
    // example, a row showing false shows true right away, even if the caller never updates
    // attachedStatus.
    AttachedStatusContent(
        checked = cachedAttachedStatus.value,
        onClick = {
            if (!isEnabled) {
                onPermissionDenied()
                // Returning early leaves both the local copy and the bill unchanged.
                return@AttachedStatusContent
            }
            val newValue = !cachedAttachedStatus.value
            cachedAttachedStatus.value = newValue
            onAttachedStatusChange(newValue)
        }
    )
}

@Composable
private fun AttachedStatusContent(
    checked: Boolean, onClick: () -> Unit
) {
    // The same interaction source goes to clickable below, so the presses it records set
    // isPressed.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    Column(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The pressed colour is used only while isPressed is true; otherwise the row stays the
        // plain background colour.
        val bgRes = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(bgRes))
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick).padding(
                    start = 15.dp, end = 15.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "是否需挂靠", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )

            // weight(1f) gives this inner row all the width left after the label, so the CenterEnd
            // box pushes the toggle image to the right edge.
            Row(
                modifier = Modifier.weight(1f).heightIn(min = displayService.getFontSize(40f).dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // The image is the only visible sign of state: toggle2 when checked, toggle1
                    // when not.
                    Image(
                        painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier.width(34f.dp).height(20f.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A 0.5dp line that fills the width inside the 15dp side padding, so the divider lines
            // up with the label's inset.
            Box(modifier = Modifier.weight(1f).height(0.5f.dp).background(colorResource(R.color.color_F0F0F0)))
        }
    }
}
