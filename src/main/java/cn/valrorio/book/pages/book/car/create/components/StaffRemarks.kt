/*
 * A bill's staff-remarks editor. StaffRemarks reads the remark text and three permission flags
 * from a BillService by default and keeps a local copy of the text. It passes that copy to
 * StaffRemarksContent, which draws a multi-line text field with a placeholder. Each edit comes
 * back through applyStaffRemarks, which checks permission, caps the length, drops unchanged text,
 * then stores the value and reports the change. Tapping the field's box runs the same permission
 * check, so a user without rights gets the denied handler.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.displayService

/**
 * Applied with take in applyStaffRemarks, so pasting 600 characters keeps only the first 500.
 */
private const val STAFF_REMARKS_MAX_LENGTH = 500

@Composable
fun StaffRemarks(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    staffRemarks: String = billService.bill.staffRemarks,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onStaffRemarksInput: (String) -> Unit = { billService.bill.staffRemarks = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // Editing needs all three flags true; if any one is false, the field is both disabled and
    // read-only.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // These wrappers let the local functions below call whatever callbacks the latest
    // recomposition passed, without being rebuilt.
    val updatedOnStaffRemarksInput by rememberUpdatedState(onStaffRemarksInput)
    val updatedOnModified by rememberUpdatedState(onModified)
    val updatedOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // Keyed on staffRemarks, so a new value from the caller replaces the local copy. Local edits
    // show at once even if the caller's value never changes.
    val latestStaffRemarks = remember(staffRemarks) { mutableStateOf(staffRemarks) }
    LaunchedEffect(staffRemarks) {
        latestStaffRemarks.value = staffRemarks
    }
    val currentStaffRemarks = latestStaffRemarks.value

    // Returns true when editing is allowed. Otherwise it calls the denied handler, which by
    // default shows the bill service's readonly tip, and returns false.
    fun permissionOrRedirect(): Boolean {
        if (!disabled) return true
        updatedOnPermissionDenied()
        return false
    }

    fun applyStaffRemarks(value: String) {
        if (!permissionOrRedirect()) return
        val nextValue = value.take(STAFF_REMARKS_MAX_LENGTH)
        // The comparison uses the capped text. Typing past 500 characters caps back to the same
        // string, so neither callback fires.
        if (latestStaffRemarks.value == nextValue) return
        // The local state is set first, then the caller gets the value (by default written to
        // bill.staffRemarks), then onModified runs.
        latestStaffRemarks.value = nextValue
        updatedOnStaffRemarksInput(nextValue)
        updatedOnModified()
    }

    StaffRemarksContent(
        modifier = modifier,
        disabled = disabled,
        staffRemarks = currentStaffRemarks,
        onTap = { permissionOrRedirect() },
        onInput = ::applyStaffRemarks,
    )
}

@Composable
private fun StaffRemarksContent(
    modifier: Modifier,
    disabled: Boolean,
    staffRemarks: String,
    onTap: () -> Unit,
    onInput: (String) -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // A grey rounded box with 15dp side padding wraps the field and carries the tap handler.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 10.dp)
                .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                .clickable(onClick = onTap),
        ) {
            BasicTextField(
                value = staffRemarks,
                onValueChange = onInput,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 45.dp)
                    .padding(vertical = 7.5.dp, horizontal = 7.5.dp),
                enabled = !disabled,
                readOnly = disabled,
                textStyle = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(13f).sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = displayService.getFontSize(19f).sp,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                singleLine = false,
                cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A whitespace-only remark also counts as blank, so the placeholder stays
                        // visible until a non-blank character is typed.
                        if (staffRemarks.isBlank()) {
                            Text(
                                text = "账本内部备注",
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(13f).sp,
                                fontWeight = FontWeight.Normal,
                                lineHeight = displayService.getFontSize(19f).sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The field is drawn after the placeholder in the same top-start Box, so
                        // the two overlap at the top-left corner.
                        innerTextField()
                    }
                },
            )
        }
    }
}
