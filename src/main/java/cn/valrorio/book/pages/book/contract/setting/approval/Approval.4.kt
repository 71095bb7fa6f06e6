package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun toggleApproval(
    scope: CoroutineScope,
    enabled: MutableState<Boolean>,
    person1: MutableState<ApprovalPerson>,
    book: MutableState<ApprovalBookContext>,
    person2: MutableState<ApprovalPerson>,
    person3: MutableState<ApprovalPerson>,
    person4: MutableState<ApprovalPerson>,
    type: MutableState<String>,
    version: MutableState<String>,
    onBackState: State<() -> Unit>
) {
    // Both values are read at click time, before launch, so the coroutine and the rollback use the
    // state the user saw even if it changes meanwhile.
    val previous = enabled.value
    val nextEnabled = !enabled.value
    scope.launch {
        if (nextEnabled) {
            // Only turning approval on needs approvers; turning it off skips the check. If the
            // check fails, the toast shows and the switch never moves.
            val ready = ensureApprovalPersons(person1, book, person2, person3, person4)
            if (!ready) {
                Uni.showFailToast("请先设置审批人")
                return@launch
            }
        }
        // The switch flips right away and falls back to the previous value if saving fails.
        enabled.value = nextEnabled
        // person1 is used only for the readiness check above. The save gets the snapshot values of
        // person2 to person4 and the explicit target state nextEnabled.
        val success = saveApproval(enabled, person2, person3, person4, book, type, version, onBackState, false, nextEnabled, person2.value, person3.value, person4.value)
        if (!success) {
            enabled.value = previous
        }
    }
}

@Composable
private fun ApprovalSwitchRow(enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.approval_icon),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(
            text = "开启审批",
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp)
        )
        // The weighted spacer pushes the toggle image to the end edge. weight is only available
        // inside the Row scope.
        Spacer(modifier = Modifier.weight(1f))
        // toggle2 is drawn when enabled and toggle1 when off.
        Image(
            painter = painterResource(id = if (enabled) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(width = 38.dp, height = 23.dp),
            contentScale = ContentScale.Fit
        )
    }
    // The divider is emitted after the Row, so it sits in the parent layout below the row.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

private fun toggleApprovalClick(
    scope: CoroutineScope,
    enabled: MutableState<Boolean>,
    person1: MutableState<ApprovalPerson>,
    book: MutableState<ApprovalBookContext>,
    person2: MutableState<ApprovalPerson>,
    person3: MutableState<ApprovalPerson>,
    person4: MutableState<ApprovalPerson>,
    type: MutableState<String>,
    version: MutableState<String>,
    onBackState: State<() -> Unit>
) = toggleApproval(scope, enabled, person1, book, person2, person3, person4, type, version, onBackState)

/**
 * The three picker wrappers differ only in the index passed last to openPicker: 1, 2 or 3.
 */
private fun openPickerClick1(
    map: Map<*, *>,
    firstState: MutableState<ApprovalPerson>,
    secondState: MutableState<ApprovalPerson>,
    thirdState: MutableState<ApprovalPerson>,
    text: String,
    personState: MutableState<ApprovalPerson>,
    onBackState: State<() -> Unit>,
    textState: MutableState<String>
) = openPicker(map, firstState, secondState, thirdState, text, personState, onBackState, textState, 1)

private fun openPickerClick2(
    map: Map<*, *>,
    firstState: MutableState<ApprovalPerson>,
    secondState: MutableState<ApprovalPerson>,
    thirdState: MutableState<ApprovalPerson>,
    text: String,
    personState: MutableState<ApprovalPerson>,
    onBackState: State<() -> Unit>,
    textState: MutableState<String>
) = openPicker(map, firstState, secondState, thirdState, text, personState, onBackState, textState, 2)

private fun openPickerClick3(
    map: Map<*, *>,
    firstState: MutableState<ApprovalPerson>,
    secondState: MutableState<ApprovalPerson>,
    thirdState: MutableState<ApprovalPerson>,
    text: String,
    personState: MutableState<ApprovalPerson>,
    onBackState: State<() -> Unit>,
    textState: MutableState<String>
) = openPicker(map, firstState, secondState, thirdState, text, personState, onBackState, textState, 3)

private fun saveApprovalClick(
    scope: CoroutineScope,
    enabled: MutableState<Boolean>,
    person1: MutableState<ApprovalPerson>,
    person2: MutableState<ApprovalPerson>,
    person3: MutableState<ApprovalPerson>,
    book: MutableState<ApprovalBookContext>,
    type: MutableState<String>,
    version: MutableState<String>,
    onBackState: State<() -> Unit>
) {
    // Unlike the toggle, this passes true and no target state. The result is ignored, so nothing
    // is rolled back here.
    scope.launch { saveApproval(enabled, person1, person2, person3, book, type, version, onBackState, true) }
}
