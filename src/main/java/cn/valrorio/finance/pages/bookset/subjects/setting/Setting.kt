/*
 * Builds a Compose page where the user picks a debit (jie) and credit (dai) subject for one named
 * item and ticks which fields go into the summary, attachment and comment settings, then saves the
 * choice to the server. SubjectsSettingPage holds all state as remembered MutableState objects and
 * hands them to free functions, which read and write them in place instead of returning values. On
 * entry one effect parses the route params, loads settings, bind items and subjects in that order,
 * and only then sets loaded, which allows a one-time scroll to the preselected subject on the tab
 * keyed 100. A HorizontalPager shows one page per tab: tab types below 6 and type 100 list
 * subjects for debit/credit picking, and the other types list settings whose selected flags are
 * toggled. Saving looks at the tab shown at tap time and posts either the bind pair or that one
 * settings group. JSON helpers at the end turn loosely typed responses into maps, lists and
 * scalars with fallbacks.
 */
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * 科目设置页面。
 */
@Composable
fun SubjectsSettingPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
  val logger: Logger = remember { Logger(tag = "SubjectsSetting") }
  val scope: CoroutineScope = rememberCoroutineScope()
  val manager: FocusManager = LocalFocusManager.current
  val insets = customKeyboardSafeAreaBottom()
  // Read once when the page enters composition, so a later change to the runtime user is not
  // picked up here; a value of 0 or less makes getPageData return before any request is sent.
  val userId: Long = remember { getUserService().runtimeUserId }

  // Nav-bar title. It starts as 设置 and is passed to parseRouteData as a MutableState, so the route
  // data can overwrite it.
  val pageTitleText: MutableState<String> = remember { mutableStateOf<String>("设置") }

  // Item name. It is sent as the item field of the settings, bind and save requests, matched
  // against bind rows in linkedByDefault, and quoted in the hint text above each settings list.
  val title: MutableState<String> = remember { mutableStateOf<String>("") }

  // Selected debit subject code, blank meaning none. Together with dai it forms the pair that
  // saveBind posts, and the load-time scroll looks for it before dai.
  val jie: MutableState<String> = remember { mutableStateOf<String>("") }

  // Display name paired with jie; the click and toggle handlers always write it together with the
  // code.
  val jieName: MutableState<String> = remember { mutableStateOf<String>("") }

  // Selected credit subject code, blank meaning none; it is the fallback target of the load-time
  // scroll when jie is blank.
  val dai: MutableState<String> = remember { mutableStateOf<String>("") }

  val daiName: MutableState<String> = remember { mutableStateOf<String>("") }

  // Sent as type in every request; SettingList reads 1 or 3 as expense and any other value as
  // income.
  val bsType: MutableIntState = remember { mutableIntStateOf(1) }

  // Sent as bookId. getPageData and getSubjects also check it through readUserId, so while it is 0
  // or less the subject loader never starts.
  val id: MutableState<Long> = remember { mutableStateOf<Long>(0) }

  // Search keyword; only subject pages filter by it, settings pages ignore it.
  val search: MutableState<String> = remember { mutableStateOf<String>("") }

  // Index of the selected tab. The effects below keep it in step with the pager, and onSave reads
  // it to decide which request to send.
  val currIndex: MutableIntState = remember { mutableIntStateOf(0) }

  // Bookset info; a bsId of 0 or less stops every loader before a request goes out.
  val bookset: MutableState<SettingBooksetInfo> = remember { mutableStateOf<SettingBooksetInfo>(SettingBooksetInfo()) }

  val tabList: MutableState<List<SettingTabItem>> = remember {
    // Starts with the nine-tab layout from rule 0 and is handed to parseRouteData and getSubjects,
    // which receive it as a MutableState and can replace it.
    mutableStateOf<List<SettingTabItem>>(buildSettingTabs(0))
  }

  val subList: MutableState<List<SettingSubItem>> = remember {
    // Flat subject list written by getSubjects; the pages themselves draw from the grouped lists
    // in allSubList.
    mutableStateOf<List<SettingSubItem>>(emptyList())
  }

  val bindList: MutableState<List<SettingBindItem>> = remember {
    // Bind rows of this book and type; linkedByDefault filters them by item name and code.
    mutableStateOf<List<SettingBindItem>>(emptyList())
  }

  val allSubList: MutableState<Map<Int, List<SettingSubItem>>> = remember {
    // Lists keyed by tab type: subject groups for types below 6 and 100, and setting groups 6, 7
    // and 8 filled from the settings request. Handlers always store a new list, never mutate the
    // old one, so every change is a new value that Compose recomposes on.
    mutableStateOf<Map<Int, List<SettingSubItem>>>(emptyMap())
  }

  // Becomes true once loading ends and is never reset; it gates the one-time scroll and is passed
  // to the unsaved-changes check.
  val loaded: MutableState<Boolean> = remember { mutableStateOf<Boolean>(false) }

  // Guard that keeps the scroll-to-selection from running a second time.
  val scrolled: MutableState<Boolean> = remember { mutableStateOf<Boolean>(false) }

  val pagerState: PagerState =
    rememberPagerState(pageCount = { tabList.value.size })

  // Hoisted here so the scroll effect can move the tab-100 list, which is the only page that
  // receives this state.
  val allListState: LazyListState = rememberLazyListState()

  // Restarts whenever params changes. Everything runs in order in one coroutine: route data first,
  // because the loaders read the id, bookset and bsType states it is given, then all three
  // requests; loaded flips only after getPageData returns, which includes the 400 ms wait inside
  // getSubjects.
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

    // Set even when getPageData returned early or a request failed, so the scroll effect and the
    // unsaved-changes check still start.
    loaded.value = true
  }
  // Reset to the first tab when the tab list shrinks below the current index
  LaunchedEffect(tabList.value.size) {
    // Example: tabList shrinks from 10 tabs to 9 while index 9 is selected; the index falls back
    // to 0 and the pager jumps there, so currIndex never points past the end of the list.
    if (currIndex.intValue >= tabList.value.size) {
      currIndex.intValue = 0
      pagerState.scrollToPage(0)
    }
  }
  // Follows swipes: dragging the pager changes currentPage first and this copies it into
  // currIndex. The check skips the write when a tab click has already set the same value.
  LaunchedEffect(pagerState.currentPage) {
    val current: Int = pagerState.currentPage
    if (currIndex.intValue != current) {
      currIndex.intValue = current
    }
  }
  // Scroll once to the preselected subject after the data has loaded
  LaunchedEffect(loaded.value) {
    // Runs its body at most once: before loading finishes it returns, and after the first pass
    // scrolled blocks any rerun.
    if (!loaded.value || scrolled.value) return@LaunchedEffect
    scrolled.value = true
    // The debit code wins; the credit code is used only when no debit is set, and with neither
    // there is nothing to scroll to.
    val key: String = jie.value.ifBlank { dai.value }
    if (key.isBlank()) return@LaunchedEffect
    // The index comes from the unfiltered tab-100 group. At load time the keyword is still empty
    // and the empty-state row only appears for an empty list, so a match at position 3 is also row
    // 3 in SubjectList and scrollToItem(3) brings it to the top.
    val idx: Int = getSubListFor(allSubList, 100).indexOfFirst { it.code == key }
    if (idx >= 0) {
      allListState.scrollToItem(idx)
    }
  }

  // The tracked value is the two codes plus every group keyed 6 or higher, so checkbox toggles and
  // custom text count as changes while the display names alone do not.
  val hasUnsavedChanges = rememberHasUnsavedChanges(
    listOf(jie.value, dai.value, allSubList.value.filterKeys { it >= 6 }),
    loaded.value,
    params,
  )

  // One lambda shared by the nav-bar button, the nav bar's own unsaved-changes hook and the bottom
  // bar, so every save path runs through onSave with the same states.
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
    keyword = search.value,
    tabs = tabList.value,
    currentTabIndex = currIndex.intValue,
    pagerStatePage = pagerState.currentPage,
    safeAreaBottom = insets,
    type = bsType.intValue,
    name = title.value,
    hasUnsavedChanges = hasUnsavedChanges,
    onBack = onBack,
    onSave = save,
    onKeywordFocus = { resetToFirstTab(scope, currIndex, pagerState) },
    onKeywordChange = { search.value = it },
    onKeywordSubmit = { manager.clearFocus() },
    onTabClick = {
      index ->
      manager.clearFocus()
      scope.launch {
        // The index is written before the scroll so that, once the pager lands, currIndex and
        // currentPage already match and SettingTabs highlights the tab straight away.
        currIndex.intValue = index
        pagerState.scrollToPage(index)
      }
    },
    pager = {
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

// Coroutine loaders that fetch the subject settings and the bind items from the
// server and write the results back into state.

private suspend fun subjectsSettingPageGetSettings(
    logger: Logger,
    uid: Long,
    type: MutableIntState,
    bookId: MutableState<Long>,
    bookset: MutableState<SettingBooksetInfo>,
    item: MutableState<String>,
    subItems: MutableState<Map<Int, List<SettingSubItem>>>,
) {
    // Returns quietly, without a toast, when hasSettingRequestParams rejects the inputs; the
    // groups keep whatever they held before.
    if (!hasSettingRequestParams(uid, type, bookId, bookset, item)) return
    try {
        // The request runs on Dispatchers.IO. The cast assumes the client returns a map; any other
        // type throws ClassCastException, which ends up in the generic catch below with a network
        // toast.
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "finance/subject/bindItem/setting/get",
                mapOf(
                    "uid" to uid,
                    "bookId" to getBookId(bookId),
                    "bsId" to getBooksetInfo(bookset).bsId,
                    "type" to getType(type),
                    "item" to getName(item),
                )
            ) as Map<String, Any?>
        }
        // responseCode reads code and falls back to status. A non-200 reply shows the server msg,
        // or the fallback text when msg is missing or blank, and leaves the groups untouched.
        if (response.responseCode() != 200) {
            Uni.showToast(response["msg"].asString("获取设置失败"))
            return
        }
        val data = response.mapValue("data")
        // Works on a copy and overwrites only keys 6, 7 and 8, so subject groups already in the
        // map survive. A missing data object or array becomes an empty list and clears that group.
        // Parsed rows get status true, and the fields the server does not send keep the
        // SettingSubItem defaults.
        getSubListMap(subItems).toMutableMap().apply {
            put(6, data?.get("summary").asMapList().map { it.toSettingSubItem() })
            put(7, data?.get("file").asMapList().map { it.toSettingSubItem() })
            put(8, data?.get("comment").asMapList().map { it.toSettingSubItem() })
        }.also { setSubjectsSettingPageSubItems(subItems, it) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so leaving the page stops the
        // coroutine instead of logging it and showing a network toast.
        throw e
    } catch (e: Exception) {
        logger.error("[SubjectsSetting] 获取设置失败", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

private suspend fun subjectsSettingPageGetBindItems(
    logger: Logger,
    uid: Long,
    type: MutableIntState,
    bookId: MutableState<Long>,
    bookset: MutableState<SettingBooksetInfo>,
    bindItems: MutableState<List<SettingBindItem>>,
) {
    // Unlike the settings check, no item name is needed: the request body has no item field, and
    // linkedByDefault later picks out the rows of the current item.
    if (!hasBindRequestParams(uid, type, bookId, bookset)) return
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "finance/subject/bind/get",
                mapOf(
                    "uid" to uid,
                    "type" to getType(type),
                    "bookId" to getBookId(bookId),
                    "bsId" to getBooksetInfo(bookset).bsId,
                )
            ) as Map<String, Any?>
        }
        if (response.responseCode() != 200) {
            Uni.showToast(response["msg"].asString("获取绑定失败"))
            return
        }
        val data = response.mapValue("data")
        // Replaces the whole bind list in one write; an error reply or an exception returns before
        // this line and keeps the previous list.
        setSubjectsSettingPageBindItems(bindItems, data?.get("items").asMapList().map { it.toSettingBindItem() })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[SubjectsSetting] 获取绑定失败", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

// Fetches the subject list of the current bookset and distributes it to the page states.
private suspend fun getSubjects(
  userId: Long,
  logger: Logger,
  userIdState: MutableState<Long>,
  booksetState: MutableState<SettingBooksetInfo>,
  subjectsState: MutableState<List<SettingSubItem>>,
  tabsState: MutableState<List<SettingTabItem>>,
  pageTitleState: MutableState<String>,
  saveButtonTextState: MutableState<String>,
  groupedSubjectsState: MutableState<Map<Int, List<SettingSubItem>>>
) {
  // Returns before the try block, so neither showLoading nor the finally with hideLoading runs
  // when any of the three ids is 0 or less.
  if (userId <= 0L || readUserId(userIdState) <= 0L || readBookset(booksetState).bsId <= 0L) return
  try {
    Uni.showLoading()
    val response = withContext(Dispatchers.IO) {
      httpManager.post(
        "finance/subject/get",
        mapOf("uid" to userId, "bsId" to readBookset(booksetState).bsId)
      ) as Map<String, Any?>
    }
    if (response.responseCode() != 200) {
      // A non-200 reply becomes SubjectsSettingException, so the first catch shows the server
      // message as a toast and nothing is logged.
      throw SubjectsSettingException(response["msg"].asString("获取科目失败"))
    }
    val data = response.mapValue("data")
    // toSubjectItem fills id, code, parent, type, name, key and status, and leaves fullName and
    // selected at their defaults. applySubjectLists then receives these raw rows together with the
    // tab, title and grouped states.
    val subjects = data?.get("subjects").asMapList().map { it.toSubjectItem() }
    writeSubjects(subjectsState, subjects)
    applySubjectLists(
      tabsState,
      pageTitleState,
      saveButtonTextState,
      groupedSubjectsState,
      subjects,
    )
    // Keeps the loading indicator up for 400 ms after the lists are written, because hideLoading
    // runs only in finally; the page's loaded flag waits for this too.
    delay(400)
  } catch (error: SubjectsSettingException) {
    // A blank exception message falls back to the default text.
    Uni.showToast(error.message.orEmpty().ifBlank { "获取科目失败" })
  } catch (error: CancellationException) {
    throw error
  } catch (error: Exception) {
    logger.error("[SubjectsSetting] 获取科目失败", error.message.orEmpty())
    Uni.showToast("网络异常，请稍后再试")
  } finally {
    // Runs after success, error and cancellation alike, so the indicator from showLoading is
    // always cleared.
    Uni.hideLoading()
  }
}

// Loads settings, bound items and subjects one after another.
private suspend fun getPageData(
  userId: Long,
  userIdState: MutableState<Long>,
  booksetState: MutableState<SettingBooksetInfo>,
  logger: Logger,
  countState: MutableIntState,
  pageTitleState: MutableState<String>,
  groupedSubjectsState: MutableState<Map<Int, List<SettingSubItem>>>,
  bindItemsState: MutableState<List<SettingBindItem>>,
  subjectsState: MutableState<List<SettingSubItem>>,
  tabsState: MutableState<List<SettingTabItem>>,
  pageTitleStateInSubjects: MutableState<String>,
  saveButtonTextState: MutableState<String>
) {
  // Checks the same three values up front, so none of the three requests starts when one of them
  // is missing.
  if (userId <= 0L || readUserId(userIdState) <= 0L || readBookset(booksetState).bsId <= 0L) return
  // Settings come first, then bind items, then subjects, each awaiting the one before. getSubjects
  // gets the same grouped state that this step has just filled with groups 6 to 8. Each step
  // catches its own errors, so a failed step shows a toast and the next one still runs.
  subjectsSettingPageGetSettings(logger, userId, countState, userIdState, booksetState, pageTitleState, groupedSubjectsState)
  subjectsSettingPageGetBindItems(logger, userId, countState, userIdState, booksetState, bindItemsState)
  getSubjects(
    userId = userId,
    logger = logger,
    userIdState = userIdState,
    booksetState = booksetState,
    subjectsState = subjectsState,
    tabsState = tabsState,
    pageTitleState = pageTitleStateInSubjects,
    saveButtonTextState = saveButtonTextState,
    groupedSubjectsState = groupedSubjectsState,
  )
}

// 判断科目是否已与当前项目绑定（借方看 jie，贷方看 dai）
internal fun linkedByDefault(
    jieState: MutableState<String>,
    bindItemsState: MutableState<List<SettingBindItem>>,
    itemNameState: MutableState<String>,
    daiState: MutableState<String>,
    item: SettingSubItem
): Boolean {
    // A blank code never counts as linked, so a row without a code shows no link icon.
    if (item.code.isBlank()) return false
    // Only the side the item currently sits on is checked, and debit wins when the same code is on
    // both. Example: jie is 1001 and the row is 1001; it counts as linked when some bind row has
    // jie 1001 and the current item name, whatever its dai is.
    if (getJieCode(jieState) == item.code) {
        val jieList = getBindItems(bindItemsState)
        if (jieList.isEmpty()) return false
        return jieList.any { bind -> bind.jie == item.code && bind.item == getName(itemNameState) }
    }
    // Mirror of the debit case for the credit side; a row on neither side returns false even when
    // bind rows mention its code.
    if (getDaiCode(daiState) == item.code) {
        val daiList = getBindItems(bindItemsState)
        if (daiList.isEmpty()) return false
        return daiList.any { bind -> bind.dai == item.code && bind.item == getName(itemNameState) }
    }
    return false
}

/**
 * 科目点击交互：
 * - 点击已选的借方科目 -> 清空借方
 * - 点击已选的贷方科目 -> 清空贷方
 * - 点击其他科目 -> 借方为空时填入借方，否则填入贷方
 */
private fun subjectsSettingPageOnSubjectItem(
    jieState: MutableState<String>,
    jieNameState: MutableState<String>,
    daiState: MutableState<String>,
    daiNameState: MutableState<String>,
    subListState: MutableState<Map<Int, List<SettingSubItem>>>,
    item: SettingSubItem,
) {
    if (item.code.isBlank()) return
    // Branch order decides the result. A tap first clears whichever side already holds the code;
    // only an unused code gets placed, into debit when debit is empty, otherwise into credit,
    // replacing any credit code there. Example: with jie 1001 and dai 2202, tapping 1001 clears
    // debit, and tapping 3001 replaces 2202 with 3001.
    when {
        item.code == getJieCode(jieState) -> {
            setJieCode(jieState, "")
            setJieName(jieNameState, "")
        }

        item.code == getDaiCode(daiState) -> {
            setDaiCode(daiState, "")
            setDaiName(daiNameState, "")
        }

        getJieCode(jieState).isBlank() -> {
            setJieCode(jieState, item.code)
            setJieName(jieNameState, item.fullName)
        }

        else -> {
            setDaiCode(daiState, item.code)
            setDaiName(daiNameState, item.fullName)
        }
    }
    // Runs after whichever branch was taken, so syncSubjectSelected receives the final pair and
    // not an intermediate one.
    syncSubjectSelected(subListState, jieState, daiState)
}

/**
 * 借贷互换：
 * - 点击已选的借方科目 -> 移到贷方，原贷方科目（如有）移到借方
 * - 点击已选的贷方科目 -> 移到借方，原借方科目（如有）移到贷方
 */
internal fun toggleDebitCredit(
    jieState: MutableState<String>,
    daiState: MutableState<String>,
    jieNameState: MutableState<String>,
    daiNameState: MutableState<String>,
    subListState: MutableState<Map<Int, List<SettingSubItem>>>,
    item: SettingSubItem,
) {
    // Rows with a blank code never swap, and a row that is on neither side changes no code.
    if (item.code.isBlank()) return
    when {
        getJieCode(jieState) == item.code -> {
            // With no credit set, the code just moves across and debit becomes empty, names
            // included.
            if (getDaiCode(daiState).isBlank()) {
                setJieCode(jieState, "")
                setJieName(jieNameState, "")
                setDaiCode(daiState, item.code)
                setDaiName(daiNameState, item.fullName)
            } else {
                // The old credit values are read before any write, because the writes below
                // overwrite them. Example: jie 1001 and dai 2202, toggling 1001 gives jie 2202 and
                // dai 1001, with the names swapped along.
                val oldDaiCode = getDaiCode(daiState)
                val oldDaiName = getDaiName(daiNameState)
                setDaiCode(daiState, item.code)
                setDaiName(daiNameState, item.fullName)
                setJieCode(jieState, oldDaiCode)
                setJieName(jieNameState, oldDaiName)
            }
        }
        getDaiCode(daiState) == item.code -> {
            // Mirror of the debit case: a lone credit code moves to debit, otherwise the two codes
            // and names trade places.
            if (getJieCode(jieState).isBlank()) {
                setDaiCode(daiState, "")
                setDaiName(daiNameState, "")
                setJieCode(jieState, item.code)
                setJieName(jieNameState, item.fullName)
            } else {
                val oldJieCode = getJieCode(jieState)
                val oldJieName = getJieName(jieNameState)
                setJieCode(jieState, item.code)
                setJieName(jieNameState, item.fullName)
                setDaiCode(daiState, oldJieCode)
                setDaiName(daiNameState, oldJieName)
            }
        }
    }
    // Called even when no branch matched, so the grouped lists are handed the current pair in
    // every case.
    syncSubjectSelected(subListState, jieState, daiState)
}

private fun subjectsSettingPageOnSettingItem(
    state: MutableState<Map<Int, List<SettingSubItem>>>,
    groupKey: Int,
    index: Int
) {
    // Works on a copy, so the state receives a new list. An index outside the group returns
    // through getOrNull without any change.
    val current = getSubListFor(state, groupKey).toMutableList()
    val selected = current.getOrNull(index) ?: return
    // Only selected flips; id, name and position stay the same, so the order that is sent on save
    // does not change.
    current[index] = selected.copy(selected = !selected.selected)
    setSubList(state, groupKey, current)
}

// 分组 < 6 或 100 为借贷科目选择，其余分组为设置项多选
private fun subjectsSettingPageOnItem(
    subListState: MutableState<Map<Int, List<SettingSubItem>>>,
    jieState: MutableState<String>,
    jieNameState: MutableState<String>,
    daiState: MutableState<String>,
    daiNameState: MutableState<String>,
    item: SettingSubItem,
    groupKey: Int,
    index: Int,
) {
    // Example: groupKey 3 or 100 runs the debit/credit selection for the tapped row, while
    // groupKey 7 flips the selected flag of the row at index in group 7.
    if (groupKey < 6 || groupKey == 100) {
        subjectsSettingPageOnSubjectItem(jieState, jieNameState, daiState, daiNameState, subListState, item)
    } else {
        subjectsSettingPageOnSettingItem(subListState, groupKey, index)
    }
}

private suspend fun saveBind(
    onSaved: () -> Unit,
    logger: Logger,
    userId: Long,
    typeState: MutableIntState,
    bookIdState: MutableState<Long>,
    booksetState: MutableState<SettingBooksetInfo>,
    nameState: MutableState<String>,
    jieState: MutableState<String>,
    daiState: MutableState<String>,
) {
    // When hasSettingRequestParams rejects the inputs, a toast asks the user to go back and
    // nothing is sent; the loading indicator is never shown on this path.
    if (!hasSettingRequestParams(
            userId,
            typeState,
            bookIdState,
            booksetState,
            nameState
        )
    ) {
        Uni.showToast("参数错误，请返回重试")
        return
    }
    // Only both sides blank is refused; a credit-only pair still goes out, with an empty jie.
    if (getJieCode(jieState).isBlank() && getDaiCode(daiState).isBlank()) {
        Uni.showToast("请选择借方科目")
        return
    }
    try {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) {
            // A blank code is sent as an empty string, not left out of the body.
            val body = mapOf(
                "uid" to userId,
                "type" to getType(typeState),
                "bookId" to getBookId(bookIdState),
                "bsId" to getBooksetInfo(booksetState).bsId,
                "jie" to getJieCode(jieState),
                "dai" to getDaiCode(daiState),
                "item" to getName(nameState)
            )
            httpManager.post<Map<String, Any?>>(
                "finance/subject/bind/item",
                body
            )
        }
        // On success the toast stays for one second before onSaved, which the page wires to
        // onBack. The loading indicator is hidden in finally, so it stays up during that second as
        // well.
        if (response.responseCode() == 200) {
            Uni.showToast("保存成功")
            delay(1000)
            onSaved()
        } else {
            Uni.showToast(response["msg"].asString("保存失败"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[SubjectsSetting] 保存绑定失败", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

private suspend fun subjectsSettingPageSaveSetting(
    onSaved: () -> Unit,
    logger: Logger,
    userId: Long,
    typeState: MutableIntState,
    bookIdState: MutableState<Long>,
    booksetState: MutableState<SettingBooksetInfo>,
    nameState: MutableState<String>,
    tabsState: MutableState<List<SettingTabItem>>,
    tabIndexState: MutableIntState,
    subjectListsState: MutableState<Map<Int, List<SettingSubItem>>>
) {
    if (!hasSettingRequestParams(userId, typeState, bookIdState, booksetState, nameState)) {
        Uni.showToast("参数错误，请返回重试")
        return
    }

    // Returns without a toast when currIndex points past the tab list.
    val selectedTab = getTabs(tabsState).getOrNull(getSelectedTab(tabIndexState)) ?: return
    val selectedTabType = selectedTab.tabType
    // The request's stype is derived from the selected tab type
    val selectedStype = when (selectedTabType) {
        // Example: tab 6 sends stype 0, tab 7 sends 1, and tab 8 or any other type sends 2.
        6 -> 0
        7 -> 1
        else -> 2
    }

    try {
        // The inner try handles errors and the outer finally hides the indicator, so it is cleared
        // even when cancellation is rethrown.
        try {
            Uni.showLoading()
            val response = withContext(Dispatchers.IO) {
                // Only the group of the selected tab is serialised, so toggles made on the other
                // setting tabs are not part of this request; the list goes out as one JSON array
                // string built by toSubListJsonString.
                httpManager.post<Map<String, Any?>>(
                    "finance/subject/bindItem/setting/upt", mapOf(
                        "uid" to userId,
                        "bookId" to getBookId(bookIdState),
                        "bsId" to getBooksetInfo(booksetState).bsId,
                        "type" to getType(typeState),
                        "item" to getName(nameState),
                        "stype" to selectedStype,
                        "setting" to getSubListFor(subjectListsState, selectedTabType).toSubListJsonString()
                    )
                )
            }
            if (response.responseCode() == 200) {
                Uni.showToast("保存成功")
                delay(1000L)
                onSaved()
            } else {
                Uni.showToast(response["msg"].asString("保存失败"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[SubjectsSetting] 保存设置失败", e.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        }
    } finally {
        Uni.hideLoading()
    }
}

/**
 * 保存：tabType >= 6 且不为 100 时调用 saveSetting，其余调用 saveBind
 */
private fun onSave(
    scope: CoroutineScope,
    tabList: MutableState<List<SettingTabItem>>,
    tabIndex: MutableIntState,
    onEvent: () -> Unit,
    logger: Logger,
    telNumber: Long,
    booksetId: MutableIntState,
    id: MutableState<Long>,
    info: MutableState<SettingBooksetInfo>,
    nameText: MutableState<String>,
    taxJie: MutableState<String>,
    daiJie: MutableState<String>,
    subjectData: MutableState<Map<Int, List<SettingSubItem>>>
) {
    // Reads the tab under currIndex at tap time; with no tab at that index nothing is saved and no
    // message appears.
    val item = getTabList(tabList).getOrNull(getTabIndex(tabIndex)) ?: return
    // Example: on 全部 (100) or 资产 (0) the bind pair is posted; on 设置附件 (7) group 7 is posted with
    // stype 1. onEvent runs only after a successful reply and its one-second wait.
    if (item.tabType >= 6 && item.tabType != 100) {
        scope.launch {
            subjectsSettingPageSaveSetting(
                onEvent, logger, telNumber, booksetId,
                id, info, nameText, tabList, tabIndex, subjectData,
            )
        }
    } else {
        scope.launch {
            saveBind(
                onEvent, logger, telNumber, booksetId,
                id, info, nameText, taxJie, daiJie,
            )
        }
    }
}

/**
 * 重置到第一页 Tab
 */
private fun resetToFirstTab(scope: CoroutineScope, tabIndex: MutableIntState, pagerState: PagerState) {
    // The index changes at once and the scroll runs in a coroutine. Index 0 holds tab 100 in both
    // layouts from buildSettingTabs, so focusing the search field always lands on that page.
    setTabIndex(tabIndex, 0)
    scope.launch { pagerState.scrollToPage(0) }
}

/**
 * 关键字变化
 */
private fun onKeywordChange(keyword: MutableState<String>, value: String) {
    setKeyword(keyword, value)
}

/**
 * 清除焦点
 */
private fun clearFocus(focus: FocusManager) {
    focus.clearFocus()
}

/**
 * 切换 Tab：收起键盘、清除焦点并滚动到对应页
 */
private fun onTabSelected(
    focus: FocusManager,
    scope: CoroutineScope,
    tabIndex: MutableIntState,
    pagerState: PagerState,
    index: Int,
) {
    // Unlike the inline tab handler in SubjectsSettingPage, this also calls Uni.hideKeyboard, and
    // it sets the index outside the coroutine so the value changes before the scroll starts.
    Uni.hideKeyboard()
    focus.clearFocus()
    setTabIndex(tabIndex, index)
    scope.launch { pagerState.scrollToPage(index) }
}

/**
 * Tab页面
 * 使用 HorizontalPager
 */
@Composable
private fun ColumnScope.SubjectsSettingContent(
    pagerState: PagerState,
    allListState: LazyListState,
    tabList: MutableState<List<SettingTabItem>>,
    allSubList: MutableState<Map<Int, List<SettingSubItem>>>,
    search: MutableState<String>,
    jie: MutableState<String>,
    bindList: MutableState<List<SettingBindItem>>,
    title: MutableState<String>,
    dai: MutableState<String>,
    jieName: MutableState<String>,
    daiName: MutableState<String>,
    bsType: MutableIntState,
) {
    // One page per entry in tabList; a page index past the list draws nothing for that page.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0)),
    ) { page ->
        val tabItem = getTabList(tabList).getOrNull(page) ?: return@HorizontalPager
        // Each page reads the list stored under its own tab type, so one key chooses both the data
        // and the kind of list. Subject pages get the keyword-filtered list; only the tab-100 page
        // shares allListState, so the others keep their own remembered scroll state inside
        // SubjectList. Taps on subject rows go through subjectsSettingPageOnItem with the page's
        // tab type.
        val settingList = getSubListFor(allSubList, tabItem.tabType)
        // tabType >= 6 且不为 100 时显示设置列表，其余显示科目列表
        if (tabItem.tabType >= 6 && tabItem.tabType != 100) {
            // The index passed back to onItemClick and onCustomChange is the row position in the
            // unfiltered group, since settings pages are not filtered.
            SettingList(
                tabType = tabItem.tabType,
                type = bsType.intValue,
                name = title.value,
                settings = settingList,
                onItemClick = { index -> subjectsSettingPageOnSettingItem(allSubList, tabItem.tabType, index) },
                // The custom row (id -1) keeps its text as its name, which the save sends with the list.
                onCustomChange = { index, value ->
                    setSubList(allSubList, tabItem.tabType,
                        getSubListFor(allSubList, tabItem.tabType).mapIndexed { i, it -> if (i == index) it.copy(name = value) else it })
                },
            )
        } else {
            // 仅 tabType 为 100 的页面使用外部列表状态；关键字只过滤科目列表
            SubjectList(
                subjects = settingList.filterByKeyword(getKeyword(search)),
                listState = if (tabItem.tabType == 100) allListState else null,
                linkedByDefault = { linkedByDefault(jie, bindList, title, dai, it) },
                jie = jie.value,
                onToggle = { toggleDebitCredit(jie, dai, jieName, daiName, allSubList, it) },
                onItemClick = { item, index ->
                    subjectsSettingPageOnItem(allSubList, jie, jieName, dai, daiName, item, tabItem.tabType, index)
                },
            )
        }
    }
}

@Composable
private fun SubjectsSettingScreen(
    title: String,
    keyword: String,
    tabs: List<SettingTabItem>,
    currentTabIndex: Int,
    pagerStatePage: Int,
    safeAreaBottom: Dp,
    type: Int,
    name: String,
    hasUnsavedChanges: Boolean,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onKeywordFocus: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onKeywordSubmit: () -> Unit,
    onTabClick: (Int) -> Unit,
    pager: @Composable ColumnScope.() -> Unit
) {
    // Stacks nav bar, search row, tab strip with pager, and the bottom save bar; the middle column
    // takes weight 1 so the pager fills the height the other parts leave.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The nav-bar save button shows only while hasUnsavedChanges is true, whereas the bottom
        // bar is always shown; both call the same onSave.
        NavBar(
            title = title,
            onBackClick = onBack,
            rightButton = { if (hasUnsavedChanges) SaveTextButton(onSave) },
            onSaveUnsavedChanges = onSave
        )

        SearchRow(
            keyword = keyword,
            onFocus = onKeywordFocus,
            onChange = onKeywordChange,
            onSubmit = onKeywordSubmit
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SettingTabs(
                tabs = tabs,
                currentTabIndex = currentTabIndex,
                pagerStatePage = pagerStatePage,
                onTabClick = onTabClick
            )

            pager()
        }

        BottomSaveAction(
            safeAreaBottom = safeAreaBottom,
            onSave = onSave
        )
    }
}

@Composable
private fun SaveTextButton(onClick: () -> Unit) {
    PressableBox(
        modifier = Modifier
            .height(40.dp)
            .padding(end = 15.dp),
        onClick = onClick
    ) {
        Text(text = "保存", fontSize = 14.sp, color = colorResource(R.color.white))
    }
}

@Composable
private fun SearchRow(keyword: String, onFocus: () -> Unit, onChange: (String) -> Unit, onSubmit: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(45.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Submitting calls onSubmit and drops the callback's argument, so the search runs on the
        // keyword the caller already holds from onChange.
        SearchInputBar(
            Modifier.fillMaxWidth(),
            placeholder = "科目名称/科目编码/科目拼音首字母",
            text = keyword,
            inputBarBackgroundColor = colorResource(R.color.color_F0F0F0),
            onTextChange = onChange,
            onTextFocus = onFocus,
            onTextSubmit = { _ -> onSubmit() }
        )
    }
}

@Composable
private fun SettingTabs(tabs: List<SettingTabItem>, currentTabIndex: Int, pagerStatePage: Int, onTabClick: (Int) -> Unit) {
    LazyRow(
        Modifier.fillMaxWidth().height(43.dp).background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keys are tab types, which are unique in both layouts from buildSettingTabs.
        itemsIndexed(tabs, key = { _, item -> item.tabType }) { index, item ->
            val isCurTab = index == currentTabIndex
            val isCurPage = index == pagerStatePage
            Box(Modifier.height(43.dp).clickable { onTabClick(index) }, contentAlignment = Alignment.Center) {
                Column(
                    Modifier.padding(horizontal = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // A tab is drawn as current only when currIndex and the pager page agree;
                    // while they differ, for example mid-swipe, every tab is drawn grey.
                    Text(item.name, style = TextStyle(colorResource(if (isCurTab && isCurPage) R.color.color_000000 else R.color.color_999999), 14.sp, FontWeight.Normal))
                    Spacer(Modifier.height(2.dp))
                    // The underline keeps its 14 dp width and drops to 0 dp height when the tab is
                    // not current, so it takes no vertical space then.
                    Spacer(Modifier.width(14.dp).height(if (isCurTab && isCurPage) 3.dp else 0.dp).background(colorResource(R.color.color_5662FF)))
                }
            }
        }
    }
}

@Composable
private fun SubjectList(subjects: List<SettingSubItem>, listState: LazyListState?, linkedByDefault: (SettingSubItem) -> Boolean, jie: String, onToggle: (SettingSubItem) -> Unit, onItemClick: (SettingSubItem, Int) -> Unit) {
    // Uses the passed state when there is one, otherwise a state remembered for this page.
    val state = listState ?: rememberLazyListState()
    LazyColumn(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)), state = state) {
        // An empty list gets one placeholder row in place of subject rows; the trailing spacer is
        // added either way.
        if (subjects.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    Text("暂无子信息", style = TextStyle(colorResource(R.color.color_999999), 14.sp))
                }
            }
        }
        // The key joins code, selected flag and position, for example 1001_true_0; selecting a row
        // changes its key, so Compose treats it as a new item instead of reusing the old slot.
        itemsIndexed(subjects, key = { index, item -> "" + item.code + "_" + item.selected + "_" + index }) { index, item ->
            SubjectRow(item, linkedByDefault(item), jie, onToggle = { onToggle(item) }, onClick = { onItemClick(item, index) })
        }
        // An 80 dp blank item after the last row, so the list can scroll its final row clear of
        // the list's bottom edge.
        item { Spacer(Modifier.height(80.dp)) }
    }
}

@Composable
fun SubjectRow(
    item: SettingSubItem,
    linkedByDefault: Boolean,
    jie:String,
    onToggle: () -> Unit,
    onClick: () -> Unit
) {
    PressableBox(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 45.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        normalBackground = colorResource(id = R.color.color_FFFFFF),
        pressedBackground = colorResource(id = R.color.color_pressed),
        onClick = onClick
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 45.dp)
                .padding(top = 5.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧文字区域，占满剩余宽度
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "${item.code} ${item.fullName}",
                    modifier = Modifier.weight(1f),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The link icon marks subjects already bound to the current item: link2 when the
                // row is the current debit code, link otherwise.
                if (linkedByDefault) {
                    Image(
                        painter = painterResource(id = if(item.code==jie) R.drawable.link2 else R.drawable.link),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 7.5.dp)
                            .size(17.5.dp)
                    )
                }
            }

            // 右侧复选框区域，右对齐
            Row(
                modifier = Modifier.padding(end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The debit/credit toggle shows only on selected rows; its icon follows whether
                // the row is the debit code. Its own clickable handles the tap and calls onToggle
                // instead of the row's onClick.
                if(item.selected){
                    PressableBox(
                        modifier = Modifier
                            .padding(end = 15.dp)
                            .size(35.dp),
                        onClick = onToggle,
                    ){
                        Image(
                            painter = painterResource(id = if(item.code==jie) R.drawable.jie_toggle else R.drawable.dai_toggle),
                            contentDescription = null,
                            modifier = Modifier.size(35.dp)
                        )
                    }
                }
                // Checkbox image only; the state change comes from the row's onClick.
                Image(
                    painter = painterResource(id = if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }

        }

        // Drawn inside the PressableBox and aligned to its bottom, so it sits over the row's lower
        // edge rather than below it.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun SettingList(
    tabType: Int,
    type: Int,
    name: String,
    settings: List<SettingSubItem>,
    onItemClick: (Int) -> Unit,
    onCustomChange: (Int, String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
    ) {
        // 特色提示
        item {
            // Type 1 or 3 reads as expense, any other value as income.
            val typeName = if (type == 1 || type == 3) "支出" else "收入"
            // Tab 6 names the summary, 7 the attachment, and 8 or any other type the comment.
            val keyName = when (tabType) {
                6 -> "摘要"
                7 -> "附件"
                else -> "备注"
            }
            val sub = "特色提示：${typeName}项目“$name”在同步凭证时，${keyName}里可以自动带入以下车辆参数。"
            // Base size 14 scaled by the display service, the same scaling SettingRow uses for
            // names.
            val scaledMobile = getDisplayService().getFontSize(SETTING_NAME_FONT_SIZE)

            Text(
                text = sub,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_F0F0F0))
                    .padding(start = 15.dp, end = 15.dp, top = 5.dp, bottom = 5.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = scaledMobile.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Keys join id and position, for example 12_0, so rows with equal ids still get distinct
        // keys. Each row's content comes from SettingListItemContent, built with the whole list
        // and invoked at once with this item scope and the index.
        itemsIndexed(
            settings,
            key = { index, item -> "${item.id}_$index" },
        ) { index, _ ->
            SettingListItemContent(settings, onItemClick, tabType, onCustomChange)(this, index)
        }

        item {
            // Padding for the navigation bar after the last row keeps it reachable above the
            // system bar.
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}

@Composable
internal fun SettingRow(
    item: SettingSubItem,
    onClick: () -> Unit,
) {
    // One tappable setting row with the name on the left and the checkbox on the right; the
    // divider is drawn over its bottom edge.
    PressableBox(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = SETTING_ROW_HEIGHT.dp),
        normalBackground = colorResource(id = R.color.color_FFFFFF),
        pressedBackground = colorResource(id = R.color.color_pressed),
        onClick = onClick,
    ) {
        val scaledMobile = getDisplayService().getFontSize(SETTING_NAME_FONT_SIZE)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = SETTING_ROW_HEIGHT.dp)
                .padding(top = 5.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.name,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 15.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = scaledMobile.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Image(
                painter = painterResource(if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 15.dp)
                    .size(SETTING_ITEM_SIZE.dp),
            )
        }

        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
        )
    }
}

/**
 * Minimum height in dp of a setting row, used for both the box and its inner row.
 */
internal const val SETTING_ROW_HEIGHT = 45

/**
 * Base font size before getFontSize scaling, shared by the settings hint and the row names.
 */
internal const val SETTING_NAME_FONT_SIZE = 14f

/**
 * Size in dp of the setting checkbox image.
 */
internal const val SETTING_ITEM_SIZE = 20

// region 关于

/**
 * @des 关闭中间倍数选择弹窗。
 */
@Composable
fun MiddleExchangeRateDialog(
    selectedRate: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Fixed choices; the selection is matched by exact string, so a value such as 100.0 marks no
    // option.
    val options = listOf("1", "100", "1000", "10000")
    val density = LocalDensity.current
    // Status bar height turned into dp and used as the card's top padding.
    val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    // Screen width minus 72 dp, matching the 36 dp horizontal padding on each side of the card.
    val dialogWidth = screenWidth - 72.dp
    // The full-screen column acts as the backdrop: a tap that no row consumes calls onDismiss.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(1F)
            .clickable { onDismiss() }
            .background(colorResource(R.color.color_000000),)

    ) {

        // Equal weighted spacers above and below the card centre it vertically.
        Spacer(modifier = Modifier
            .weight(1F))
        Column(
            modifier = Modifier
                .padding(top = statusBarHeight, start = 36.dp, end = 36.dp)
                .clip(RoundedCornerShape(9.dp))
                .width(dialogWidth)
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            options.forEachIndexed { index, value ->
                val selected = value == selectedRate
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(value) }
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = value,
                        color = if (selected) {
                            colorResource(R.color.color_2DA6B2)
                        } else {
                            colorResource(R.color.color_1D1615)
                        },
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        textAlign = TextAlign.Start,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Image(
                        painter = if(selected)  painterResource(R.drawable.icon_service_selected) else painterResource(R.drawable.icon_service_normal),
                        contentDescription = null,
                        modifier = Modifier
                            .width(20.dp)
                            .height(20.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                // No divider after the last option.
                if (index != options.lastIndex) {
                    // One physical pixel thick: density 3 gives 1/3 dp, which is 1 px. Densities
                    // below 1 are clamped to 1, so the line is 1 dp there.
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((1f / density.density.coerceAtLeast(1f)).dp)
                            .background(colorResource(R.color.color_F2F2F2)),
                    )
                }
            }
        }

        Spacer(modifier = Modifier
            .weight(1F))
    }
}


/**
 * @des 展示自定义科目的输入编辑框。
 */
@Composable
fun CustomSettingEditor(
    value: String,
    placeholder: String,
    onChange: (String) -> Unit,
) {
    // Cuts input to 255 UTF-16 chars before onChange; pasting 300 keeps the first 255. Keyed on
    // onChange, the wrapper stays the same object until a new callback arrives.
    val limitedOnChange = remember(onChange) { { next: String -> onChange(next.take(255) )} }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = value,
                onValueChange =  limitedOnChange,
                readOnly = false,
                textStyle = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                ),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    if (value.isBlank()) {
                        // Shown while the value is blank, whitespace-only included, and drawn
                        // before the inner field.
                        Text(
                            text = placeholder,
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                        )
                    }
                    inner()
                },
            )
        }
    }
}

/**
 * @des 统一渲染页面底部的“保存”操作按钮。
 */
@Composable
private fun BottomSaveAction(
    safeAreaBottom: Dp,
    onSave: () -> Unit,
) {
    // Example: safeAreaBottom 0 gives height 74 dp and bottom padding 10 dp; safeAreaBottom 24 dp
    // gives 78 dp and 24 dp.
    val containerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    val containerBottomInset = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(containerHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(top = 6.dp, bottom = containerBottomInset),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Spacer(Modifier.width(15.dp))
        ActionButton(
            text = "保存",
            modifier = Modifier.weight(1f),
            onClick = onSave,
        )
        Spacer(Modifier.width(15.dp))
    }
}

// endregion

@Composable
private fun ActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A 21 dp corner radius is half of the 42 dp height, which makes the button a pill.
    PressableBox(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp)),
        normalBackground = colorResource(R.color.color_C40000),
        pressedBackground = colorResource(R.color.color_pressed),
        onClick = onClick
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = colorResource(R.color.color_save_text),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Transparent,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The interaction source is shared with clickable, so the pressed state reflects taps on this
    // box only.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Without an explicit pressed color, fall back to the shared pressed color resource
    val pressedColor = pressedBackground ?: colorResource(R.color.color_pressed)
    // indication is null, so the background swap is the only press feedback; background comes
    // before clickable in the chain and fills the whole box.
    Box(
        modifier = modifier
            .background(
                if (isPressed) pressedColor else normalBackground
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

internal fun buildSettingTabs(booksetRule: Int): List<SettingTabItem> {
    // Rule 1 adds 共同 (type 5) between 负债 and 权益, giving 10 tabs; any other rule, including the 0
    // used at first composition, gives 9. Both layouts start with type 100 at index 0 and end with
    // 6, 7 and 8.
    return if (booksetRule == 1) {
        listOf(
            SettingTabItem(100, "全部"),
            SettingTabItem(0, "资产"),
            SettingTabItem(1, "负债"),
            SettingTabItem(5, "共同"),
            SettingTabItem(2, "权益"),
            SettingTabItem(3, "成本"),
            SettingTabItem(4, "损益"),
            SettingTabItem(6, "设置摘要"),
            SettingTabItem(7, "设置附件"),
            SettingTabItem(8, "设置备注")
        )
    } else {
        listOf(
            SettingTabItem(100, "全部"),
            SettingTabItem(0, "资产"),
            SettingTabItem(1, "负债"),
            SettingTabItem(2, "权益"),
            SettingTabItem(3, "成本"),
            SettingTabItem(4, "损益"),
            SettingTabItem(6, "设置摘要"),
            SettingTabItem(7, "设置附件"),
            SettingTabItem(8, "设置备注")
        )
    }
}

// Walks the subject tree depth-first, keeps only subjects without children and fills in their full names.
internal fun List<SettingSubItem>.toLeafSubjects(allSubjects: List<SettingSubItem>): List<SettingSubItem> {
    val result = mutableListOf<SettingSubItem>()

    // Children are looked up in the receiver list and sorted by code, so leaves come out in code
    // order under each parent.
    fun walk(items: List<SettingSubItem>) {
        items.forEach { item ->
            val children = this@toLeafSubjects.filter { it.parent == item.code }.sortedBy { it.code }
            // The none check is needed because walk starts from the whole receiver list, not only
            // roots, so a child is met under its parent and again at top level. Example: [1001,
            // 100101 under 1001, 1002] yields 100101 and then 1002.
            if (result.none { it.code == item.code } && children.isEmpty()) {
                result.add(item)
            }
            walk(children)
        }
    }

    walk(this)
    // Full names are resolved against allSubjects, which can hold parents that the receiver list
    // does not.
    return result.map { it.copy(fullName = it.fullSubjectName(allSubjects)) }
}

private fun SettingSubItem.fullSubjectName(allSubjects: List<SettingSubItem>): String {
    val names = mutableListOf<String>()
    var currentParentCode = parent
    // Climbs parent codes and puts each name in front. Example: 100101 工行 under 1001 银行存款 gives
    // 银行存款-工行. A parent code not found in allSubjects ends the climb, so the name starts at the
    // highest ancestor found.
    while (currentParentCode.isNotBlank()) {
        val parent = allSubjects.firstOrNull { it.code == currentParentCode } ?: break
        names.add(0, parent.name)
        currentParentCode = parent.parent
    }
    names.add(this.name)
    return names.joinToString("-")
}

// Matches an item when a field contains the keyword or the keyword contains a non-empty field.
private fun List<SettingSubItem>.filterByKeyword(keyword: String): List<SettingSubItem> {
    // A blank keyword returns the receiver unchanged.
    if (keyword.isBlank()) return this
    // isNotEmpty is required because every string contains the empty string, so an empty field
    // would otherwise match any keyword. Example: keyword 1001 matches code 100101 by containment
    // and also code 10, since the keyword contains it.
    fun matches(field: String) = field.contains(keyword) || (field.isNotEmpty() && keyword.contains(field))
    return filter { item ->
        matches(item.fullName) || matches(item.name) || matches(item.code) || matches(item.key)
    }
}

private fun List<SettingSubItem>.toSubListJsonString(): String {
    // Every field of each row is written, so the server receives ids, codes and selected flags in
    // list order.
    val array = JSONArray()
    for (item in this) {
        array.put(
            JSONObject()
                .put("id", item.id)
                .put("code", item.code)
                .put("parent", item.parent)
                .put("type", item.type)
                .put("name", item.name)
                .put("key", item.key)
                .put("status", item.status)
                .put("fullName", item.fullName)
                .put("selected", item.selected)
        )
    }
    return array.toString()
}

/**
 * booksetRule is used unless it is absent or not numeric, in which case rule is read; a numeric 0
 * stays 0. The name falls back to name when booksetName is blank.
 */
internal fun Map<String, Any?>.toSettingBooksetInfo(): SettingBooksetInfo = SettingBooksetInfo(
    get("bsId").asLong(),
    get("booksetRule").asInt(get("rule").asInt()),
    get("booksetName").asString(get("name").asString())
)

/**
 * Positional arguments in the order item, jie, dai; missing values become empty strings.
 */
private fun Map<String, Any?>.toSettingBindItem(): SettingBindItem = SettingBindItem(
    get("item").asString(),
    get("jie").asString(),
    get("dai").asString()
)

/**
 * Positional arguments; fullName and selected stay at their defaults until later steps fill them.
 */
private fun Map<String, Any?>.toSubjectItem(): SettingSubItem = SettingSubItem(
    get("id").asLong(),
    get("code").asString(),
    get("parent").asString(),
    get("type").asInt(),
    get("name").asString(),
    get("key").asString(),
    get("status").asBoolean()
)

/**
 * status is forced to true; code, parent and the other fields keep their defaults.
 */
private fun Map<String, Any?>.toSettingSubItem(): SettingSubItem = SettingSubItem(
    id = get("id").asLong(),
    name = get("name").asString(),
    status = true,
    selected = get("selected").asBoolean()
)

// Falls back to "status" when "code" is missing or not numeric.
private fun Map<String, Any?>?.responseCode(): Int {
    // A null map reads as 0, never 200. Example: code "ok" with status 200 gives 200, and code
    // "200" also gives 200, since numeric strings are parsed.
    if (this == null) return 0
    return get("code").asLong(get("status").asLong()).toInt()
}

/**
 * Non-map values, including unparseable strings, come back as null.
 */
private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = get(key).asMap()

// Accepts a map, a JSONObject or a JSON object string; anything else gives null.
internal fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

// Accepts a list, a JSONArray or a JSON array string; entries that are not maps are skipped.
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
    is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Converts nested objects and arrays to Kotlin maps and lists and turns JSONObject.NULL into null,
 * so callers only see plain Kotlin values.
 */
private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key ->
        when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toList()
            else -> value
        }
    }

/**
 * Same conversion for arrays, keeping positions, with NULL entries as null.
 */
private fun JSONArray.toList(): List<Any?> =
    (0 until length()).map { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toList()
            else -> value
        }
    }

/**
 * Example: 200 gives "200", true gives "true", and null, a map or "  " give the fallback, since
 * blank text is replaced.
 */
internal fun Any?.asString(ifBlank: String = ""): String {
    val text = when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> ""
    }
    return text.ifBlank { ifBlank }
}

/**
 * A double truncates, so 3.9 gives 3; a string such as 12.5 is not a whole number and gives the
 * fallback.
 */
internal fun Any?.asLong(fallback: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: fallback
    else -> fallback
}

/**
 * Narrowed with toInt, so values outside the Int range keep only their low 32 bits instead of
 * clamping.
 */
internal fun Any?.asInt(fallback: Int = 0): Int = asLong(fallback.toLong()).toInt()

// Treats a non-zero number and the strings "true" and "1" as true.
private fun Any?.asBoolean(): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> this == "true" || this == "1"
    else -> false
}

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> getJieText(state: androidx.compose.runtime.State<T>): T = state.value

/**
 * Reads through a State, so a call made during composition subscribes that caller to later keyword
 * changes.
 */
private fun <T> getKeyword(state: androidx.compose.runtime.State<T>): T = state.value

private fun <T> getNameText(state: androidx.compose.runtime.State<T>): T = state.value

private fun <T> getSubTabIndex(state: androidx.compose.runtime.State<T>): T = state.value

private fun <T> getTabIndex(state: androidx.compose.runtime.State<T>): T = state.value

private fun <T> getTabList(state: androidx.compose.runtime.State<T>): T = state.value

private fun <T> readBookset(state: androidx.compose.runtime.State<T>): T = state.value

private fun <T> readUserId(state: androidx.compose.runtime.State<T>): T = state.value

private fun <T> setKeyword(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSubjectsSettingPageBindItems(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSubjectsSettingPageSubItems(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setTabIndex(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

/**
 * Replaces the flat subject list in a single assignment.
 */
private fun <T> writeSubjects(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

