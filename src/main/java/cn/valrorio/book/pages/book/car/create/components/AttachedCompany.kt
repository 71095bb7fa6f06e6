/*
 * Renders the editable attached-company row of a car bill form, backed by the current bill in
 * BillService. The public composable reads the starting text and three permission flags from the
 * service. It keeps a local copy of the text and passes each accepted edit to
 * onAttachedCompanyInput, which by default writes the bill. When any flag is false, taps on the
 * row or the field call onPermissionDenied instead of editing. The private input composable draws
 * a right-aligned single-line field with a grey placeholder when empty.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.displayService

/**
 * Edits are cut to this many Kotlin chars, so a pasted 35-char name keeps only its first 30.
 */
private const val ATTACHED_COMPANY_MAX_LENGTH = 30

@Composable
fun AttachedCompany(
    service: BillService = BillService.instance,
    attachedCompany: String = service.bill.attachedCompany,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onAttachedCompanyInput: (String) -> Unit = { value: String ->
        if (service.bill.attachedCompany != value) {
            // The comparison above makes an unchanged value a no-op, so markModified runs only
            // when the stored text really differs.
            service.bill.attachedCompany = value
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // Keyed on attachedCompany, so a new external value replaces the locally held text instead of
    // being ignored.
    var inputValue = remember(attachedCompany) { mutableStateOf(attachedCompany) }
    // The field is editable only when all three flags are true; for example canModifyBasicInfo =
    // true with canModifyInfo = false still yields disabled = true.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // Copies a changed attachedCompany into the local state after composition, so the shown text
    // follows the caller's value.
    LaunchedEffect(attachedCompany) {
        inputValue.value = attachedCompany
    }

    fun handleInput(value: String) {
        // Guards against any edit that reaches this handler while disabled, reporting it through
        // onPermissionDenied rather than changing text.
        if (disabled) {
            onPermissionDenied()
            return
        }
        val nextValue = value.take(ATTACHED_COMPANY_MAX_LENGTH)
        // Local state takes the truncated text before the callback, so the field shows at most 30
        // chars even if the caller does not feed the value back.
        inputValue.value = nextValue
        onAttachedCompanyInput(nextValue)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // The row's click handler is active only while disabled, so tapping a read-only row shows
        // the tip and an editable row takes no click.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(
                    enabled = disabled,
                    onClick = onPermissionDenied
                )
                .padding(horizontal = 15.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            Text(
                text = "挂靠公司",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
            AttachedCompanyInput(
                value = inputValue.value,
                disabled = disabled,
                onValueChange = ::handleInput,
                onDisabledClick = onPermissionDenied,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp)
            )
        }
        // Draws a 0.5 dp divider under the row, inset 15 dp on each side by the padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            verticalAlignment = androidx.compose.ui.Alignment.Top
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

@Composable
private fun AttachedCompanyInput(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Blank rather than empty is checked, so whitespace-only text also shows the placeholder.
    val hasValue = value.isNotBlank()
    // While disabled, this Box takes the taps that the disabled text field does not handle and
    // forwards them to onDisabledClick.
    Box(
        modifier = modifier
            .height(35.dp)
            .clickable(
                enabled = disabled,
                onClick = onDisabledClick
            ),
        contentAlignment = androidx.compose.ui.Alignment.CenterEnd
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(if (hasValue) R.color.color_000000 else R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = if (hasValue) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = androidx.compose.ui.Alignment.CenterEnd
                ) {
                    // Placeholder shown while the field is empty
                    if (!hasValue) {
                        // Drawn in the same end-aligned Box as the text, before the inner field,
                        // and ellipsized to one line.
                        Text(
                            text = "请输入",
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The inner field is drawn last, so its text and cursor sit over the
                    // placeholder.
                    innerTextField()
                }
            }
        )
    }
}
