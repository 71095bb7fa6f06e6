package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun customItemsNavSection(scope: CoroutineScope, logger: Logger, currentState: State<*>, firstState: MutableState<Boolean>, secondState: MutableState<String>, thirdState: MutableState<CurrentItemUi?>, fourthState: MutableState<String>, fifthState: MutableState<List<CurrentItemUi>>, sixthState: MutableState<String>, seventhState: MutableState<List<CustomItemsOption>>) {
    // The click lambda is rebuilt only when scope, logger or currentState changes. The other state
    // holders are captured at the time it is built.
    val onAdd: () -> Unit = remember(scope, logger, currentState) {
        {
            // Each click starts a new coroutine, so rapid taps can run several blocks at once.
            scope.launch(
                block = customItemsLaunchBlock(scope, logger, firstState, secondState, thirdState, fourthState, currentState, fifthState, sixthState, seventhState)
            )
        }
    }
    CustomItemsNavAction("\u81ea\u5b9a\u4e49", onAdd)}

fun customItemsValueChange(state: MutableState<String>, value: String) {
    bookCommonCustomItemsPageLambda59(state, value)}

fun LazyListScope.customItemsList(list: List<CustomItemsOption>, scope: CoroutineScope, currentState: State<*>, firstState: MutableState<Boolean>, secondState: MutableState<String>, thirdState: MutableState<CurrentItemUi?>, fourthState: MutableState<String>, fifthState: MutableState<List<CurrentItemUi>>, sixthState: MutableState<String>, seventhState: MutableState<List<CustomItemsOption>>, f: Dp, f1: Dp) {
    // An empty list shows a single placeholder row under the fixed key "empty".
    if (list.isEmpty()) {
        item(key = "empty", content = ComposableSingletonsItems.lambda953235426Book)
    } else {
        itemsIndexed(
            itemContent = customItemsIndexedContent(list, scope, currentState, firstState, secondState, thirdState, fourthState, fifthState, sixthState, seventhState),
            items = list,
            key = { index, item -> "${item.id}-${item.itemName}-$index" }
        )
    }
    // Extra bottom space while the flag in firstState is set
    item("bottom-space") {
        // With f = 8.dp and f1 = 16.dp this is 24.dp while the flag is set and 16.dp otherwise.
        Spacer(modifier = Modifier.height(
                if (bookCommonCustomItemsPageLambda64(firstState)) f + f1 else f1
            )
        )
    }}

@Composable
private fun CustomItemsNavAction(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(horizontal = 6.dp)
            .clickable(onClick = remember(onClick) { { onClick() } }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = {
            Text(
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(16.0f).sp,
                fontWeight = FontWeight.Bold,
                text = text
            )
        }
    )
}
