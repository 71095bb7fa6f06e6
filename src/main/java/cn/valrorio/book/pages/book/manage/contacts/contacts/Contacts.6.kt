package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Lays out the staff section under the type "员工". itemScope is accepted but not read here.
 */
@Composable
fun staffSectionItem(
    list: List<ContactItemState>,
    isRoot: Boolean,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onContactSelected: (ContactItemState, String) -> Unit,
    scope: CoroutineScope,
    clickTimeState: MutableLongState,
    logger: Logger,
    contactBookStateHolder: MutableState<ContactBookState>,
    itemScope: LazyItemScope
) {
    val bookState = contactBookStateOf(contactBookStateHolder)
    // All rows click through onContactClick with the same clickTimeState and book-state holder, so
    // clicks across sections share one timestamp.
    val onClick: (ContactItemState, String) -> Unit = { item, type ->
        onContactClick(
            onContactSelected,
            contactBookStateHolder,
            scope,
            logger,
            clickTimeState,
            item,
            type
        )
    }
    // Because ContactSection returns early on an empty list, topGap here is effectively always
    // true whenever anything is drawn.
    ContactSection(
        contacts = list,
        type = "员工",
        isRoot = isRoot,
        book = bookState,
        topGap = list.isNotEmpty(),
        cardBg = cardBg,
        dividerColor = dividerColor,
        primaryTextColor = primaryTextColor,
        secondaryTextColor = secondaryTextColor,
        redColor = redColor,
        onClick = onClick
    )
}

@Composable
fun notActiveSectionItem(
    list: List<ContactItemState>,
    isRoot: Boolean,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onContactSelected: (ContactItemState, String) -> Unit,
    scope: CoroutineScope,
    clickTimeState: MutableLongState,
    logger: Logger,
    contactBookStateHolder: MutableState<ContactBookState>,
    itemScope: LazyItemScope
) {
    // Every row in this section reports the fixed type "未注册", whatever the contact's other data.
    val onItemClick: (ContactItemState) -> Unit = { item ->
        onContactClick(
            onContactSelected,
            contactBookStateHolder,
            scope,
            logger,
            clickTimeState,
            item,
            "未注册"
        )
    }
    NotActiveSection(
        list = list,
        isRoot = isRoot,
        cardBg = cardBg,
        dividerColor = dividerColor,
        primaryTextColor = primaryTextColor,
        secondaryTextColor = secondaryTextColor,
        redColor = redColor,
        onItemClick = onItemClick
    )
}

@Composable
fun applyCardItem(
    state: ContactApplyItemState,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    scope: CoroutineScope,
    logger: Logger,
    onAgreeContact: (ContactItemState, String) -> Unit,
    applyIsShow: MutableState<Boolean>,
    applyRefuseList: MutableState<List<ContactApplyItemState>>,
    applyPassList: MutableState<List<ContactApplyItemState>>,
    itemScope: LazyItemScope
) {
    // The refuse and agree handlers also receive applyIsShow, so the same holder that hides the
    // action buttons is handed to the apply callbacks.
    val showActions = !applyFlagOf(applyIsShow)
    val onRefuse: () -> Unit = {
        onRefuseApply(scope, applyIsShow, logger, applyRefuseList, state)
    }
    val onAgree: () -> Unit = {
        onAgreeApply(scope, applyIsShow, onAgreeContact, applyPassList, state)
    }
    ApplyCard(
        state = state,
        cardBg = cardBg,
        dividerColor = dividerColor,
        primaryTextColor = primaryTextColor,
        secondaryTextColor = secondaryTextColor,
        showActions = showActions,
        onRefuse = onRefuse,
        onAgree = onAgree
    )
}

@Composable
fun roleIntroItem(
    showRoleIntro: Boolean,
    roleIntroTextColor: Color,
    contactBookStateHolder: MutableState<ContactBookState>,
    itemScope: LazyItemScope
) {
    val bookState = contactBookStateOf(contactBookStateHolder)
    // The intro layout depends on whether the current contact book state reports itself as an
    // overview.
    RoleIntro(
        isOverview = bookState.isOverview(),
        showIntro = showRoleIntro,
        introColor = roleIntroTextColor
    )
}

@Composable
private fun ContactSection(
    contacts: List<ContactItemState>,
    type: String,
    isRoot: Boolean,
    book: ContactBookState,
    topGap: Boolean,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onClick: (ContactItemState, String) -> Unit
) {
    // Renders nothing for an empty list, so no gap or background is emitted. Callers can pass an
    // empty section without checking first.
    if (contacts.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The separator is 5.dp tall at root level and 1.dp otherwise.
        if (topGap) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isRoot) 5.dp else 1.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
        // Only the final row gets isLast = true. Each row reports this section's type string back
        // to onClick.
        contacts.forEachIndexed { index, item ->
            ContactRow(
                item = item,
                type = type,
                isRoot = isRoot,
                book = book,
                isLast = index == contacts.lastIndex,
                cardBg = cardBg,
                dividerColor = dividerColor,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                redColor = redColor,
                onClick = { onClick(item, type) },
                isRootEmployeeSection = false
            )
        }
    }
}
