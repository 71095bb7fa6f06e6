/*
 * Renders the transfer-count row of a car create form, letting the user pick a value from a
 * single-choice picker and flip a visibility toggle. TransferTimes owns the state: it seeds local
 * copies from its parameters, gates edits on three permission flags and the first-licence date,
 * and reports changes through callbacks that by default write to the bill from BillService.
 * TransferTimesContent draws the row from the values it is given and forwards taps to openPicker
 * and toggleShowTransferTimes. The SelectSingle picker shares a controller with openPicker, and
 * its confirm result flows back into applyTransferTimes.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.getDisplayService

/**
 * Every default reads or writes BillService.getBill(), which works because billService is declared
 * first and Kotlin lets later defaults refer to earlier parameters; passing explicit values and
 * callbacks detaches the row from the bill. onModified fires after each accepted change, and
 * onPermissionDenied fires instead of any change when editing is disabled.
 */
@Composable
fun TransferTimes(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    transferTimes: String = billService.getBill().transferTimes,
    showTransferTimes: Boolean = billService.getBill().showTransferTimes,
    firstLicenceDate: String = billService.getBill().firstLicenceDate,
    isWholesale: Boolean = billService.getBill().wholesaleFlag,
    isSellCar: Boolean = false,
    showButton: Boolean = true,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onTransferTimesChange: (String) -> Unit = { billService.getBill().transferTimes = it },
    onShowTransferTimesChange: (Boolean) -> Unit = { billService.getBill().showTransferTimes = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // Wrapped in rememberUpdatedState so that handlers already handed to SelectSingle or the
    // clickables still invoke the callbacks from the latest composition.
    val latestOnTransferTimesChange by rememberUpdatedState(onTransferTimesChange)
    val latestOnShowTransferTimesChange by rememberUpdatedState(onShowTransferTimesChange)
    val notifyModified by rememberUpdatedState(onModified)
    val notifyPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // openPicker and the SelectSingle below must share this one remembered instance for the open
    // call to reach the picker.
    val transferTimesController = remember { SelectSingleController() }
    // Labels are computed once and kept across recompositions, so later changes to
    // BillData.transferTimes are not picked up here.
    val transferTimesLabels = remember { BillData.transferTimes.map { it.label } }
    // Keyed on the parameter so a new incoming value replaces the local copy; between such changes
    // the local copy holds the user's pick, so the row updates before the parent passes the value
    // back.
    var selectedTransferTimesState by remember(transferTimes) { mutableStateOf(transferTimes) }
    var showTransferTimesState by remember(showTransferTimes) { mutableStateOf(showTransferTimes) }
    // Editing requires all three flags; for example true, true, false gives disabled = true, so
    // taps only call onPermissionDenied.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // Also resyncs local state whenever the parameter changes, overwriting any local pick with the
    // caller's value.
    LaunchedEffect(transferTimes) {
        selectedTransferTimesState = transferTimes
    }

    LaunchedEffect(showTransferTimes) {
        showTransferTimesState = showTransferTimes
    }

    // The permission check comes first, so a read-only user sees the denial notice even for an
    // unregistered new car, where the picker otherwise does nothing.
    fun openPicker() {
        if (disabled) {
            notifyPermissionDenied()
            return
        }

        // Unregistered new cars have no transfer count to pick
        if (firstLicenceDate == "新车未上牌") {
            return
        }

        // Passes the current pick, the title text and the label list to the picker.
        transferTimesController.open(
            SelectSingleOpenParams(
                selectedTransferTimesState,
                "过户次数",
                transferTimesLabels
            )
        )
    }

    // Only reached through the picker's confirm, and openPicker opens it only when editing is
    // allowed, so no permission check is repeated here.
    fun applyTransferTimes(selectedItem: SelectSingleResult) {
        // Trimmed before comparing, so confirming " X " while "X" is selected counts as no change
        // and fires neither callback.
        val label = selectedItem.label.trim()
        if (label.isBlank() || label == selectedTransferTimesState) {
            return
        }

        // Local state is set before the callbacks, so the row shows the new label even if the
        // parent does not recompose with it.
        selectedTransferTimesState = label
        latestOnTransferTimesChange(label)
        notifyModified()
    }

    // Unlike openPicker, this does not check firstLicenceDate, so the toggle still works for an
    // unregistered new car.
    fun toggleShowTransferTimes() {
        if (disabled) {
            notifyPermissionDenied()
            return
        }

        // Derived from the local copy, so consecutive taps alternate even before the parent passes
        // a new value back.
        val nextValue = !showTransferTimesState
        showTransferTimesState = nextValue
        latestOnShowTransferTimesChange(nextValue)
        notifyModified()
    }

    TransferTimesContent(
        modifier = modifier,
        transferTimes = selectedTransferTimesState,
        showTransferTimes = showTransferTimesState,
        isWholesale = isWholesale,
        isSellCar = isSellCar,
        showButton = showButton,
        onClick = ::openPicker,
        onToggleClick = ::toggleShowTransferTimes,
    )

    // onConfirm routes the picked result through applyTransferTimes, so blank and unchanged picks
    // are dropped there.
    SelectSingle(
        controller = transferTimesController,
        onConfirm = { result ->
            applyTransferTimes(result)
        },
    )
}

/**
 * Holds no state beyond press tracking; every edit is delegated to onClick and onToggleClick.
 */
@Composable
private fun TransferTimesContent(
    modifier: Modifier,
    transferTimes: String,
    showTransferTimes: Boolean,
    isWholesale: Boolean,
    isSellCar: Boolean,
    showButton: Boolean,
    onClick: () -> Unit,
    onToggleClick: () -> Unit,
) {
    // The same source is passed to the row's clickable, so isPressed follows presses on this row
    // and swaps its background to color_pressed.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()

    // Blank or whitespace-only values show the placeholder text instead.
    val selectedText = transferTimes.ifBlank { "请选择" }
    // Only used for the wholesale notice; since that notice appears only when isWholesale, it is
    // color_C40000 while the value is blank and color_C4C4C4 once one is chosen.
    val contentColor = colorResource(
        if (transferTimes.isBlank() && isWholesale) R.color.color_C40000
        else R.color.color_C4C4C4
    )
    // Empty for non-wholesale bills, which hides the notice below through its isNotBlank check.
    val notice = if (isWholesale) {
        "(批发必填项)"
    } else {
        ""
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // Minimum height comes from getFontSize(41F) rather than a fixed dp, so the row follows
        // whatever that service returns; indication is null because the press feedback is the
        // background color swap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41F).dp)
                .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41F).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "过户次数",
                    style = createFormCompactTextStyle,
                    fontSize = getDisplayService().getFontSize(14F).sp,
                    color = colorResource(R.color.color_000000),
                    fontWeight = FontWeight.Normal,
                )
                // weight(1F) lets the value take all width left between the label and the arrow
                // icon, right-aligned and cut to one ellipsized line.
                Text(
                    text = selectedText,
                    modifier = Modifier.weight(1F),
                    style = createFormCompactTextStyle,
                    fontSize = getDisplayService().getFontSize(16F).sp,
                    color = colorResource(
                        if (transferTimes.isBlank()) R.color.color_A9A9A9 else R.color.color_000000
                    ),
                    fontWeight = if (transferTimes.isBlank()) {
                        // Placeholder in grey normal weight, chosen value in black bold.
                        FontWeight.Normal
                    } else {
                        FontWeight.Bold
                    },
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    symbol = "\ueab5",
                    iconSize = 14F,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }

            // Drawn after the Row inside the same Box and centered over it, so it sits on top of
            // the row and taps on it are handled by its own clickable, toggling rather than
            // opening the picker.
            if (showButton) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .heightIn(min = getDisplayService().getFontSize(40F).dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onToggleClick
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // toggle2 shows when showTransferTimes is true, toggle1 otherwise.
                    Image(
                        painter = painterResource(
                            id = if (showTransferTimes) R.drawable.toggle2 else R.drawable.toggle1
                        ),
                        contentDescription = null,
                        modifier = Modifier.width(30.dp),
                        contentScale = ContentScale.Fit
                    )
                    // The caption under the switch is left out when isSellCar is true.
                    if (!isSellCar) {
                        Text(
                            text = "同步店铺",
                            modifier = Modifier.padding(top = 1.dp),
                            style = createFormCompactTextStyle,
                            fontSize = getDisplayService().getFontSize(9F).sp,
                            color = colorResource(R.color.color_A9A9A9),
                        )
                    }
                }
            }

            if (notice.isNotBlank()) {
                // Pinned to the bottom-left of the Box beneath the label, so it overlaps the row's
                // lower edge instead of adding height.
                Text(
                    text = notice,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    style = createFormCompactTextStyle,
                    fontSize = getDisplayService().getFontSize(10F).sp,
                    color = contentColor,
                    fontWeight = FontWeight.Normal,
                )
            }
        }

        // Hairline divider: 0.5dp tall, inset 15dp on each side, with the inner Box filling the
        // width through weight(1F).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1F)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
            )
        }
    }
}
