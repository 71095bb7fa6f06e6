package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun onInviteClick(
  canInvite: Boolean,
  scope: CoroutineScope,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  bookIdState: MutableLongState,
  bookState: MutableState<ContactBookState>
) {
  // Permission is refused before any coroutine starts, so no background check runs.
  if (!canInvite) {
    showAlert("您暂无权限添加成员！如有需要请联系账本管理员添加或给您打开添加成员权限")
    return
  }
  context@ scope.launch {
    // The check runs off the main thread; navigation only happens when it passes.
    val hasPermission = withContext(Dispatchers.IO) {
      verifyAddMember()
    }
    if (!hasPermission) {
      return@launch
    }
    // bookId and bookRole are read after the IO check finishes, so they reflect the state at
    // navigation time, not at click time.
    onNavigate(
      "pages/book/manage/contacts/add_member/add_member",
      mapOf(
        "bookId" to currentBookId(bookIdState),
        "bookRole" to currentBook(bookState).bookRole
      )
    )
  }
}

private fun onHistoryClick(
  canViewHistory: Boolean,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  bookIdState: MutableLongState
) {
  if (!canViewHistory) {
    showAlert("您暂无权限查看历史成员")
    return
  }
  // Unlike the permission case, a non-positive id returns silently with no alert.
  if (currentBookId(bookIdState) <= 0L) return
  onNavigate(
    "pages/book/manage/contacts/history/history",
    mapOf("bookId" to currentBookId(bookIdState))
  )
}

private fun DisposableEffectScope.contactsInitEffect(
  scope: CoroutineScope,
  onRefresh: () -> Unit,
  bookIdState: MutableLongState,
  firstState: MutableState<*>,
  secondState: MutableState<*>,
  thirdState: MutableState<*>,
  fourthState: MutableState<*>,
  logger: Logger,
  fifthState: MutableState<*>,
  sixthState: MutableState<*>,
  extraLongState: MutableLongState
): DisposableEffectResult {
  val eventKey = "contacts.init"
  val contactsInitId = EventUtil.on(eventKey) { data ->
    scope.launch {
      handleContactsInit(
        data,
        onRefresh,
        bookIdState,
        firstState,
        secondState,
        thirdState,
        fourthState,
        logger,
        fifthState,
        sixthState,
        extraLongState
      )
    }
  }
  // Removing the listener by the id that EventUtil.on returned keeps handlers from piling up each
  // time the effect re-enters. Stale handlers would otherwise keep writing into states of a screen
  // that has left composition.
  return onDispose {
    EventUtil.off(eventKey, contactsInitId)
  }
}

private fun onSearchChanged(keywordState: MutableState<String>, it: String) {
  setSearchKeyword(keywordState, it)
}

private fun LazyListScope.contactsListContent(
  isSearching: Boolean,
  applyItems: List<ContactApplyItemState>,
  canManage: Boolean,
  loadingState: MutableState<Boolean>,
  applyListState: MutableState<List<ContactItemState>>,
  memberListState: MutableState<List<ContactItemState>>,
  loadingColor: Color,
  emptyTextColor: Color,
  partnerList: List<ContactItemState>,
  firstColor: Color,
  secondColor: Color,
  thirdColor: Color,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  scope: CoroutineScope,
  bookIdState: MutableLongState,
  logger: Logger,
  bookState: MutableState<ContactBookState>,
  coreList: List<ContactItemState>,
  staffList: List<ContactItemState>,
  fourthList: List<ContactItemState>,
  fifthList: List<ContactItemState>,
  applyColor: Color,
  applyFirstState: MutableState<*>,
  applySecondState: MutableState<*>
) {
  // The spinner shows only while both lists are still empty. A reload over existing data keeps the
  // list visible instead.
  if (isLoading(loadingState) &&
    applyList(applyListState).isEmpty() &&
    memberList(memberListState).isEmpty()
  ) {
    item {
      LoadingState(loadingColor)
    }
  }
  // The empty-search text waits until loading ends so it never shows beside the spinner.
  if (isSearching && !isLoading(loadingState)) {
    item {
      Text(
        "无搜索成员",
        modifier = Modifier.fillMaxWidth().padding(top = 150.dp),
        color = emptyTextColor,
        fontSize = displayService.getFontSize(14f).sp,
        textAlign = TextAlign.Center
      )
    }
  }
  item {
    // The lambda is rebuilt only when these keys change. bookState is captured as the state
    // holder, so later book changes do not need a new lambda.
    val onItemAction = remember(onNavigate, scope, bookIdState, logger) {
      { contact: ContactItemState, action: String ->
        onContactAction(onNavigate, bookState, scope, logger, bookIdState, contact, action)
      }
    }
    ContactSection(
      partnerList,
      "合伙人",
      canManage,
      currentBook(bookState),
      false,
      firstColor,
      secondColor,
      thirdColor,
      emptyTextColor,
      loadingColor,
      onItemAction
    )
  }
  item {
    val onItemAction = remember(onNavigate, scope, bookIdState, logger) {
      { contact: ContactItemState, action: String ->
        onContactAction(onNavigate, bookState, scope, logger, bookIdState, contact, action)
      }
    }
    ContactSection(
      coreList,
      "核心员工",
      canManage,
      currentBook(bookState),
      coreList.isNotEmpty(),
      firstColor,
      secondColor,
      thirdColor,
      emptyTextColor,
      loadingColor,
      onItemAction
    )
  }
  item {
    val onItemAction = remember(onNavigate, scope, bookIdState, logger) {
      { contact: ContactItemState, action: String ->
        onContactAction(onNavigate, bookState, scope, logger, bookIdState, contact, action)
      }
    }
    ContactSection(
      staffList,
      "员工",
      canManage,
      currentBook(bookState),
      staffList.isNotEmpty(),
      firstColor,
      secondColor,
      thirdColor,
      emptyTextColor,
      loadingColor,
      onItemAction
    )
  }
  item {
    SectionFour(
      fourthList,
      canManage,
      firstColor,
      secondColor,
      thirdColor,
      emptyTextColor,
      loadingColor,
      onNavigate,
      scope,
      bookIdState,
      logger,
      bookState
    )
  }
  item {
    SectionFive(
      fifthList,
      canManage,
      firstColor,
      secondColor,
      thirdColor,
      emptyTextColor,
      loadingColor,
      onNavigate,
      scope,
      bookIdState,
      logger,
      bookState
    )
  }
  applyItems.forEach { apply ->
    item(key = "apply_${apply.id}_${apply.phone}") {
      ContactApplyItem(
        apply,
        firstColor,
        secondColor,
        applyColor,
        loadingColor,
        scope,
        logger,
        onNavigate,
        applyFirstState,
        applySecondState,
        bookState
      )
    }
  }
  // The invite entry appears only for users who can manage.
  if (canManage) {
    item {
      InviteEntry(isSearching, applyColor, bookState)
    }
  }
}
