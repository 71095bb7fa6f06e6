package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 科目设置页面。
 */
@Composable
fun SubjectsSettingPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
  val logger: Logger = remember { Logger(tag = "SubjectsSetting") }
  val scope: CoroutineScope = rememberCoroutineScope()
  val manager: FocusManager = LocalFocusManager.current
  val insets = customKeyboardSafeAreaBottom()
  val userId: Long = remember { getUserService().runtimeUserId }

  val pageTitleText: MutableState<String> = remember { mutableStateOf<String>("设置") }

  val title: MutableState<String> = remember { mutableStateOf<String>("") }

  val jie: MutableState<String> = remember { mutableStateOf<String>("") }

  val jieName: MutableState<String> = remember { mutableStateOf<String>("") }

  val dai: MutableState<String> = remember { mutableStateOf<String>("") }

  val daiName: MutableState<String> = remember { mutableStateOf<String>("") }

  val bsType: MutableIntState = remember { mutableIntStateOf(1) }

  val id: MutableState<Long> = remember { mutableStateOf<Long>(0) }

  val search: MutableState<String> = remember { mutableStateOf<String>("") }

  val currIndex: MutableIntState = remember { mutableIntStateOf(0) }

  val bookset: MutableState<SettingBooksetInfo> = remember { mutableStateOf<SettingBooksetInfo>(SettingBooksetInfo()) }

  val tabList: MutableState<List<SettingTabItem>> = remember {
    mutableStateOf<List<SettingTabItem>>(buildSettingTabs(0))
  }

  val subList: MutableState<List<SettingSubItem>> = remember {
    mutableStateOf<List<SettingSubItem>>(emptyList())
  }

  val bindList: MutableState<List<SettingBindItem>> = remember {
    mutableStateOf<List<SettingBindItem>>(emptyList())
  }

  val allSubList: MutableState<Map<Int, List<SettingSubItem>>> = remember {
    mutableStateOf<Map<Int, List<SettingSubItem>>>(emptyMap())
  }

  val loaded: MutableState<Boolean> = remember { mutableStateOf<Boolean>(false) }

  val scrolled: MutableState<Boolean> = remember { mutableStateOf<Boolean>(false) }

  // pageCount reads tabList on demand, so the pager follows changes to the tab list.
  val pagerState: PagerState =
    rememberPagerState(pageCount = { tabList.value.size })

  val allListState: LazyListState = rememberLazyListState()

  LaunchedEffect(params) {
    parseRouteData(
      params,
      bsType,
      title,
      jie,
      jieName,
      dai,
      daiName,
      id,
      bookset,
      tabList,
      pageTitleText,
    )
    // This runs after parseRouteData, so the route values written into the shared states are
    // already in place.
    getPageData(
      userId,
      id,
      bookset,
      logger,
      bsType,
      title,
      allSubList,
      bindList,
      subList,
      tabList,
      jie,
      dai,
    )

    // This is set only after both steps finish, so the scroll effect never searches data that is
    // still loading.
    loaded.value = true
  }
  // Reset to the first tab when the tab list shrinks below the current index
  LaunchedEffect(tabList.value.size) {
    if (currIndex.intValue >= tabList.value.size) {
      currIndex.intValue = 0
      pagerState.scrollToPage(0)
    }
  }
  // Keeps currIndex in step with swipes. The check skips the write when a tab click has already
  // set the same index.
  LaunchedEffect(pagerState.currentPage) {
    val current: Int = pagerState.currentPage
    if (currIndex.intValue != current) {
      currIndex.intValue = current
    }
  }
  // Scroll once to the preselected subject after the data has loaded
  LaunchedEffect(loaded.value) {
    // The scrolled flag keeps this to a single scroll. loaded starts false, so the first run does
    // nothing, and a later rerun of the load effect cannot scroll the list a second time.
    if (!loaded.value || scrolled.value) return@LaunchedEffect
    scrolled.value = true
    // The debit code takes priority, and the credit code is used only when the debit code is
    // blank. If both are blank, there is nothing to scroll to.
    val key: String = jie.value.ifBlank { dai.value }
    if (key.isBlank()) return@LaunchedEffect
    // When no item matches, indexOfFirst returns -1 and the list stays where it is.
    val idx: Int = getSubList(allSubList, 100).indexOfFirst { it.code == key }
    if (idx >= 0) {
      allListState.scrollToItem(idx)
    }
  }

  // Only entries of allSubList with keys of 6 and above count toward unsaved changes. Edits under
  // lower keys, or to fields not listed here, are not tracked.
  val hasUnsavedChanges = rememberHasUnsavedChanges(
    listOf(jie.value, dai.value, allSubList.value.filterKeys { it >= 6 }),
    loaded.value,
    params,
  )

  val save = {
    onSave(
      scope,
      tabList,
      currIndex,
      onBack,
      logger,
      userId,
      bsType,
      id,
      bookset,
      title,
      jie,
      dai,
      allSubList,
    )
  }

  SubjectsSettingScreen(
    title = pageTitleText.value,
    searchText = search.value,
    tabList = tabList.value,
    currentTabIndex = currIndex.intValue,
    pagerCurrentPage = pagerState.currentPage,
    keyboardSafeAreaBottom = insets,
    bsType = bsType.intValue,
    name = title.value,
    hasUnsavedChanges = hasUnsavedChanges,
    onBack = onBack,
    onSave = save,
    onScrollTop = {
      scope.launch {
        requestTop(
          currIndex = currIndex,
          pagerState = pagerState,
        )
      }
    },
    onSearchChange = { search.value = it },
    onDismissFocus = { manager.clearFocus() },
    onTabClick = {
      index ->
      manager.clearFocus()
      scope.launch {
        // Setting the index before scrolling updates the selected tab at once, instead of waiting
        // for the pager to settle.
        currIndex.intValue = index
        pagerState.scrollToPage(index)
      }
    },
    content = {
      SubjectsSettingContent(
        pagerState = pagerState,
        allListState = allListState,
        tabList = tabList,
        allSubList = allSubList,
        search = search,
        jie = jie,
        bindList = bindList,
        title = title,
        dai = dai,
        jieName = jieName,
        daiName = daiName,
        bsType = bsType,
      )
    },
  )
}
