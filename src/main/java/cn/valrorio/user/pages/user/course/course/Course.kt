/*
 * Renders a paged, searchable list of tutorial entries: a nav bar, a search row, a lazy list with
 * a loading or end footer, an empty-state image and a scroll-to-top button. Loading goes through
 * getReloadList or getNextList into getList, which fetches one page off the main thread and then
 * either replaces or merges dataList and updates pageIndex and isLastPage. isLoading guards every
 * entry point, so only one fetch runs at a time. Scrolling near the end pulls the next page, and
 * course-modify events reload from page 1. A clicked row stays highlighted until a
 * transition-finished event returns the same request id.
 */
package cn.valrorio.user.pages.user.course.course

import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.asBooleanValue
import cn.valrorio.user.pages.user.asLongValue
import cn.valrorio.user.pages.user.asTextValue
import cn.valrorio.user.pages.user.jsonObjectString
import cn.valrorio.user.pages.user.userListValue
import cn.valrorio.user.pages.user.userMapValue
import cn.valrorio.user.pages.user.userResponseCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UcenterCoursePage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  // Fetches and scroll animations run in this scope, so they are cancelled when the page leaves
  // composition.
  val coroutineScope = rememberCoroutineScope()
  val rawListState = rememberLazyListState(0, 0)
  // Read once for each params value; it is passed to every fetch and also decides whether the add
  // action shows.
  val rawUserId = remember(params) { getUserService().user.userId }
  // Only the two listed user ids get the add-tutorial action; every other id gets empty right text
  // and no click handler.
  val courseEditable = rawUserId == 100004L || rawUserId == 100005L
  // Every piece of page state is keyed on params, so a new params map resets the search text, the
  // list, the page counter and the flags.
  val searchText = remember(params) { mutableStateOf("") }
  val dataList = remember(params) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
  // Holds the last page that loaded successfully; a next-page request asks for pageIndex + 1.
  val pageIndex = remember(params) { mutableIntStateOf(1) }
  val isLoading = remember(params) { mutableStateOf(false) }
  val isLastPage = remember(params) { mutableStateOf(false) }
  // Holds the courseItemKey of the row kept highlighted while a navigation is pending; an empty
  // string means no row.
  val pressedKey = remember(params) { mutableStateOf("") }
  val pageColor = colorResource(id = R.color.color_F0F0F0)
  val cardColor = colorResource(id = R.color.color_FFFFFF)
  val highlightColor = colorResource(id = R.color.color_pressed)
  val primaryTextColor = colorResource(id = R.color.color_333333)
  val secondaryTextColor = colorResource(id = R.color.color_8B8B8B)
  val footerTextColor = colorResource(id = R.color.color_C4C4C4)
  val dividerColor = colorResource(id = R.color.color_DCDCDC)

  // derivedStateOf makes readers recompose only when this boolean flips, not on every scroll
  // pixel.
  val showToTop = remember {
    derivedStateOf {
      rawListState.firstVisibleItemIndex > 0 || rawListState.firstVisibleItemScrollOffset > 100
    }
  }

  // true once the last visible item is within two items of the end
  val shouldLoadMore =
    remember {
      derivedStateOf {
        val layoutInfo = rawListState.layoutInfo
        val total = layoutInfo.totalItemsCount
        // With nothing visible, last is -1, so the check below is false.
        val last = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        // Example: 30 rows plus the footer give total 31, so the flag turns true once index 29,
        // the last row, is visible.
        total > 0 && last >= total - 2
      }
    }

  // Returns at once if a load is in flight. isLoading is set before launching, so a second call in
  // the same frame is rejected. refresh asks for page 1 and replaces the list; otherwise the next
  // page is merged in.
  fun getList(refresh: Boolean) {
    if (isLoading.value) return
    isLoading.value = true
    coroutineScope.launch {
      try {
        // Example: after pages 1 and 2 have loaded, pageIndex is 2, so a non-refresh call asks for
        // page 3.
        val targetPage = if (refresh) 1 else pageIndex.intValue + 1
        val response = withContext(Dispatchers.IO) {
          fetchTutorials(rawUserId, targetPage, searchText)
        }
        // pageIndex advances only on a 200 code, so a failed next page is retried with the same
        // target page.
        if (userResponseCode(response) == 200) {
          val data = userMapValue(response, "data") ?: emptyMap<String, Any?>()
          val list = userListValue(data, "list")
          val pageInfo = userMapValue(data, "pageInfo")
          dataList.value = if (refresh) list else mergeCourses(dataList.value, list)
          pageIndex.intValue = targetPage
          // The fallback argument is whether the page came back short: with a page size of 50, 49
          // items give true and 50 give false.
          isLastPage.value = asBooleanValue(pageInfo?.get("isLastPage"), list.size < USER_COURSE_PAGE_SIZE)
        } else if (refresh) {
          dataList.value = emptyList()
          isLastPage.value = true
        }
      } catch (e: Exception) {
        // Only the exception message is logged; the state handling matches the non-200 path.
        logger.error("[CoursePage] get list failed", e.message)
        if (refresh) {
          dataList.value = emptyList()
          isLastPage.value = true
        }
      } finally {
        // Runs after success, failure, exception or cancellation alike, so the guard always
        // reopens.
        isLoading.value = false
      }
    }
  }

  fun getNextList() {
    // Once the last page is known, reaching the end again does not refetch.
    if (isLoading.value || isLastPage.value) return
    getList(false)
  }

  // If a load is already running, the whole reload is dropped, including the scroll to top.
  fun getReloadList() {
    if (isLoading.value) return
    pageIndex.intValue = 1
    isLastPage.value = false
    // The scroll runs in its own coroutine alongside the fetch, not before it.
    coroutineScope.launch { rawListState.animateScrollToItem(0) }
    getList(true)
  }

  // Nonzero while a navigation from this page is pending; it blocks further item clicks until the
  // finished event clears it.
  val routeTransitionRequestId = remember(params) { mutableLongStateOf(0L) }

  fun onItemClick(item: Map<String, Any?>) {
    if (routeTransitionRequestId.longValue != 0L) return
    val requestId = System.nanoTime()
    pressedKey.value = courseItemKey(item)
    routeTransitionRequestId.longValue = requestId
    coroutineScope.launch {
      // Waiting two frames lets the pressed highlight be drawn before onNavigate runs.
      withFrameNanos { }
      withFrameNanos { }
      // Drops the navigation if the pending id was cleared or replaced during those frames.
      if (routeTransitionRequestId.longValue != requestId) return@launch
      // The item travels serialized by jsonObjectString, together with the id that the finished
      // event must echo back.
      onNavigate(USER_COURSE_DETAILS_PAGE_ID, mapOf("course" to jsonObjectString(item), "__routeTransitionRequestId" to requestId))
    }
  }

  // Loads the first page on entry and again whenever params changes.
  LaunchedEffect(params) {
    getReloadList()
  }

  // Keyed on all four values, so the condition is checked again after each page lands; the
  // non-empty test keeps it from firing before the first page.
  LaunchedEffect(shouldLoadMore.value, dataList.value.size, isLoading.value, isLastPage.value) {
    if (shouldLoadMore.value && dataList.value.isNotEmpty() && !isLoading.value && !isLastPage.value) {
      getNextList()
    }
  }

  // Listeners are registered once for each params value and removed on dispose, so they don't
  // outlive the page.
  DisposableEffect(params) {
    val modifyEvent = EventUtil.on(USER_EVENT_COURSE_MODIFY) {
      getReloadList()
    }
    val routeFinishedEvent = EventUtil.on(USER_ROUTE_TRANSITION_FINISHED_ACTION) { data ->
      val payload = data as? Map<*, *>
      val requestId = payload?.get("__routeTransitionRequestId").asLongValue()
      // Zero never matches because it means nothing is pending; ids from other transitions are
      // ignored.
      if (requestId != 0L && requestId == routeTransitionRequestId.longValue) {
        pressedKey.value = ""
        routeTransitionRequestId.longValue = 0L
      }
    }
    onDispose {
      EventUtil.off(USER_EVENT_COURSE_MODIFY, modifyEvent)
      EventUtil.off(USER_ROUTE_TRANSITION_FINISHED_ACTION, routeFinishedEvent)
    }
  }

  Column(Modifier.fillMaxSize().background(pageColor)) {
    NavBar(
      title = "使用教程",
      navBackgroundColor = cardColor,
      titleColor = primaryTextColor,
      backIconColor = primaryTextColor,
      rightText = if (courseEditable) "添加教程" else "",
      rightTextColor = primaryTextColor,
      rightTextFontSize = 16,
      onBackClick = onBack,
      onRightClick = if (courseEditable) { { onNavigate(USER_ADD_COURSE_PAGE_ID, emptyMap()) } } else null
    )
    Row(
      Modifier
        .fillMaxWidth()
        .height(50.dp)
        .background(cardColor)
        .padding(horizontal = 15.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      SearchInputBar(
        modifier = Modifier.fillMaxWidth(),
        placeholder = "快速搜索教程",
        text = searchText.value,
        placeholderColor = secondaryTextColor,
        inputColor = primaryTextColor,
        iconColor = secondaryTextColor,
        inputBarBackgroundColor = pageColor,
        onTextChange = { value ->
          searchText.value = value
          if (value.isBlank()) getReloadList()
        },
        onTextSubmit = { getReloadList() }
      )
    }
    Box(modifier = Modifier.fillMaxWidth().weight(1f).background(pageColor)) {
      // During the first fetch isLoading is true, so the list with its loading footer shows
      // instead of the empty view.
      if (dataList.value.isEmpty() && !isLoading.value) {
        CourseEmptyView()
      } else {
        LazyColumn(
          modifier = Modifier.fillMaxSize().background(pageColor),
          state = rawListState
        ) {
          val list = dataList.value
          items(
            list,
            key = { item ->
              val id = item["id"].asLongValue()
              if (id > 0L) id else item.hashCode()
            }
          ) { item ->
            CourseListItem(
              item = item,
              textColor = primaryTextColor,
              mutedColor = secondaryTextColor,
              cardBackground = cardColor,
              pressedBackground = highlightColor,
              dividerColor = dividerColor,
              navigationPressed = pressedKey.value == courseItemKey(item),
              onClick = { onItemClick(item) }
            )
          }
          // The footer is always the last item and counts in totalItemsCount, which shouldLoadMore
          // uses.
          item(key = "footer") {
            CourseFooter(
              isLoading = isLoading.value,
              textColor = footerTextColor
            )
          }
        }
      }
      // Drawn over the list inside the Box; tapping it animates back to the first item.
      if (showToTop.value) {
        Image(
          painter = painterResource(id = R.drawable.totop),
          modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 55.dp).size(42.5f.dp).clip(CircleShape).alpha(0.8f).clickable {
            coroutineScope.launch { rawListState.animateScrollToItem(0) }
          },
          contentDescription = null,
          contentScale = ContentScale.Fit
        )
      }
    }
  }

}

/**
 * Fills the list area with the page colour and centres a placeholder image.
 */
@Composable
private fun CourseEmptyView() {
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(colorResource(id = R.color.color_F0F0F0)),
    contentAlignment = Alignment.Center
  ) {
    Image(
      painter = painterResource(id = R.drawable.no_info),
      modifier = Modifier.padding(bottom = 60.dp).size(100f.dp),
      contentDescription = null,
      contentScale = ContentScale.Fit
    )
  }
}

/**
 * The background turns pressed on touch-down, while the clickable reports pressed, or while the
 * page's navigation is pending for this item.
 */
@Composable
private fun CourseListItem(
  item: Map<String, Any?>,
  textColor: Color,
  mutedColor: Color,
  cardBackground: Color,
  pressedBackground: Color,
  dividerColor: Color,
  navigationPressed: Boolean,
  onClick: () -> Unit
) {
  val itemInteractionSource = remember { MutableInteractionSource() }
  val isItemPressed by itemInteractionSource.collectIsPressedAsState()
  val isImmediatePressedState = remember { mutableStateOf(false) }
  val isImmediatePressed = isImmediatePressedState.value
  val itemBackgroundColor = if (isImmediatePressed || isItemPressed || navigationPressed) pressedBackground else cardBackground
  Column(
    Modifier
      .fillMaxWidth()
      .pointerInput(Unit) {
        // highlight as soon as the finger touches down, before the click is recognized
        awaitEachGesture {
          // requireUnconsumed = false lets the down be seen even if another handler consumed it;
          // this gesture consumes nothing, so the clickable still gets the tap.
          awaitFirstDown(requireUnconsumed = false)
          isImmediatePressedState.value = true
          // Clears on lift or cancellation, so a drag that turns into a scroll does not leave the
          // row highlighted.
          waitForUpOrCancellation()
          isImmediatePressedState.value = false
        }
      }
      .background(itemBackgroundColor)
      .clickable(
        interactionSource = itemInteractionSource,
        indication = null,
        onClick = onClick
      )
  ) {
    Row(
      Modifier.fillMaxWidth().height(45f.dp).padding(horizontal = 15f.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // A missing title shows as empty text, and the font size is scaled by the display service.
      Text(asTextValue(item["title"], ""), Modifier.weight(1f), textColor, fontSize = getDisplayService().getFontSize(15f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
      Icon("\ueac3", 13f, mutedColor)
    }
    Box(Modifier.fillMaxWidth().height(0.5f.dp).background(dividerColor))
  }
}

@Composable
private fun CourseFooter(isLoading: Boolean, textColor: Color) {
  Row(
    modifier = Modifier.fillMaxWidth().height(50f.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically
  ) {
    if (isLoading) {
      CircularProgressIndicator(
        modifier = Modifier.padding(end = 5f.dp).size(20f.dp),
        color = textColor,
        strokeWidth = 2f.dp
      )
      Text(
        text = "正在拼命拉取...",
        color = textColor,
        fontSize = getDisplayService().getFontSize(14f).sp
      )
      // Ends the Row content here, so the end text below is not drawn as well.
      return@Row
    }
    Text(
      text = "-- 没有更多了 --",
      color = textColor,
      fontSize = getDisplayService().getFontSize(14f).sp,
      fontWeight = FontWeight.Normal
    )
  }
}

private const val USER_COURSE_DETAILS_PAGE_ID = "pages/user/course/details/details"
private const val USER_ADD_COURSE_PAGE_ID = "pages/user/course/add/add"
private const val USER_EVENT_COURSE_MODIFY = "course-modify"
private const val USER_ROUTE_TRANSITION_FINISHED_ACTION = "main.routeTransition.finished"
/**
 * In this file it is used only as the short-page threshold when the server sends no last-page
 * flag.
 */
private const val USER_COURSE_PAGE_SIZE = 50

private val logger = Logger("CoursePage")

/**
 * A positive id becomes the key; otherwise the map's hashCode is used.
 */
private fun courseItemKey(item: Map<String, Any?>): String {
  val id = item["id"].asLongValue()
  return if (id > 0L) id.toString() else item.hashCode().toString()
}

/**
 * Keeps the old order and appends new items, except that an item whose positive id already exists
 * replaces that entry in place. Example: old [1, 2] and new [2', 3] give [1, 2', 3].
 */
private fun mergeCourses(oldList: List<Map<String, Any?>>, newList: List<Map<String, Any?>>): List<Map<String, Any?>> {
  val result = oldList.toMutableList()
  newList.forEach { item ->
    val id = item["id"].asLongValue()
    // The id > 0L test means items with an id of zero or less never match and are always appended.
    val index = result.indexOfFirst { it["id"].asLongValue() == id && id > 0L }
    if (index >= 0) result[index] = item else result.add(item)
  }
  return result
}
