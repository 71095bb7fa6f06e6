/*
 * Renders the home tab for the current bookset: a PC online status row, a grid of navigation
 * buttons chosen by permission, a card of nine statistics and, when the bookset has its own
 * password that is not yet verified, a password overlay on top. All page state lives in remembered
 * Compose states created in BooksetPage and handed to top-level helpers, which read and write it
 * through small extension functions. Loading runs through initPage, which fetches voucher dates
 * and picks the period, and then loadData, which fetches the statistics for that period. An epoch
 * counter plus the expected bookset id let both steps drop results that arrive after a newer load
 * or a bookset switch. A bookset-change listener, the first composition and opening the drawer
 * each restart this chain.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BooksetStatData
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.book.services.booksetService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniModalContentAlign

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One storage key serves every bookset, so a stored verified password is not tied to a bookset id;
 * the change listener therefore wipes it whenever the bookset switches.
 */
private const val BOOKSET_VERIFIED_PWD_KEY = "booksetVerifiedPwd"

/**
 * Owns all remembered state and wires it to the helpers below; onNavigate is handed to
 * onButtonClick and, through ifInit, to ensureBooksetInit.
 */
@Composable
fun BooksetPage(
  showDrawer: Boolean = false,
  pcOnlineStatusState: PCOnLineStatusState = rememberPCOnLineStatusState(),
  modifier: Modifier = Modifier,
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  // Tied to this composition, so coroutines launched by initPage, loadData and verifyPassword are
  // cancelled when the page leaves, and loadData rethrows that cancellation.
  val scope = rememberCoroutineScope()

  // 按账套 id 缓存统计数据。
  val statCache = remember { mutableStateMapOf<Long, BooksetStatData>() }
  // Statistics currently shown; this holds a default BooksetStatData until the first successful
  // load or a cache hit.
  val statDataState = remember { mutableStateOf(BooksetStatData()) }
  // Period used both for loading and for the card title; it stays empty until initPage gets at
  // least one voucher date, and until then formatFinanceTitle shows the bare title.
  val pageDateState = remember { mutableStateOf("") }
  // Text typed in the overlay, capped at 20 characters by the overlay's onValueChange.
  val tempPasswordState = remember { mutableStateOf("") }
  // 已验证的账套密码从本地存储读取。
  val verifiedPasswordState = remember {
    // Seeded from storage, so a password verified earlier keeps the overlay hidden after the page
    // is recreated.
    mutableStateOf(StorageUtil.getInstance().getSync(BOOKSET_VERIFIED_PWD_KEY, "").toString())
  }
  // 按钮列表由管理员身份或更新权限决定。
  val buttonListState = remember {
    // Same rule as refreshButtons, computed once here; later refreshes come from initPage and the
    // change listener.
    mutableStateOf(buildBooksetButtons(booksetManagerService.bookset.uid == userService.runtimeUserId, booksetManagerService.bookset.uptAuth))
  }
  // 每轮初始化递增的代际编号，用于丢弃过期的异步结果。
  val initEpochState = remember { mutableIntStateOf(0) }

  // Keyed on Unit, so the listener is registered once per composition and removed through the
  // returned cancel function on dispose.
  DisposableEffect(Unit) {
    val cancelListener = booksetManagerService.onBooksetChange { newBsId ->
      // 切换账套时先显示该账套的缓存数据或清空显示，再重新初始化。
      val cachedRow = statCache[newBsId]
      // Showing cached figures at once avoids a blank card while the new load runs; with no cache
      // entry the card falls back to default values.
      if (cachedRow != null) {
        statDataState.writeData(cachedRow)
      } else {
        statDataState.resetData()
      }
      tempPasswordState.writeTempPwd("")
      // The verified password belonged to the previous bookset, so it is cleared in both state and
      // storage; needPassword then asks again if the new bookset has a pwd.
      verifiedPasswordState.clearVerifiedPwdCache()
      buttonListState.refreshButtons()
      // Starts a new epoch, which makes any load still running for the old bookset stale; no
      // loading indicator is shown because cached or reset figures are already on screen.
      initPage(scope, initEpochState, verifiedPasswordState, buttonListState, pageDateState, statCache, statDataState, showLoading = false)
    }
    onDispose { cancelListener() }
  }

  // Runs once on first composition and is the only full init that shows the loading indicator.
  LaunchedEffect(Unit) {
    initPage(scope, initEpochState, verifiedPasswordState, buttonListState, pageDateState, statCache, statDataState, showLoading = true)
  }

  // Reruns on each change of showDrawer, but only the switch to true reloads; if showDrawer is
  // already true at first composition, both effects call initPage and whichever runs second makes
  // the other one's result stale.
  LaunchedEffect(showDrawer) {
    if (!showDrawer) {
      return@LaunchedEffect
    }
    initPage(scope, initEpochState, verifiedPasswordState, buttonListState, pageDateState, statCache, statDataState, showLoading = false)
  }

  Box(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_FFF6F6)),
    contentAlignment = Alignment.TopStart
  ) {
    // All page content scrolls as one column beneath the overlay.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .background(colorResource(R.color.color_FFF6F6)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 10.dp)
          .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        PCOnLineStatus(state = pcOnlineStatusState)
      }

      BooksetButtonGrid(
        buttons = buttonListState.readButtons(),
        onButtonClick = { onButtonClick(onNavigate, verifiedPasswordState, scope, it) }
      )

      // 标题显示日期，点击标题显示说明，点击数字显示单项口径。
      BooksetStatCard(
        stat = statDataState.readData(),
        dateText = pageDateState.readDate(),
        onTitleClick = { verifiedPasswordState.showStatTip() },
        onItemClick = { title, tip ->
          verifiedPasswordState.showItemTip(initEpochState, pageDateState, scope, statCache, statDataState, title, tip)
        }
      )
    }

    // Drawn after the Column inside the same Box, so the overlay sits on top and covers the whole
    // page.
    if (verifiedPasswordState.needPassword()) {
      // 账套设有独立密码且尚未验证时显示密码遮罩，验证成功前不加载统计数据。
      BooksetPasswordOverlay(
        value = tempPasswordState.readTempPwd(),
        onValueChange = { tempPasswordState.writeTempPwd(it.take(20)) },
        onConfirm = { verifyPassword(scope, tempPasswordState, verifiedPasswordState, initEpochState, pageDateState, statCache, statDataState) }
      )
    }
  }
}

private fun MutableState<BooksetStatData>.writeData(value: BooksetStatData) {
  this.value = value
}

private fun MutableState<BooksetStatData>.readData(): BooksetStatData = value

private fun MutableState<BooksetStatData>.resetData() {
  writeData(BooksetStatData())
}

/**
 * These accessors are plain reads and writes, and several share the receiver type
 * MutableState<String>; the name alone marks which state a call is for, so each must be called on
 * the matching state.
 */
private fun MutableState<String>.writeDate(value: String) {
  this.value = value
}

private fun MutableState<String>.readDate(): String = value

private fun MutableState<String>.writeTempPwd(value: String) {
  this.value = value
}

private fun MutableState<String>.readTempPwd(): String = value

private fun MutableState<String>.writeVerifiedPwd(value: String) {
  this.value = value
}

private fun MutableState<String>.readVerifiedPwd(): String = value

/**
 * Clears both copies; otherwise syncVerifiedPwdCache would restore the old value from storage on
 * the next initPage.
 */
private fun MutableState<String>.clearVerifiedPwdCache() {
  writeVerifiedPwd("")
  StorageUtil.getInstance().put(BOOKSET_VERIFIED_PWD_KEY, "")
}

/**
 * Pulls the stored value into state, so the overlay decision made during initPage follows storage.
 */
private fun MutableState<String>.syncVerifiedPwdCache() {
  writeVerifiedPwd(StorageUtil.getInstance().getSync(BOOKSET_VERIFIED_PWD_KEY, "").toString())
}

/**
 * Called only after a successful match in verifyPassword, which keeps state and storage equal.
 */
private fun MutableState<String>.cacheVerifiedPwd(value: String) {
  writeVerifiedPwd(value)
  StorageUtil.getInstance().put(BOOKSET_VERIFIED_PWD_KEY, value)
}

private fun MutableState<List<BooksetButtonItem>>.writeButtons(value: List<BooksetButtonItem>) {
  this.value = value
}

private fun MutableState<List<BooksetButtonItem>>.readButtons(): List<BooksetButtonItem> = value

/**
 * Rebuilt from the bookset that booksetManagerService holds now, so it must run after a switch for
 * the grid to match the new permissions.
 */
private fun MutableState<List<BooksetButtonItem>>.refreshButtons() {
  writeButtons(buildBooksetButtons(isCurrentAdmin(), booksetManagerService.bookset.uptAuth))
}

private fun isCurrentAdmin(): Boolean {
  // 账套 uid 与当前用户 id 相同即为账套管理员。
  return booksetManagerService.bookset.uid == userService.runtimeUserId
}

/**
 * Must be called on the verified-password state, since it compares against readVerifiedPwd. A
 * blank pwd never asks for a password; otherwise only an exact match hides the overlay. For
 * example, pwd "x" with a verified value of "y" returns true, and a verified value of "x" returns
 * false.
 */
private fun MutableState<String>.needPassword(): Boolean {
  val bookset = booksetManagerService.bookset
  return bookset.pwd.isNotBlank() && bookset.pwd != readVerifiedPwd()
}

private fun MutableIntState.writeEpoch(value: Int) {
  intValue = value
}

private fun MutableIntState.readEpoch(): Int = intValue

/**
 * Both checks are needed: the epoch catches a newer load on the same bookset, and the id catches a
 * bookset switch. Example: a load starts at epoch 3 on bookset 7, then a switch runs initPage and
 * sets epoch 4; when the first request returns, 3 != 4, so its result is dropped.
 */
private fun isStale(epochState: MutableIntState, epoch: Int, expectedBsId: Long): Boolean {
  // 代际或当前账套已变化时，旧请求的结果作废。
  return epoch != epochState.readEpoch() || expectedBsId != booksetManagerService.currentBsId
}

/**
 * Bumps the epoch and captures the bookset id synchronously, before launching, so every later
 * stale check compares against this call's values. The password sync and button refresh run first,
 * so the needPassword check in loadData sees the current stored password.
 */
private fun initPage(
  scope: CoroutineScope,
  epochState: MutableIntState,
  verifiedPasswordState: MutableState<String>,
  buttonListState: MutableState<List<BooksetButtonItem>>,
  dateState: MutableState<String>,
  statCache: SnapshotStateMap<Long, BooksetStatData>,
  statDataState: MutableState<BooksetStatData>,
  showLoading: Boolean
) {
  val epoch = epochState.readEpoch() + 1
  epochState.writeEpoch(epoch)
  val expectedBsId = booksetManagerService.currentBsId
  verifiedPasswordState.syncVerifiedPwdCache()
  buttonListState.refreshButtons()
  scope.launch {
    // Dates are fetched off the main thread; the stale check after the call covers a switch or a
    // newer init that happened during it.
    val dates = withContext(Dispatchers.IO) { booksetService.getVoucherDates(booksetManagerService.bookset.bsId) }
    if (isStale(epochState, epoch, expectedBsId)) {
      return@launch
    }
    // 默认取最后一个可用日期，没有时沿用当前日期。
    val latestDate = dates.lastOrNull() ?: dateState.readDate()
    dateState.writeDate(latestDate)
    // Passes the same epoch and id on, so loadData is discarded by the same rule.
    loadData(scope, epochState, verifiedPasswordState, statCache, statDataState, showLoading, epoch, expectedBsId, latestDate)
  }
}

/**
 * Launches one statistics request for date. It returns without requesting when the call is stale,
 * the bookset id is not positive or a password is still needed; verifyPassword calls it again
 * after a match to fill in the figures skipped here.
 */
private fun loadData(
  scope: CoroutineScope,
  epochState: MutableIntState,
  verifiedPasswordState: MutableState<String>,
  statCache: SnapshotStateMap<Long, BooksetStatData>,
  statDataState: MutableState<BooksetStatData>,
  showLoading: Boolean,
  epoch: Int,
  expectedBsId: Long,
  date: String
) {
  if (isStale(epochState, epoch, expectedBsId) || booksetManagerService.bookset.bsId <= 0 || verifiedPasswordState.needPassword()) {
    return
  }
  scope.launch {
    try {
      // Shown only for the first-composition init and after password verification; the finally
      // block hides it on every exit, including the stale return and cancellation.
      if (showLoading) {
        Uni.showLoading(timeout = 5000L)
      }
      // Runs on the IO dispatcher; the result is checked for staleness before it touches any
      // state.
      val response = withContext(Dispatchers.IO) { fetchBooksetStat(date) }
      if (isStale(epochState, epoch, expectedBsId)) {
        return@launch
      }
      // Only a 200 code updates the card and the cache; any other code keeps the current figures
      // and shows the server message, or a fixed text when that message is blank.
      if (response.code == 200) {
        statDataState.writeData(response.data)
        // Past the stale check, currentBsId equals expectedBsId, so the figures are cached under
        // the bookset they were fetched for.
        statCache[booksetManagerService.currentBsId] = response.data
      } else {
        Uni.showFailToast(response.msg.ifBlank { "统计数据加载失败" })
      }
    } catch (e: Exception) {
      // Rethrowing lets coroutine cancellation finish when the scope is cancelled instead of
      // treating it as a load failure.
      if (e is CancellationException) {
        throw e
      }
      // 加载失败时保留当前显示，并提示用户。
      if (!isStale(epochState, epoch, expectedBsId)) {
        Uni.showFailToast("统计数据加载失败")
      }
    } finally {
      if (showLoading) {
        Uni.hideLoading()
      }
    }
  }
}

/**
 * Lays the buttons out in rows of five equal-width cells, in list order.
 */
@Composable
private fun BooksetButtonGrid(
  buttons: List<BooksetButtonItem>,
  onButtonClick: (BooksetButtonItem) -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 15.dp, top = 15.dp, end = 15.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // 每行 5 个按钮，不足的位置用 Spacer 补齐。
    buttons.chunked(5).forEach { rowButtons ->
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        rowButtons.forEach { button ->
          BooksetButtonCell(
            item = button,
            modifier = Modifier
              .weight(1f)
              .padding(bottom = 5.dp),
            onClick = { onButtonClick(button) }
          )
        }
        // Pads short rows so every cell keeps one fifth of the width. Full rights give 13 buttons,
        // in rows of 5, 5 and 3, with 2 spacers; otherwise there are 4 buttons and 1 spacer.
        repeat(5 - rowButtons.size) {
          Spacer(modifier = Modifier.weight(1f))
        }
      }
    }
  }
}

@Composable
private fun BooksetButtonCell(
  item: BooksetButtonItem,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  Column(
    modifier = modifier
      .height(90.dp)
      .pressEffectClickable(
        tightSides = setOf(PressSide.Left, PressSide.Right),
        onClick = onClick
      ),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Image(
      painter = painterResource(item.iconRes),
      contentDescription = null,
      modifier = Modifier.size(45.dp),
      contentScale = ContentScale.Fit
    )
    Text(
      text = item.name,
      modifier = Modifier.padding(top = 7.5.dp),
      color = colorResource(R.color.color_000000),
      fontSize = displayService.getFontSize(11f).sp,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }
}

/**
 * Shows the title row plus the 3 x 3 grid from buildStatRows; clicks are only forwarded, and the
 * password check happens in the handlers that BooksetPage passes in.
 */
@Composable
private fun BooksetStatCard(
  stat: BooksetStatData,
  dateText: String,
  onTitleClick: () -> Unit,
  onItemClick: (String, String) -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 15.dp, top = 25.dp, end = 15.dp, bottom = 25.dp)
      .clip(RoundedCornerShape(7.5.dp))
      .background(colorResource(R.color.color_FFFFFF)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(41.dp)
        // 标题行整体可点击，弹出统计说明。
        .pressEffectClickable(
          tightSides = setOf(PressSide.Left, PressSide.Right),
          onClick = onTitleClick
        )
        .padding(start = 7.5.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = formatFinanceTitle(dateText),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(14f).sp
      )
      Image(
        painter = painterResource(R.drawable.tip_btn),
        contentDescription = null,
        modifier = Modifier
          .padding(start = 5.dp)
          .size(16.dp)
      )
    }

    buildStatRows(stat).forEach { rowItems ->
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .height(60.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // onItemClick receives the item's title and tip, which showItemTip uses as the modal title
        // and content.
        rowItems.forEach { item ->
          BooksetStatCell(
            item = item,
            modifier = Modifier.weight(1f),
            onClick = { onItemClick(item.title, item.tip) }
          )
        }
      }
    }
    Spacer(modifier = Modifier.height(25.dp))
  }
}

@Composable
private fun BooksetStatCell(
  item: BooksetStatItem,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  Column(
    modifier = modifier
      .height(60.dp)
      .pressEffectClickable(
        tightSides = setOf(PressSide.Left, PressSide.Right),
        onClick = onClick
      ),
    verticalArrangement = Arrangement.Bottom,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text(
      text = item.value,
      color = colorResource(R.color.color_000000),
      fontSize = displayService.getFontSize(14f).sp,
      lineHeight = displayService.getFontSize(16f).sp,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
    Text(
      text = item.title,
      modifier = Modifier.padding(top = 5.dp),
      color = colorResource(R.color.color_8B8B8B),
      fontSize = displayService.getFontSize(11f).sp,
      textAlign = TextAlign.Center,
      lineHeight = displayService.getFontSize(14f).sp,
      maxLines = 1,
      overflow = TextOverflow.Clip
    )
  }
}

@Composable
private fun BooksetPasswordOverlay(
  value: String,
  onValueChange: (String) -> Unit,
  onConfirm: () -> Unit
) {
  // The empty click handler consumes taps on the backdrop, so the buttons and card underneath
  // cannot be used until verification succeeds.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color(0x66000000))
      .clickable(enabled = true, onClick = { }),
    contentAlignment = Alignment.Center
  ) {
    Column(
      modifier = Modifier
        .padding(horizontal = 36.dp)
        .offset(y = (-70).dp)
        .clip(RoundedCornerShape(10.dp))
        .background(colorResource(R.color.color_FFFFFF))
        .padding(15.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Text(
        text = "登录账套独立密码",
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
      )
      BooksetPasswordInput(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 12.dp)
      )
      // 验证按钮。
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 12.dp)
          .height(40.dp)
          .clip(RoundedCornerShape(6.dp))
          .background(Color(0xFFC40000))
          .clickable(onClick = onConfirm),
        contentAlignment = Alignment.Center
      ) {
        Text(
          text = "验证密码",
          color = Color.White,
          fontSize = displayService.getFontSize(14f).sp,
          fontWeight = FontWeight.Bold
        )
      }
    }
  }
}

@Composable
private fun BooksetPasswordInput(
  value: String,
  onValueChange: (String) -> Unit,
  modifier: Modifier = Modifier
) {
  val textStyle = TextStyle(
    color = colorResource(R.color.color_000000),
    fontSize = displayService.getFontSize(14f).sp
  )
  // Input is masked by PasswordVisualTransformation; the length cap lives in the caller's
  // onValueChange.
  BasicTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier
      .height(42.dp)
      .clip(RoundedCornerShape(6.dp))
      .background(colorResource(R.color.color_F0F0F0))
      .padding(horizontal = 12.dp),
    textStyle = textStyle,
    singleLine = true,
    visualTransformation = PasswordVisualTransformation(),
    decorationBox = { innerField ->
      Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.CenterStart
      ) {
        // The hint is drawn only while the value is empty, and innerField is drawn after it so the
        // cursor sits above the hint.
        if (value.isEmpty()) {
          Text(
            text = "请输入账套独立密码",
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(14f).sp
          )
        }
        innerField()
      }
    }
  )
}

/**
 * Every button first passes the password check and then the bookset init check; only the "setting"
 * path is rewritten, and every other path is used as the route with no arguments.
 */
private fun onButtonClick(
  onNavigate: (String, Map<String, Any?>) -> Unit,
  verifiedPasswordState: MutableState<String>,
  scope: CoroutineScope,
  item: BooksetButtonItem
) {
  if (!verifiedPasswordState.canAccessHomeAction() || !ifInit(scope, onNavigate)) {
    return
  }
  if (item.path == "setting") {
    // 账套设置按钮跳转到管理页，并带上 index = 0。
    onNavigate("pages/manager/manager", mapOf("index" to 0))
    return
  }
  onNavigate(item.path, emptyMap())
}

/**
 * Returns true only when the bookset has a non-zero id and a non-blank date. Otherwise it returns
 * false at once and leaves the modal open; ensureBooksetInit runs later, and only if the user
 * confirms.
 */
private fun ifInit(
  scope: CoroutineScope,
  onNavigate: (String, Map<String, Any?>) -> Unit
): Boolean {
  val bookset = booksetManagerService.bookset
  if (bookset.bsId != 0L && bookset.date.isNotBlank()) {
    return true
  }
  Uni.showModal(
    title = "提示",
    content = "当前账套暂未初始化设置，请先设置好之后再使用",
    showCancel = true,
    cancelText = "取消",
    confirmText = "去设置"
  ) { result ->
    if (result.confirm == true) {
      scope.launch {
        ensureBooksetInit(onNavigate)
      }
    }
  }
  return false
}

/**
 * Gate shared by onButtonClick, showStatTip and showItemTip; call it on the verified-password
 * state.
 */
private fun MutableState<String>.canAccessHomeAction(): Boolean {
  return !needPassword()
}

/**
 * Compares the typed text with the bookset pwd exactly; on failure nothing is cached and the typed
 * text stays in the field.
 */
private fun verifyPassword(
  scope: CoroutineScope,
  tempPasswordState: MutableState<String>,
  verifiedPasswordState: MutableState<String>,
  epochState: MutableIntState,
  pageDateState: MutableState<String>,
  statCache: SnapshotStateMap<Long, BooksetStatData>,
  statDataState: MutableState<BooksetStatData>
) {
  // 输入值与账套的 pwd 字段比对，通过后写入本地缓存。
  if (booksetManagerService.bookset.pwd != tempPasswordState.readTempPwd()) {
    Uni.showFailToast("验证失败")
    return
  }
  // Caching first makes needPassword false, so the overlay disappears on the next recomposition
  // and the loadData guard below passes.
  verifiedPasswordState.cacheVerifiedPwd(tempPasswordState.readTempPwd())
  tempPasswordState.writeTempPwd("")
  Uni.showSuccessToast("密码验证成功")
  Uni.hideKeyboard()
  scope.launch {
    // The epoch and bookset id are read after the 700 ms wait, so the load belongs to whatever is
    // current then; if a switch happens during the wait, the verified password is cleared, and
    // loadData returns without loading when the new bookset has a pwd.
    delay(700)
    // 不重置当前显示，只补拉当前日期的统计数据。
    loadData(scope, epochState, verifiedPasswordState, statCache, statDataState, showLoading = true, epoch = epochState.readEpoch(), expectedBsId = booksetManagerService.currentBsId, date = pageDateState.readDate())
  }
}

/**
 * Blocked while a password is needed. Its text repeats the tips in buildStatRows, so a change to
 * one needs the same change in the other.
 */
private fun MutableState<String>.showStatTip() {
  if (!canAccessHomeAction()) {
    return
  }
  Uni.showModal(
    title = "统计说明",
    content = "利润总额：利润表中\"利润总额\"统计金额\n现金：\"库存现金\"科目余额\n银行存款：\"银行存款\"科目余额\n存货：资产负债表中\"存货\"统计金额\n应收账款：资产负债表中\"应收账款\"统计金额\n应付账款：资产负债表中\"应付账款\"统计金额\n主营业务收入：\"主营业务收入\"科目余额\n销售费用：利润表中\"销售费用\"统计金额\n管理费用：利润表中\"管理费用\"统计金额",
    showCancel = false,
    confirmText = "确定",
    contentAlign = UniModalContentAlign.Start
  )
}

private fun MutableState<String>.showItemTip(
  epochState: MutableIntState,
  pageDateState: MutableState<String>,
  scope: CoroutineScope,
  statCache: SnapshotStateMap<Long, BooksetStatData>,
  statDataState: MutableState<BooksetStatData>,
  title: String,
  tip: String
) {
  if (!canAccessHomeAction()) {
    return
  }
  // 弹出该项口径说明，并静默刷新统计数据。
  Uni.showModal(
    title = title,
    content = tip,
    showCancel = false,
    confirmText = "确定"
  )
  // Uses the current epoch instead of starting a new one, so a later init or switch still
  // invalidates this refresh.
  loadData(scope, epochState, this, statCache, statDataState, showLoading = false, epoch = epochState.readEpoch(), expectedBsId = booksetManagerService.currentBsId, date = pageDateState.readDate())
}

/**
 * Users who are the admin or have uptAuth get all 13 buttons; others get the three report buttons
 * and the tax button, 4 in all. The order here is the grid order.
 */
private fun buildBooksetButtons(isAdmin: Boolean, uptAuth: Boolean): List<BooksetButtonItem> {
  val hasFullAuth = isAdmin || uptAuth
  val buttons = mutableListOf<BooksetButtonItem>()
  if (hasFullAuth) {
    buttons += BooksetButtonItem(name = "新增凭证", iconRes = R.drawable.xzpz, path = "pages/bookset/add/add/add")
    buttons += BooksetButtonItem(name = "待记凭证", iconRes = R.drawable.djpz, path = "pages/bookset/stat/vouchers-book/vouchers-book")
    buttons += BooksetButtonItem(name = "查看凭证", iconRes = R.drawable.ckpz, path = "pages/bookset/stat/vouchers/vouchers")
  }
  buttons += BooksetButtonItem(name = "资产负债表", iconRes = R.drawable.zcfzb, path = "pages/bookset/stat/liabilities/liabilities")
  buttons += BooksetButtonItem(name = "利润表", iconRes = R.drawable.lrb, path = "pages/bookset/stat/profit/profit")
  buttons += BooksetButtonItem(name = "现金流量表", iconRes = R.drawable.xjllb, path = "pages/bookset/stat/cashflow/cashflow")
  if (hasFullAuth) {
    buttons += BooksetButtonItem(name = "科目余额表", iconRes = R.drawable.kmyeb, path = "pages/bookset/stat/balance/balance")
    buttons += BooksetButtonItem(name = "科目明细表", iconRes = R.drawable.kmmxb, path = "pages/bookset/stat/subjects/subjects")
    buttons += BooksetButtonItem(name = "科目总账", iconRes = R.drawable.kmzz, path = "pages/bookset/stat/subledger/subledger")
  }
  buttons += BooksetButtonItem(name = "纳税统计", iconRes = R.drawable.nstj, path = "pages/bookset/stat/paytaxes/paytaxes")
  if (hasFullAuth) {
    buttons += BooksetButtonItem(name = "辅助核算", iconRes = R.drawable.fzhs, path = "pages/bookset/assistcheck/assistcheck")
    buttons += BooksetButtonItem(name = "结账", iconRes = R.drawable.jz, path = "pages/bookset/checkout/checkout")
    // "setting" is not a route; onButtonClick maps it to the manager page.
    buttons += BooksetButtonItem(name = "账套设置", iconRes = R.drawable.ztsz, path = "setting")
  }
  return buttons
}

/**
 * Each item's tip is the text that showItemTip shows for that cell.
 */
private fun buildStatRows(stat: BooksetStatData): List<List<BooksetStatItem>> {
  // 按固定顺序生成 3 行 × 3 列的统计项。
  return listOf(
    listOf(
      BooksetStatItem("利润总额", stat.lrze, "利润表中\"利润总额\"统计金额"),
      BooksetStatItem("现金", stat.xj, "\"库存现金\"科目余额"),
      BooksetStatItem("银行存款", stat.yhck, "\"银行存款\"科目余额")
    ),
    listOf(
      BooksetStatItem("存货", stat.ch, "资产负债表中\"存货\"统计金额"),
      BooksetStatItem("应收账款", stat.yszk, "资产负债表中\"应收账款\"统计金额"),
      BooksetStatItem("应付账款", stat.yfzk, "资产负债表中\"应付账款\"统计金额")
    ),
    listOf(
      BooksetStatItem("主营业务收入", stat.zyywsr, "\"主营业务收入\"科目余额"),
      BooksetStatItem("销售费用", stat.xsfy, "利润表中\"销售费用\"统计金额"),
      BooksetStatItem("管理费用", stat.glfy, "利润表中\"管理费用\"统计金额")
    )
  )
}

/**
 * Trims the input, then returns the bare title when it is blank; otherwise every "-" becomes "年"
 * and "期财会指标" is appended, so "A-B" gives "A年B期财会指标".
 */
private fun formatFinanceTitle(date: String): String {
  val raw = date.trim()
  if (raw.isBlank()) {
    return "财会指标"
  }
  return raw.replace("-", "年") + "期财会指标"
}
