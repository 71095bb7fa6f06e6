/*
 * Builds a daily-record filter page in Compose, made of a two-pane section list, option rows,
 * confirm buttons and a data loader. Four public composables give callers different names for the
 * same page, and each forwards its arguments to BookCommonDailyFilterDailyFilterPage. When the
 * user confirms, dailyFilterConfirm reads the current item, approval, book and pay-account
 * selections and packs the selected entries into a parameter map. It fires that map as an event
 * when an event name is set and then always calls the latest confirm callback. loadDailyFilterData
 * runs four suspend loaders one after another for one book id and bundles their results into a
 * DailyFilterLoadedData. Font sizes pass through the display service's scaling, so the sp values
 * written here are base sizes and not final sizes.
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

// Composables -----------------------------------------------------------

@Composable
fun DailyFilter(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    // All four entry points pass params, modifier and onBack through unchanged, so any change to
    // page behaviour belongs in BookCommonDailyFilterDailyFilterPage and not in these wrappers.
    BookCommonDailyFilterDailyFilterPage(params, modifier, onBack)
}

/**
 * This is an alias entry point with the same defaults. Called with no arguments, it passes an
 * empty params map, the bare Modifier and a no-op back handler.
 */
@Composable
fun DailyFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonDailyFilterDailyFilterPage(params, modifier, onBack)
}

/**
 * This is another alias. It adds nothing over DailyFilter, and it keeps the same signature so
 * callers can switch names freely.
 */
@Composable
fun CommonDailyFilterPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonDailyFilterDailyFilterPage(params, modifier, onBack)
}

/**
 * This alias also has the identical signature and defaults and delegates to the same page.
 */
@Composable
fun CommonDailyFilterDailyFilterPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonDailyFilterDailyFilterPage(params, modifier, onBack)
}

/**
 * The value 45 matches the 45dp height that is hard-coded in the left section items and the option
 * rows below.
 */
private const val DAILY_ITEM_HEIGHT = 45

// Approval options map to these codes by their position.
private val dailyApprovalValues: List<String> = listOf("1", "2", "3")

/**
 * Returns a lambda rather than running at once, so every MutableState is read only when the user
 * taps. A cached lambda therefore still sees the latest selections. The lambda hides the keyboard
 * first and then builds a map with exactly four keys: item, appr, payAccounts and links. The item
 * list joins the selected names of the regular options with those of the extra options.
 */
internal fun dailyFilterConfirm(
  itemOptions: MutableState<List<DailyFilterOption>>,
  extraItemOptions: MutableState<List<DailyFilterOption>>,
  apprOptions: MutableState<List<DailyFilterOption>>,
  bookOptions: MutableState<List<DailyFilterBookOption>>,
  payAccountOptions: MutableState<List<DailyFilterOption>>,
  withBookId: MutableState<Boolean>,
  eventName: MutableState<String>,
  confirmState: State<() -> Unit>,
): () -> Unit = {
  Uni.hideKeyboard()
  val selectedItemNames = itemOptions.value.selectedNames() + extraItemOptions.value.selectedNames()
  val selectedApprList = buildList {
    // Approval codes come from each option's position. For example, with options [selected,
    // unselected, selected] the result is ["1", "3"].
    apprOptions.value.forEachIndexed { index, option ->
      val apprValue = if (option.selected) dailyApprovalValues.getOrNull(index) else null
      // A selected option past the third position gets null from getOrNull and is dropped, so the
      // appr list never holds more than three codes.
      if (apprValue != null) {
        add(apprValue)
      }
    }
  }
  val selectedBooks = bookOptions.value.filter { it.selected }
  val param = mutableMapOf<String, Any>(
    "item" to selectedItemNames,
    "appr" to selectedApprList,
    "payAccounts" to payAccountOptions.value.selectedNames(),
  )
  param["links"] = if (withBookId.value) {
    // With withBookId set, each link becomes a map of bookId and name. Otherwise links is a plain
    // list of names, so whoever reads the event must expect either shape.
    selectedBooks.map { book -> mapOf("bookId" to book.bookId, "name" to book.name) }
  } else {
    selectedBooks.map { it.name }
  }
  if (eventName.value.isNotBlank()) {
    // A blank event name skips the event entirely, but the confirm callback on the next step still
    // runs.
    EventUtil.fire(eventName.value, param)
  }
  confirmState.value.invoke()
}

@Composable
internal fun dailyFilterNavConfirmContent(
  confirmState: State<() -> Unit>,
  itemOptions: MutableState<List<DailyFilterOption>>,
  extraItemOptions: MutableState<List<DailyFilterOption>>,
  apprOptions: MutableState<List<DailyFilterOption>>,
  bookOptions: MutableState<List<DailyFilterBookOption>>,
  payAccountOptions: MutableState<List<DailyFilterOption>>,
  withBookId: MutableState<Boolean>,
  eventName: MutableState<String>,
) {
  // The lambda is cached per confirmState object only. Selection changes need no rebuild because
  // the lambda reads state values at tap time. If different state objects arrive with the same
  // confirmState, the lambda keeps using the ones it captured first.
  val onConfirm = remember(confirmState) {
    dailyFilterConfirm(
      itemOptions = itemOptions,
      extraItemOptions = extraItemOptions,
      apprOptions = apprOptions,
      bookOptions = bookOptions,
      payAccountOptions = payAccountOptions,
      withBookId = withBookId,
      eventName = eventName,
      confirmState = confirmState,
    )
  }
  DailyFilterNavConfirm(onConfirm)
}

@Composable
private fun DailyFilterNavConfirm(onClick: () -> Unit) {
    // Gives a fixed 44dp square tap target so the short label is easy to hit in a navigation bar.
    Row(
        modifier = Modifier.width(44f.dp).height(44f.dp).clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "确定",
            color = colorResource(id = R.color.color_C40000),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
internal fun DailyFilterLeftSectionItem(
    section: DailyFilterSection,
    active: Boolean,
    onClick: () -> Unit
) {
    // The active section gets a red background and white bold text, while inactive ones use the
    // grey colour resource. Titles may wrap to two lines before they are cut off with an ellipsis.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45f.dp)
            .background(
                if (active) Color(0xFFC40000)
                else colorResource(id = R.color.color_F0F0F0)
            )
            .clickable { onClick() }
            .padding(horizontal = 8f.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = section.leftTitle,
            color = if (active) Color.White else colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

@Composable
internal fun DailyFilterRightSectionHeader(
    section: DailyFilterSection,
    count: Int,
    onSelectAll: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36f.dp)
            .background(colorResource(id = R.color.color_F0F0F0))
            // the header only reacts to taps when there is something to select
            .clickable(enabled = count > 0) { onSelectAll() }
            .padding(start = 15f.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = section.title,
            color = colorResource(id = R.color.color_C40000),
            fontSize = displayService.getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The select-all label appears under the same count > 0 condition that enables the header
        // tap, so a section with nothing in it shows neither.
        if (count > 0) Text(
            text = "全选",
            modifier = Modifier.width(44f.dp).padding(end = 10f.dp),
            color = colorResource(id = R.color.color_606060),
            fontSize = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * This private overload shares its name with the internal header above but takes different
 * parameters. Tapping the row anywhere calls onToggle. The action pill and the switch area have
 * their own clickable modifiers, which handle taps inside their bounds.
 */
@Composable
private fun DailyFilterRightSectionHeader(
    name: String,
    isExpanded: Boolean,
    switchName: String,
    actionName: String?,
    modifier: Modifier = Modifier,
    onSwitchTap: () -> Unit,
    onAction: () -> Unit,
    onToggle: () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 11.dp)
            .clickable(onClick = { onToggle() }),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the icon and name all the width the action pill and switch leave over. A
        // long name is therefore cut on one line instead of pushing those controls off the row.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(R.drawable.icome_calen),
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = name,
                color = colorResource(R.color.color_999999),
                fontSize = displayService.getFontSize(14.0f).sp,
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
        // The action pill is drawn only for a non-null, non-empty actionName, and the check lets
        // actionName be used as a non-null String inside the block. The modifiers apply the border
        // and then the clip before clickable, which keeps the press ripple inside the rounded
        // pill.
        if (!actionName.isNullOrEmpty()) {
            Text(
                text = actionName,
                color = colorResource(R.color.color_288CFF),
                fontSize = displayService.getFontSize(12.0f).sp,
                fontWeight = FontWeight.Normal,
                modifier = Modifier
                    .border(0.5.dp, colorResource(R.color.color_288CFF), RoundedCornerShape(14.dp))
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(onClick = { onAction() })
                    .padding(horizontal = 9.dp, vertical = 3.dp),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(5.dp))
        }
        // The switch area shows switchName with an up arrow when isExpanded is true and a down
        // arrow when it is false, so the caller owns the expansion state.
        Row(
            modifier = Modifier.clickable(onClick = { onSwitchTap() }),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = switchName,
                color = colorResource(R.color.color_999999),
                fontSize = displayService.getFontSize(12.0f).sp,
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(8.dp))
            Image(
                painter = painterResource(
                    if (isExpanded) R.drawable.icome_orange_up else R.drawable.icome_orange_down
                ),
                contentDescription = null,
                modifier = Modifier.size(7.dp)
            )
        }
    }
}

@Composable
internal fun DailyFilterRightOptionRow(
    option: DailyFilterOption,
    isLastInSection: Boolean,
    leftPadding: Dp,
    onClick: () -> Unit
) {
    // Draws one selectable option as a 45dp row with an optional divider below it. Selection is
    // shown three ways at once: red text, bold weight and the check icon.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // The caller supplies leftPadding so it can indent rows differently, while the right edge
        // stays fixed at 20dp so the toggle icons line up.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .clickable(onClick = { onClick() })
                .padding(start = leftPadding, end = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = option.name,
                    color = if (option.selected) {
                        colorResource(R.color.color_C40000)
                    } else {
                        colorResource(R.color.color_333333)
                    },
                    fontSize = displayService.getFontSize(14.0f).sp,
                    fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            // The icon choice follows option.selected alone. The row never changes selection
            // itself and only reports taps through onClick.
            Image(
                painter = painterResource(
                    if (option.selected) R.drawable.toggle_check else R.drawable.toggle_bg
                ),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
        // Separator under every row except the last one of its section
        if (!isLastInSection) {
            // The divider starts 20dp in, so it does not run under the left edge of the next row.
            HorizontalDivider(
                modifier = Modifier.padding(start = 20.dp),
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC)
            )
        }
    }
}

@Composable
/**
 * daily筛选底部ButtonBlock的Book模块主体内容
 * @param onClick () -> Unit 点击回调方法
 */
internal fun DailyFilterBottomButton(
    onClick: () -> Unit
) {
    // Reads the system navigation bar inset so the button stays above gesture or button
    // navigation.
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Both the height and the bottom padding depend on the inset. With a 24dp inset the bar is
    // 78dp tall with 24dp of bottom padding. With no inset it is 74dp tall with 10dp of bottom
    // padding, which leaves the 42dp button room after the 6dp top padding.
    val buttonHeight = 54.dp + if (navigationBottom > 0.dp) navigationBottom else 20.dp
    val buttonBottom = if (navigationBottom > 0.dp) navigationBottom else 10.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(buttonHeight)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = buttonBottom),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping before background and clickable makes both the red fill and the press
            // ripple follow the 21dp rounded ends. With a 42dp height those ends form full
            // half-circles.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(Color(0xFFC40000))
                    .clickable { onClick() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "确定",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * 加载Book模块数据
 * @param bookId Long 当前账本 id
 * @param selectedItem List<String> 已选项目
 * @param selectedPayAccounts List<String> 已选来源
 * @param selectedLinks DailyFilterLinkSelections 已选关联
 * @param logger Logger 日志记录方法
 * @return DailyFilterLoadedData 筛选弹窗数据
 */
internal suspend fun loadDailyFilterData(
    bookId: Long,
    selectedItem: List<String>,
    selectedPayAccounts: List<String>,
    selectedLinks: DailyFilterLinkSelections,
    logger: Logger
): DailyFilterLoadedData {
    // The four loaders run in sequence, so the total time is the sum of their calls. The cost and
    // sale lists come from the same loader with different category strings, and both are checked
    // against the same selectedItem list.
    return DailyFilterLoadedData(
        payAccounts = loadDailyPayAccounts(bookId, selectedPayAccounts, logger),
        costList = loadDailyItems(bookId, "支出", selectedItem, logger),
        saleList = loadDailyItems(bookId, "收入", selectedItem, logger),
        books = loadDailyLinkBooks(bookId, selectedLinks, logger)
    )
}
