package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

@Composable
fun customNavAction(
    firstButtonVisible: MutableState<Boolean>,
    data: State<LoanCompanyBookData>,
    params: MutableState<LoanCompanyParams>,
) {

    // Only firstButtonVisible and data are remember keys. A different params holder alone does not
    // rebuild the callback, which keeps the holder it was first given.
    val onClick = remember(firstButtonVisible, data) {
        customNavCallback(
            firstButtonVisible = firstButtonVisible,
            data = data,
            params = params
        )
    }
    LoanCompanyNavAction(
        text = "自定义",
        onClick = onClick,
    )
}

fun onNameChanged(state: MutableState<String>, value: String) {
    state.setLoanCompanyName(value)
}

/**
 * Adds item rows, an add button when editing is shown, and a bottom spacer that always comes last.
 * Picking a row sets both selectedItem and editedItem to it.
 */
fun LazyListScope.loanCompanyList(
    localItems: MutableState<List<LoanCompanyItem>>,
    selectedItem: MutableState<LoanCompanyItem?>,
    editedItem: MutableState<LoanCompanyItem>,
    unSelectedItem: State<LoanCompanyItem?>,
    data: MutableState<LoanCompanyBookData>,
    scope: CoroutineScope,
    params: MutableState<LoanCompanyParams>,
    logger: Logger,
) {
    val items = bookCarLoanCompanyItems(state = localItems)

    // The key joins id, name and index, so rows stay unique even if two items share an id.
    // Example: id 7, name "A", index 2 gives "7-A-2". A rename or a move gives a new key, which
    // drops that row's remembered state.
    itemsIndexed(
        items = items,
        key = { index, item ->
            "${item.id}-${item.itemName}-${index}"
        },
        itemContent = { index, item ->
            BookCarLoanCompanyItem(
                index = index,
                item = item,
                onSelected = {
                    selectedItem.value = it
                    editedItem.value = it
                },
                unSelectedItem = unSelectedItem,
                editedItem = editedItem,
            )
        }
    )

    if (isEditShown(data = data)) {
        item(key = "add-button") {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 75.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // localItems is not a remember key, so the callback keeps the first localItems
                // holder until one of the listed keys changes.
                val onClick = remember(
                    scope, data, selectedItem, params, logger
                ) {
                    addButtonCallback(
                        scope = scope,
                        logger = logger,
                        data = data,
                        localItems = localItems,
                        selectedItem = selectedItem,
                        params = params,
                    )
                }
                LoanCompanyAddButton(onClick = onClick)
            }
        }
    }

    item(key = "bottom-space") {
        bottomSpaceContent()
    }
}

@Composable
private fun LoanCompanyNavAction(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .width(85.dp)
            .height(44.dp)
            .clickable(
                onClick = remember(onClick) {
                    { onClick() }
                },
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(fontSize = 16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
