/*
 * Lays out a two-pane filter panel: a fixed-width left list of section tabs and a right list of
 * entries drawn by entry type. Tapping a tab looks up the first entry of that section, marks the
 * tab selected, records the target index and animates the shared listState there in a coroutine
 * kept in touchJobs[0], with tapScrolling true while it runs. Each right-side entry writes its
 * selection changes back into the matching MutableState list, so the caller owns all option state.
 * Trailing spacers on both lists let the last items scroll up.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.utils.Logger

// Pieces of another version moved here unchanged from DailyFilter.kt: a second copy of dailyApprovalValues and
// the panels built on entry types and components no file holds (Books/PayAccounts entry types, DailyFilterHeader...).
private val dailyApprovalValues = listOf("1", "2", "3")

/**
 * Callers must pass a touchJobs array with at least one slot, and the listState used by the
 * right-hand list. The BoxWithConstraintsScope receiver supplies the maxHeight used for the right
 * list's bottom spacer.
 */
@Composable
internal fun BoxWithConstraintsScope.DailyFilterPanels(
  sections: List<DailyFilterSection>,
  touchJobs: Array<Job?>,
  entries: List<DailyFilterEntry>,
  scope: CoroutineScope,
  listState: LazyListState,
  selectedSectionIndex: MutableState<Int>,
  tapScrolling: MutableState<Boolean>,
  scrollTargetIndex: MutableState<Int>,
  payAccountOptions: MutableState<List<DailyFilterOption>>,
  itemOptions: MutableState<List<DailyFilterOption>>,
  extraItemOptions: MutableState<List<DailyFilterOption>>,
  bookOptions: MutableState<List<DailyFilterBookOption>>,
  apprOptions: MutableState<List<DailyFilterOption>>,
) {
  // Leaves room so the last section can still scroll to the top of the list.
  val bottomSpacerHeight = (maxHeight - 45.dp).coerceAtLeast(50.dp)
  Row(
    modifier = Modifier.fillMaxSize(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // The tab column is 82dp wide, and each tab row is 45dp high, which is the same 45dp
    // subtracted from maxHeight for the bottom spacer.
    LazyColumn(
      modifier = Modifier
        .width(82.dp)
        .fillMaxHeight()
        .background(colorResource(R.color.color_F0F0F0)),
    ) {
      // Keys are section key names, so those names must be unique across sections, because
      // LazyColumn rejects duplicate keys.
      itemsIndexed(sections, key = { _, section -> section.key.name }) { index, section ->
        val selected = selectedSectionIndex.value == index
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (selected) colorResource(R.color.color_FFFFFF) else Color.Transparent)
            .clickable {
              // The match is by section key, not by position, so sections and entries may be
              // ordered differently. A section with no entries gives -1, and the tap then does
              // nothing, leaving the current selection unchanged.
              val target = entries.indexOfFirst { it.section.key == sections[index].key }
              if (target < 0) return@clickable
              // The highlight is set before the scroll starts, so it changes at once instead of
              // waiting for the animation.
              selectedSectionIndex.value = index
              scrollTargetIndex.value = target
              // Cancelling the previous job keeps rapid taps from running two animations on the
              // same listState, so the latest tap wins.
              touchJobs[0]?.cancel()
              touchJobs[0] = scope.launch {
                tapScrolling.value = true
                // The finally block resets tapScrolling even when the animation is cancelled by a
                // newer tap or by the scope ending.
                try {
                  listState.animateScrollToItem(target)
                } finally {
                  tapScrolling.value = false
                }
              }
            },
          contentAlignment = Alignment.Center,
        ) {
          Text(
            text = section.key.label,
            color = if (selected) {
              colorResource(R.color.colorAccent)
            } else {
              colorResource(R.color.color_808080)
            },
          )
        }
      }
      item(key = "left-bottom-space") {
        Spacer(Modifier.height(50.dp))
      }
    }
    // weight(1f) gives this list all the width left after the 82dp tabs. It shares listState with
    // the tab taps, so they scroll this list.
    LazyColumn(
      modifier = Modifier
        .weight(1f)
        .fillMaxHeight()
        .background(colorResource(R.color.color_FFFFFF)),
      state = listState,
    ) {
      // The position is appended so keys stay unique even when section, type and optionIndex
      // repeat. For example, a Header at position 3 with optionIndex 0 in section A gets the key
      // "A_Header_0_3".
      itemsIndexed(
        entries,
        key = { index, entry -> entry.section.key.name + "_" + entry.type.name + "_" + entry.optionIndex + "_" + index },
      ) { _, entry ->
        when (entry.type) {
          DailyFilterEntryType.Header -> DailyFilterHeader(
            title = entry.section.key.label,
            modifier = Modifier.fillMaxWidth(),
          )
          // Each onChange assigns the list returned by changeSelect back to its own state.
          // Replacing the value is what makes readers of that state recompose.
          DailyFilterEntryType.Books -> DailyFilterBooks(
            options = bookOptions.value,
            modifier = Modifier
              .fillMaxWidth()
              .padding(8.dp),
            onChange = { position ->
              bookOptions.value = bookOptions.value.changeSelect(position)
            },
          )
          DailyFilterEntryType.PayAccounts -> DailyFilterUserList(
            options = payAccountOptions.value,
            numColumn = 1,
            ty = 1,
            modifier = Modifier
              .fillMaxWidth()
              .padding(8.dp),
            onChange = { position ->
              payAccountOptions.value = payAccountOptions.value.changeSelect(position)
            },
            inSection = true,
          )
          // Appr entries read and write apprOptions, while ItemOption and OtherItem use
          // itemOptions and extraItemOptions respectively.
          DailyFilterEntryType.Appr -> DailyFilterOptions(
            options = apprOptions.value,
            dailyFilterMap = true,
            modifier = Modifier
              .fillMaxWidth()
              .padding(8.dp),
            ty = 1,
            onChange = { position ->
              apprOptions.value = apprOptions.value.changeSelect(position)
            },
            inSection = true,
          )
          DailyFilterEntryType.ItemOption -> DailyFilterOptions(
            options = itemOptions.value,
            countMode = 1,
            modifier = Modifier
              .fillMaxWidth()
              .padding(8.dp),
            onChange = { position ->
              itemOptions.value = itemOptions.value.changeSelect(position)
            },
          )
          DailyFilterEntryType.OtherItem -> DailyFilterUserList(
            options = extraItemOptions.value,
            modifier = Modifier
              .fillMaxWidth()
              .padding(8.dp),
            onChange = { position ->
              extraItemOptions.value = extraItemOptions.value.changeSelect(position)
            },
            border = false,
            ty = 1,
            selectedColor = R.color.color_E6121B,
          )
        }
      }
      // The height is maxHeight minus one 45dp row, but never below 50dp. For example, a maxHeight
      // of 600dp gives 555dp, while 80dp gives 35dp, which is raised to 50dp.
      item(key = "right-bottom-space") {
        Spacer(Modifier.height(bottomSpacerHeight))
      }
    }
  }
}

