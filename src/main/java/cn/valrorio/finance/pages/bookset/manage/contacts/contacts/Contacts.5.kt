package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val ContactsTopAddTightSides = setOf(PressSide.Left)

/** 别名数据返回后：写入别名，再异步初始化联系人 id */
private fun contactsPageAliasLoaded(
    scope: CoroutineScope,
    bookId: MutableState<Long?>,
    firstLevelResolverId: MutableState<Long?>,
    contacts: MutableState<List<MemberItem>>,
    iThresholdCm: MutableState<Any?>,
    rThresholdCm: MutableState<Any?>,
    logger: Logger,
    meId: MutableState<Long?>,
    payload: Any?,
) {
    contactsPageApplyAliasPayload(
        bookId = bookId,
        firstLevelResolverId = firstLevelResolverId,
        contactsState = contacts,
        payload = payload,
    )
    // The alias payload is applied synchronously before this launch, so the coroutine reads bookId
    // and firstLevelResolverId after they are written. Swapping the order could let id
    // initialisation see stale values.
    scope.launch {
        _ContactsPageInitId(iThresholdCm, rThresholdCm, contacts, bookId, firstLevelResolverId, logger, meId)
    }
}

/** 顶部「添加成员」按钮；点击 → 触发邀请流程 */
@Composable
private fun ContactsPageTopAddSlot(
    isSelfUnactive: MutableState<Boolean>,
    scope: CoroutineScope,
    myInfoCm: (String, Map<String, Any?>) -> Unit,
    bookId: MutableState<Long?>,
    currentGroup: MutableState<ContactsBooksetInfo?>,
) {
    // 自身未激活时按钮不可用（置灰）
    val enabled = !isSelfUnactive.value
    // One flag controls both the click (passed to pressEffectClickable) and the text colour, so a
    // disabled button looks and acts disabled together.
    TopAddButton(
        enabled = enabled,
        onClick = {
            _ContactsPageOnInvite(scope, currentGroup, bookId, myInfoCm)
        },
    )
}

internal fun contactsPageCallClick(phone: String) {
    _ContactsPageOnCall(phone)
}

internal fun contactsPageApplyClick(
    item: ApplyItem,
    scope: CoroutineScope,
    confirmReject: MutableState<Boolean>,
    rejectPending: MutableState<Boolean>,
    contactsState: MutableState<List<MemberItem>>,
    myInfoCm: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
    bookId: MutableState<Long?>,
    iThresholdCm: MutableState<Any?>,
    rThresholdCm: MutableState<Any?>,
    applyRowActive: MutableState<List<String>>,
) {
    // This shares one handler with the force path. The only difference is the trailing flag, false
    // here.
    _ContactsPageHandleApply(scope, confirmReject, rejectPending, contactsState, myInfoCm, logger,
        bookId, iThresholdCm, rThresholdCm, applyRowActive, item, false)
}

internal fun contactsPageForceApplyClick(
    item: ApplyItem,
    scope: CoroutineScope,
    confirmReject: MutableState<Boolean>,
    rejectPending: MutableState<Boolean>,
    contactsState: MutableState<List<MemberItem>>,
    myInfoCm: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
    bookId: MutableState<Long?>,
    iThresholdCm: MutableState<Any?>,
    rThresholdCm: MutableState<Any?>,
    applyRowActive: MutableState<List<String>>,
) {
    // This is the same handler as the normal apply click, with the trailing flag set to true.
    _ContactsPageHandleApply(scope, confirmReject, rejectPending, contactsState, myInfoCm, logger,
        bookId, iThresholdCm, rThresholdCm, applyRowActive, item, true)
}

internal fun contactsPageInviteFromList(
    scope: CoroutineScope,
    currentGroup: MutableState<ContactsBooksetInfo?>,
    bookId: MutableState<Long?>,
    myInfoCm: (String, Map<String, Any?>) -> Unit,
) {
    // This reuses the top button's invite handler, so both entry points behave the same.
    _ContactsPageOnInvite(scope, currentGroup, bookId, myInfoCm)
}

@Composable
private fun TopAddButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                PressPosition.Right,
                ContactsTopAddTightSides,
                15.dp,
                pressColor = Color.Transparent,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Font size and line height go through displayService, so they follow its scaling rather
        // than fixed sp values.
        Text(
            modifier = Modifier,
            text = "添加成员",
            fontSize = displayService.getFontSize(16F).sp,
            color = colorResource(if (enabled) R.color.color_333333 else R.color.color_A9A9A9),
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(18F).sp,
            maxLines = 1,
        )
    }
}

/** 联系人分组：列表为空时不渲染；topGap 为 true 时顶部留 5dp 间隔 */
@Composable
private fun ContactSection(
    contacts: List<MemberItem>,
    showUnactiveTip: Boolean,
    dividerColor: Color,
    topGap: Boolean = false,
    onClick: (MemberItem) -> Unit,
) {
    // An empty list renders nothing at all, including the white background and the top gap, so
    // empty sections leave no blank strip.
    if (contacts.isEmpty()) return
   Column(modifier = Modifier
        .fillMaxWidth()
        .background(colorResource(R.color.color_FFFFFF))){
       // The 5dp grey strip is drawn inside the white column, above the first row.
       if (topGap) {
           Box( modifier = Modifier
               .fillMaxWidth()
               .height((5 ).dp)
               .background(colorResource(R.color.color_F0F0F0))
           )
       }
      // Only the final item gets true for the second ContactRow argument. A one-item list gets
      // true for that single row.
      contacts.forEachIndexed { index, item ->
           ContactRow(
               item,
               index == contacts.lastIndex,
               showUnactiveTip,
               dividerColor,
           ) { onClick(item) }
       }

   }


}
