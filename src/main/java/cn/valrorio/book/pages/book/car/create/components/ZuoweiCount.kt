/*
 * Shows a tappable seat-count row for the current bill and edits the value through a custom
 * numeric keyboard. ZuoweiCount keeps a local editing copy of the value and decides whether
 * editing is allowed. It opens the keyboard and sends each accepted value through applyZuowei to
 * the caller's callback and the BillService. ZuoweiCountContent only draws the row and its tip,
 * and reports taps back through onSelection. A keyboard session runs from show to hide, and
 * onModified fires at most once per session, when the keyboard closes after a change.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

/**
 * Every default reads the BillService singleton when the function is composed, so a caller that
 * omits them gets the bill's current values on each recomposition.
 */
@Composable
fun ZuoweiCount(
  billService: BillService = BillService.getInstance(),
  modifier: Modifier = Modifier,
  zuoweishu: String = billService.getBill().zuoweishu,
  billType: String = billService.getBill().billType,
  isWholesale: Boolean = billService.getBill().wholesaleFlag,
  canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
  canModifyInfo: Boolean = billService.canModifyInfo(),
  overviewAuth: Boolean = billService.overviewAuth(),
  onZuoweiChange: (String) -> Unit = { value ->
    billService.getBill().zuoweishu = value
  },
  onModified: () -> Unit = {},
  onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
  // Wrapping the callbacks in State lets the remembered keyboard lambdas call the latest callbacks
  // without being rebuilt when a caller passes a new lambda.
  val currentOnZuoweiChange = rememberUpdatedState(onZuoweiChange)
  val currentOnModified = rememberUpdatedState(onModified)
  val currentOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
  val keyboardController = remember { KeyboardCustomController() }
  // Seeded once from zuoweishu; later outside updates reach it only through the LaunchedEffect
  // below.
  val editingZuoweishu = remember { mutableStateOf(zuoweishu) }
  val keyboardVisible = remember { mutableStateOf(false) }
  // Set by applyZuowei and read when the keyboard hides, so one session with several keystrokes
  // reports a single modification.
  val valueChangedDuringSession = remember { mutableStateOf(false) }
  // Editing needs all three permissions; if any one is missing, a tap shows the denial callback
  // instead of the keyboard.
  val disabled = !canModifyBasicInfo || !canModifyInfo || !overviewAuth
  // For the "新车" bill type the store-sync tip is hidden, whatever storeSyncStatusText holds.
  val shouldSyncToStore = billType != "新车"

  // Take over outside changes only while the user is not editing
  LaunchedEffect(zuoweishu) {
    // While the keyboard is open, an outside change is ignored so it does not overwrite the value
    // being typed; the next change of zuoweishu after closing is applied.
    if (!keyboardVisible.value) {
      editingZuoweishu.value = zuoweishu
    }
  }

  // Rebuilt only when a key changes, mainly disabled or billService, so a permission change
  // switches the row between opening the keyboard and showing the denial tip.
  val openKeyboard = remember(
    disabled,
    billService,
    currentOnPermissionDenied,
    currentOnZuoweiChange,
    currentOnModified,
  ) {
    {
      if (disabled) {
        currentOnPermissionDenied.value()
      } else {
        // maxlength 3 and limitZuoweiInput together cap input at 100; onChange and onConfirm share
        // applyZuowei, so confirming an unchanged value does nothing extra.
        keyboardController.open(
          KeyboardCustomOptions(
            type = KeyboardCustomPanelType.NUMX,
            defaultValue = editingZuoweishu.value,
            maxlength = 3,
            title = "座位数",
            unit = "座",
            showPoint = false,
            showSub = false,
            onInput = ::limitZuoweiInput,
            onChange = { value ->
              applyZuowei(
                service = billService,
                editingZuoweishu = editingZuoweishu,
                onZuoweiChange = currentOnZuoweiChange,
                valueChangedDuringSession = valueChangedDuringSession,
                value = value,
              )
            },
            onConfirm = { value ->
              applyZuowei(
                service = billService,
                editingZuoweishu = editingZuoweishu,
                onZuoweiChange = currentOnZuoweiChange,
                valueChangedDuringSession = valueChangedDuringSession,
                value = value,
              )
            },
            onShowOrHide = { visible ->
              keyboardVisible.value = visible
              // A new session starts on open; a changed session reports once on close
              if (visible) {
                valueChangedDuringSession.value = false
              } else if (valueChangedDuringSession.value) {
                valueChangedDuringSession.value = false
                // Runs only on hide after at least one real change, and the flag is cleared first
                // so a repeated hide event does not report twice.
                currentOnModified.value()
              }
            },
          ),
        )
      }
    }
  }

  // Shows the local editing value, so the row updates while typing even before the bill store
  // reflects it.
  ZuoweiCountContent(
    modifier = modifier,
    zuoweishu = editingZuoweishu.value,
    shouldSyncToStore = shouldSyncToStore,
    isWholesale = isWholesale,
    onSelection = openKeyboard,
  )

  // Hosts the keyboard panel driven by keyboardController; openKeyboard has no visible effect
  // unless this is composed.
  KeyboardCustom(controller = keyboardController)
}

/**
 * Applies one keyboard value. It does nothing when the trimmed value equals the current one, so
 * repeated onChange and onConfirm calls with the same text do not mark the bill modified again.
 */
private fun applyZuowei(
  service: BillService,
  editingZuoweishu: MutableState<String>,
  onZuoweiChange: State<(String) -> Unit>,
  valueChangedDuringSession: MutableState<Boolean>,
  value: String,
) {
  val normalizedValue = value.trim()
  if (normalizedValue != editingZuoweishu.value) {
    editingZuoweishu.value = normalizedValue
    onZuoweiChange.value(normalizedValue)
    // Marks the bill modified right away, while onModified waits for the keyboard to close.
    service.markModified()
    valueChangedDuringSession.value = true
  }
}

@Composable
private fun ZuoweiCountContent(
  modifier: Modifier,
  zuoweishu: String,
  shouldSyncToStore: Boolean,
  isWholesale: Boolean,
  onSelection: () -> Unit,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // With indication null, this pressed state is the only press feedback, shown as the pressed
  // background color below.
  val isPressed = interactionSource.collectIsPressedWithQuickTapAsState()
  val zuoweiExists = zuoweishu.isNotBlank()
  // Wholesale is checked first, so a wholesale bill shows its required-field tip even in sell-car
  // mode; in sell-car mode a non-wholesale bill gets an empty text, which hides the tip.
  val storeSyncStatusText = when {
    isWholesale -> "(批发必填项)"
    BillService.getInstance().isSellCarMode() -> ""
    else -> "(同步店铺)"
  }

  Column(
    modifier = modifier
      .fillMaxWidth()
      .background(colorResource(R.color.color_FFFFFF)),
  ) {
    // The whole row is the click target, and the tip Text below is aligned to its bottom-left
    // inside this same Box.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = displayService.getFontSize(41f).dp)
        .background(
          colorResource(
            if (isPressed.value) R.color.color_pressed else R.color.color_FFFFFF,
          ),
        )
        .clickable(
          interactionSource = interactionSource,
          indication = null,
          onClick = onSelection,
        ),
    ) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = displayService.getFontSize(41f).dp)
          .padding(start = 15.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Row(
          modifier = Modifier
            .heightIn(min = displayService.getFontSize(40f).dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            text = "座位数",
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Normal,
            style = createFormCompactTextStyle,
          )
        }

        Row(
          modifier = Modifier
            .weight(1f)
            .heightIn(min = displayService.getFontSize(40f).dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
          ) {
            Row(
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Box(
                modifier = Modifier
                  .width(58.dp)
                  .height(28.dp),
                contentAlignment = Alignment.CenterEnd,
              ) {
                Text(
                  text = if (zuoweiExists) zuoweishu else "请输入",
                  color = colorResource(if (!zuoweiExists) R.color.color_A9A9A9 else R.color.color_000000),
                  fontSize = displayService.getFontSize(if (zuoweiExists) 17f else 16f).sp,
                  fontWeight = if (zuoweiExists) FontWeight.Bold else FontWeight.Normal,
                  textAlign = TextAlign.End,
                  style = createFormCompactTextStyle,
                )
              }
              Text(
                text = "座",
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 5.dp),
                color = colorResource(R.color.color_000000),
                style = createFormCompactTextStyle,
              )
            }
          }
        }
      }

      // Both conditions must hold: a bill type other than "新车" and a non-blank tip text.
      if (shouldSyncToStore && storeSyncStatusText.isNotBlank()) {
        Text(
          text = storeSyncStatusText,
          color = colorResource(zuoweiTipColor(zuoweishu, isWholesale)),
          fontSize = displayService.getFontSize(10f).sp,
          fontWeight = FontWeight.Normal,
          modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = 15.dp, bottom = 0.dp),
          style = createFormCompactTextStyle,
        )
      }
    }

    // A 0.5 dp divider inset 15 dp on each side, drawn under every row.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 15.dp, end = 15.dp),
      verticalAlignment = Alignment.Top,
    ) {
      Box(
        modifier = Modifier
          .weight(1f)
          .height(0.5.dp)
          .background(colorResource(R.color.color_F0F0F0)),
      )
    }
  }
}

/**
 * Input filter for the keyboard. A value that parses above 100 loses its last character, for
 * example "101" becomes "10" with a toast. Text that does not parse as an integer, including an
 * empty string, is returned unchanged.
 */
private fun limitZuoweiInput(value: String): String {
  val numericValue = value.toIntOrNull()
  if (numericValue != null && numericValue > 100) {
    Uni.showToast("座位数不能超过100")
    return value.dropLast(1)
  }
  return value
}

/**
 * Returns the red tip color only when a wholesale bill has a blank value, flagging the required
 * field; every other case uses the grey color.
 */
private fun zuoweiTipColor(zuoweishu: String, isWholesale: Boolean): Int {
  return if (zuoweishu.isBlank() && isWholesale) {
    R.color.color_C40000
  } else {
    R.color.color_C4C4C4
  }
}
