/*
 * Shows a two-tab leave screen, with a top bar of tab labels and a back button above a horizontal
 * pager that holds the application form and the records list. The selected tab lives in two
 * places, a saveable activeTabIndex and the pager state, and two effects keep them in step, so a
 * tab click animates the pager and a swipe moves the highlight. A file-level lastAskoffTabIndex
 * carries the tab across leaving and re-entering the page. It keeps the records tab only when the
 * page was left by navigating from records, and back, submission or any other disposal resets it
 * to the apply tab.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records.Records
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each constant serves at once as the pager page number, the tab index and the stored value, so
 * the order of askoffTabs must match these numbers.
 */
private const val TAB_APPLY = 0
private const val TAB_RECORDS = 1

private val askoffTabs = listOf(
  AskoffTabItem("申请请假", TAB_APPLY),
  AskoffTabItem("请假记录", TAB_RECORDS)
)

/**
 * Shared across every instance of the page and read only when the page computes its starting tab.
 */
internal var lastAskoffTabIndex = TAB_APPLY

/**
 * This function and the three after it only forward all their arguments to
 * BookAttendanceAskoffAskoffAskoffPage.
 */
@Composable
fun Askoff(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  BookAttendanceAskoffAskoffAskoffPage(params, modifier, onBack, onNavigate)
}

@Composable
fun AttendanceAskoffAskoffAskoffPage(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
  BookAttendanceAskoffAskoffAskoffPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookAttendanceAskoffAskoffAskoffPageBuilder(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
  BookAttendanceAskoffAskoffAskoffPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookAttendanceAskoffAskoffAskoffPage(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
  BookAttendanceAskoffAskoffAskoffPage(params, modifier, onBack, onNavigate)
}

@Composable
fun BookAttendanceAskoffAskoffAskoffPage(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  // Lambdas created in earlier compositions, such as exitAskoffPage and the Records callback, read
  // these, so they always call the newest callbacks the caller passed.
  val latestOnBack by rememberUpdatedState(onBack)
  val latestOnNavigate by rememberUpdatedState(onNavigate)

  // coerceIn clamps the stored value into 0..1, so for example a stored 5 would start the page on
  // the records tab.
  val initialTab = remember(params) { lastAskoffTabIndex.coerceIn(TAB_APPLY, TAB_RECORDS) }
  val pagerState = rememberPagerState(initialPage = initialTab) { askoffTabs.size }
  // rememberSaveable keeps the selection across configuration changes, and initialTab is used only
  // when the state is first created.
  var activeTabIndex by rememberSaveable { mutableIntStateOf(initialTab) }
  // Set just before navigating away from records, so the onDispose below leaves lastAskoffTabIndex
  // at TAB_RECORDS.
  val preserveTabOnDispose = remember { mutableStateOf(false) }

  // Used for both back and successful submission: clearing the flag and resetting the stored tab
  // makes the next visit open on the application form.
  fun exitAskoffPage() {
    preserveTabOnDispose.value = false
    lastAskoffTabIndex = TAB_APPLY
    latestOnBack()
  }

  // Runs when the page leaves composition, and resets the stored tab for any exit that the records
  // navigation did not flag.
  DisposableEffect(Unit) {
    onDispose {
      if (!preserveTabOnDispose.value) {
        lastAskoffTabIndex = TAB_APPLY
      }
    }
  }

  LaunchedEffect(Unit) {
    withContext(Dispatchers.IO) {
    }
  }

  // Drives the pager from the selection and records every change. The pager animates only when it
  // is not already on that page, so a change that came from a swipe does not scroll a second time.
  LaunchedEffect(activeTabIndex) {
    lastAskoffTabIndex = activeTabIndex
    if (pagerState.currentPage != activeTabIndex) {
      pagerState.animateScrollToPage(activeTabIndex)
    }
  }

  // The reverse direction: when a swipe changes currentPage, the selection follows. The inequality
  // check avoids writing the same value back, which would retrigger the effect above.
  LaunchedEffect(pagerState.currentPage) {
    if (activeTabIndex != pagerState.currentPage) {
      activeTabIndex = pagerState.currentPage
    }
  }

  Column(
    modifier = modifier
      .fillMaxSize()
      .customKeyboardPan()
      .background(colorResource(R.color.color_FFFFFF))
  ) {
    AskoffTopBar(
      activeTabIndex = activeTabIndex,
      onBack = { exitAskoffPage() },
      onTabClick = { index ->
        if (index >= 0 && index < askoffTabs.size && index != activeTabIndex) {
          activeTabIndex = index
        }
      }
    )

    HorizontalPager(
      state = pagerState,
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
    ) { page ->
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
      ) {
        // The pager count is askoffTabs.size, so only pages 0 and 1 occur here.
        when (page) {
          // The qualified name selects the form composable from the components package and not
          // this file's Askoff.
          TAB_APPLY -> cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff.Askoff(
            modifier = Modifier.fillMaxSize(),
            onSubmitted = { exitAskoffPage() }
          )
          // Flags preservation and stores the records tab before forwarding, so that disposing
          // this page while navigating keeps the user on records for the return.
          TAB_RECORDS -> Records(
            modifier = Modifier.fillMaxSize(),
            onNavigate = { name, routeParams ->
              preserveTabOnDispose.value = true
              lastAskoffTabIndex = TAB_RECORDS
              latestOnNavigate(name, routeParams)
            }
          )
        }
      }
    }
  }
}

/**
 * Tabs sit centred in a 44dp row padded 60dp on each side. This keeps them clear of the 40dp back
 * button, which is aligned to the start of the same Box.
 */
@Composable
private fun AskoffTopBar(
  activeTabIndex: Int,
  onBack: () -> Unit,
  onTabClick: (Int) -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(colorResource(R.color.color_FFFFFF))
      .statusBarsPadding()
  ) {
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(44.dp),
      contentAlignment = Alignment.Center
    ) {
      Row(
        modifier = Modifier
          .fillMaxSize()
          .padding(horizontal = 60.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
      ) {
        askoffTabs.forEach { tab ->
          AskoffTab(
            title = tab.title,
            active = activeTabIndex == tab.index,
            onClick = { onTabClick(tab.index) }
          )
        }
      }

      // Drawn over the tab row inside the same Box. From the page, onBack is exitAskoffPage, so
      // back also resets the stored tab.
      Row(
        modifier = Modifier
          .align(Alignment.CenterStart)
          .width(40.dp)
          .height(44.dp)
          .pressEffectClickable(position = PressPosition.Left, onClick = onBack),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Icon(
          symbol = "\uEAB4",
          iconSize = 18f,
          iconColor = colorResource(R.color.color_333333),
          fontWeight = FontWeight.Bold
        )
      }
    }
  }
}

/**
 * Each tab is a 90x44dp clickable cell with a 30dp label at the bottom and a 50x4dp underline
 * below it. The active tab uses red and bold, and an inactive underline is white like the bar, so
 * the tab keeps the same size in both states.
 */
@Composable
private fun AskoffTab(
  title: String,
  active: Boolean,
  onClick: () -> Unit
) {
  Column(
    modifier = Modifier
      .width(90.dp)
      .height(44.dp)
      .clip(RoundedCornerShape(2.dp))
      .clickable(onClick = onClick),
    verticalArrangement = Arrangement.Bottom,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text(
      text = title,
      modifier = Modifier
        .fillMaxWidth()
        .height(30.dp),
      color = colorResource(if (active) R.color.color_C40000 else R.color.color_000000),
      fontSize = displayService.getFontSize(17f).sp,
      fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
      textAlign = TextAlign.Center
    )
    Box(
      modifier = Modifier
        .padding(bottom = 4.dp)
        .width(50.dp)
        .height(4.dp)
        .clip(RoundedCornerShape(2.dp))
        .background(if (active) colorResource(R.color.color_C40000) else colorResource(R.color.color_FFFFFF))
    )
  }
}
