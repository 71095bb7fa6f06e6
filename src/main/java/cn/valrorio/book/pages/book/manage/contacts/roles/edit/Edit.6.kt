package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Listens for role sort events while the page is shown and stops listening on dispose.
fun DisposableEffectScope.bookManageContactsRolesEditPageSubscribe(
    scope: CoroutineScope,
    logger: Logger,
    sortIndex1: MutableState<Any?>,
    sortIndex2: MutableState<Any?>,
    sortIndex3: MutableState<Any?>,
    sortIndex4: MutableState<Any?>
): DisposableEffectResult {
    // Each handler gets all four sort index states, so a single event can update any of them.
    val subscriptionId = EventUtil.on("roles.sort-item") { data ->
        bookManageContactsRolesEditPageSortItem(
            scope,
            logger,
            sortIndex1,
            sortIndex2,
            sortIndex3,
            sortIndex4,
            data,
        )
    }
    // The id returned by EventUtil.on is what off needs; without this, the handler would keep
    // firing into a disposed page's state after it leaves composition.
    return onDispose { EventUtil.off(subscriptionId) }
}

fun bookManageContactsRolesEditPageSortItem(
    scope: CoroutineScope,
    logger: Logger,
    sortIndex1: MutableState<Any?>,
    sortIndex2: MutableState<Any?>,
    sortIndex3: MutableState<Any?>,
    sortIndex4: MutableState<Any?>,
    data: Any?,
) {
    // The event callback is not a coroutine, so the handling is launched in the page scope; it is
    // tied to that scope's lifetime and runs after the callback returns.
    scope.launch {
        bookManageContactsRolesEditPageSubscriptionId(
            data,
            logger,
            sortIndex1,
            sortIndex2,
            sortIndex3,
            sortIndex4,
        )
    }
}

/**
 * Passes three of the sort states on to the modify dialog together with the role being edited.
 */
fun onModifyRole(
    role: EditCustomRole,
    modifyDialog: MutableState<Any?>,
    scope: CoroutineScope,
    logger: Logger,
    sortIndex1: MutableState<Any?>,
    sortIndex2: MutableState<Any?>,
    sortIndex3: MutableState<Any?>
) {
    openModifyDialog(
        modifyDialog,
        scope,
        logger,
        sortIndex1,
        sortIndex2,
        sortIndex3,
        role,
    )
}

/**
 * Opens the delete dialog for this role with two of the sort states.
 */
fun onDeleteRole(
    role: EditCustomRole,
    scope: CoroutineScope,
    logger: Logger,
    deleteDialog: MutableState<Any?>,
    sortIndex1: MutableState<Any?>,
    sortIndex2: MutableState<Any?>
) {
    openDeleteDialog(scope, logger, deleteDialog, sortIndex1, sortIndex2, role)
}

/**
 * A fixed 52dp row: the role name takes whatever width the two actions leave, and the divider is
 * drawn under it inside the same height.
 */
@Composable
private fun RoleEditRow(
    item: EditCustomRole,
    lineColor: Color,
    cardBg: Color,
    textColor: Color,
    actionColor: Color,
    primaryColor: Color,
    onModify: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(cardBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this row the height left over after the divider, keeping the divider at
        // the bottom of the 52dp column.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weighted so long role names shrink and end in an ellipsis on one line instead of
            // pushing the actions off screen.
            Text(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 12.dp),
                text = item.role,
                color = textColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // 112.5dp holds two 56.25dp action cells side by side; the 15dp end padding comes out
            // of that width, so the cells are drawn within 97.5dp.
            Row(
                modifier = Modifier
                    .width(112.5.dp)
                    .height(50.dp)
                    .padding(end = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    modifier = Modifier
                        .width(56.25.dp)
                        .clickable(onClick = onModify),
                    text = "修改",
                    color = actionColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    textAlign = TextAlign.Center,
                )
                Text(
                    modifier = Modifier
                        .width(56.25.dp)
                        .clickable(onClick = onDelete),
                    text = "删除",
                    color = primaryColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        DividerLine(lineColor)
    }
}
