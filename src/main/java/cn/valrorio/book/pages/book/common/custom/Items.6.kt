package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

// Content of the custom items page: nav bar, search row and item list,
// plus a confirm button pinned to the bottom while it is shown.
@Composable
fun BoxWithConstraintsScope.BookCommonCustomItemsContent(
    onBackState: State<() -> Unit>,
    titleState: MutableState<String>,
    scope: CoroutineScope,
    logger: Logger,
    navArgState: State<*>,
    navFlagState: MutableState<*>,
    navInputState: MutableState<*>,
    navLoadingState: MutableState<*>,
    itemsState: MutableState<*>,
    navMessageState: MutableState<*>,
    navResultState: MutableState<*>,
    searchState: MutableState<String>,
    items: List<*>,
    showConfirmState: MutableState<Boolean>,
    expandedState: MutableState<*>,
    selectedState: MutableState<*>,
    stickyTitleIndex: MutableState<*>,
    listExtraState: MutableState<*>,
    confirmResultState: MutableState<*>,
) {
    // The bottom navigation-bar inset is read once and reused for the list item height and the
    // confirm button offset.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // With no inset (0.dp), 20.dp is used instead, so bottom spacing never collapses to zero.
    val safeBottom = navBarBottom.takeIf { it > 0.dp } ?: 20.dp
    // This is a Dp value. An inset of 24.dp gives 78.dp, and no inset gives 54.dp + 20.dp = 74.dp.
    val itemHeightPx = 54.dp + safeBottom
    // This is 20% of the box's max height, so 800.dp gives 160.dp.
    val stickyBottomOffset = maxHeight * 0.2f

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = titleState.value,
            leftAction = onBackState.value,
            rightAction = {
                CustomItemsNavActions(
                    scope,
                    logger,
                    navArgState,
                    navFlagState,
                    navInputState,
                    navLoadingState,
                    itemsState,
                    titleState,
                    navMessageState,
                    navResultState,
                )
            },
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every edit is written straight into searchState. Input is capped at 9 characters.
            SearchInputBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
                hint = "\u5feb\u901f\u641c\u7d22",
                value = searchState.value,
                cursorColor = colorResource(R.color.color_C40000),
                maxLength = 9,
                onValueChange = { searchState.value = it },
            )
        }

        // weight(1f) gives the list whatever height is left after the nav bar and the 50.dp search
        // row.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start
            ) {
                customItemsList(
                    items,
                    scope,
                    onBackState,
                    showConfirmState,
                    itemsState,
                    expandedState,
                    selectedState,
                    stickyTitleIndex,
                    listExtraState,
                    confirmResultState,
                    itemHeightPx,
                    stickyBottomOffset,
                )
            }
        }
    }

    // This is placed after the Column in the BoxWithConstraints scope, so the button draws over
    // the bottom of the list. align() needs that box scope.
    if (showConfirmState.value) {
        // The fallback here is 10.dp, unlike the 20.dp in safeBottom, so the button's offset and
        // the item height differ when there is no inset.
        val confirmButtonBottom = if (navBarBottom > 0.dp) {
            navBarBottom
        } else {
            10.dp
        }
        val onClick = {
            confirmSelectedItems(selectedState, confirmResultState, onBackState)
        }

        CustomItemsConfirmButton(
            safeBottom,
            confirmButtonBottom,
            onClick,
            Modifier.align(Alignment.BottomCenter)
        )
    }

}
