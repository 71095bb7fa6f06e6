package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Stable key for a custom item: id, name and position in the list
private fun customItemKey(index: Int, item: PaytypeCustomItem): Any =
    "${item.id}_${item.itemName}_${index}"

@Composable
private fun LazyItemScope.ToggleRowItem(
    scope: CoroutineScope,
    logger: Logger,
    isShowNoPointerState: MutableState<String>,
    addRemoveStatusState: MutableState<String>,
    addRemoveVersionState: MutableState<String>
) {
    // Only the exact value "是" shows the toggle as checked; any other value, empty included, shows
    // it unchecked.
    val isShowNoPointer = toggleValue(isShowNoPointerState) == "是"
    // Only scope and logger key the remembered lambda; the states are read when the save runs, not
    // when the lambda is built.
    val onToggle: () -> Unit = remember(scope, logger) {
        {
            // The save runs in a coroutine on the caller's scope, so its lifetime follows that
            // scope.
            scope.launch {
                EditPageSaveAction(
                    logger = logger,
                    isShowNoPointerState = isShowNoPointerState,
                    addRemoveStatusState = addRemoveStatusState,
                    addRemoveVersionState = addRemoveVersionState
                )
            }
        }
    }
    PaytypeEditToggleRow(checked = isShowNoPointer, onToggle = onToggle)
}

@Composable
private fun LazyItemScope.SpacerItem(heightDp: Dp) {
    // Adds a fixed 20dp to the height asked for, so 30dp gives a 50dp gap.
    Spacer(Modifier.height(heightDp + 20.dp))
}

@Composable
private fun LazyItemScope.EmptyAccountItem(accountTypeState: MutableState<String>) {
    val account = accountName(accountTypeState)
    Text(
        text = "暂无${account}账户",
        modifier = Modifier.fillMaxWidth().padding(top = 150.dp),
        color = colorResource(R.color.color_606060),
        fontSize = displayService.getFontSize(14f).sp,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun PaytypeEditNavAction(text: String, onClick: () -> Unit) {
    // The whole 65x44dp row is the touch target, not just the text.
    Row(
        modifier = Modifier
            .height(44.dp)
            .width(65.dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One line keeps a long label from growing past the 44dp row.
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            maxLines = 1
        )
    }
}
