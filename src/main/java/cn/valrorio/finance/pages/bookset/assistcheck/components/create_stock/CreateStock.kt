/*
 * Shows a form for creating or editing one stock record of an assist-check type, and saves or
 * deletes it through HTTP posts. The entry composable turns the params map into a
 * CreateStockFormState kept in one MutableState. The screen composables only render that state and
 * report edits through callbacks, and each callback replaces the state with a copy. The type and
 * date pickers are opened through shared controllers and write their result back into the same
 * state. Save and delete call the server on the IO dispatcher; on success they wait one second,
 * fire the caller's named event, then call onBack.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_stock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import java.util.Calendar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Options for the stock type picker. Each entry is used as both the picker value and its label,
 * and the form stores the chosen label, so indexOf on this list recovers the selected position.
 */
private val STOCK_TYPE_VALUES = listOf("原材料", "低值易耗品", "在产品", "半成品", "库存商品")

@Composable
fun ComponentsCreateStockCreateStock(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
) {
  // Remembered so the same logger instance survives recompositions; it is handed to saveStock and
  // deleteStock for error reporting.
  val logger = remember { Logger("AssistcheckCreateStock") }
  // Save and delete run in this scope, so they are cancelled if the screen leaves composition;
  // both helpers rethrow CancellationException for that reason.
  val scope = rememberCoroutineScope()
  // The controllers are created once and shared: the screen callbacks call open on them, and the
  // LabelDatePicker and LabelPicker at the end of the Box render whatever they were opened with.
  val datePickerController = remember { DatePickerController() }
  val labelPickerController = remember { LabelPickerController() }
  // Bottom inset passed down to ActionFooter, which grows its height and bottom padding by this
  // amount when it is positive.
  val safeAreaBottom = customKeyboardSafeAreaBottom()

  // Keyed on params, so a new params map builds a fresh form state and drops any unsaved edits.
  val state = remember(params) { mutableStateOf(params.toCreateStockFormState()) }

  // Also keyed on params, so the state is rebuilt from params again whenever the map changes after
  // composition.
  LaunchedEffect(params) {
    state.value = params.toCreateStockFormState()
  }

  Box(
    modifier = Modifier
      .customKeyboardPan()
      .fillMaxSize()
  ) {
    // Text callbacks cap input at 9 characters, or 10 for the comment. This matches the maxLength
    // passed to each FormTextRow, so text pasted past the limit is cut in both places.
    CreateStockScreen(
      state = state.value,
      safeAreaBottom = safeAreaBottom,
      onBack = onBack,
      onNumChange = { value ->
        state.value = state.value.copy(num = value.take(9))
      },
      onNameChange = { value ->
        state.value = state.value.copy(name = value.take(9))
      },
      onModelChange = { value ->
        state.value = state.value.copy(model = value.take(9))
      },
      onTypeClick = {
        Uni.hideKeyboard()
        val selectedIndex = STOCK_TYPE_VALUES.indexOf(state.value.type).coerceAtLeast(0)
        labelPickerController.open(
          LabelPickerOptions(
            data = STOCK_TYPE_VALUES.map { value -> PickerItem(value = value, label = value) },
            value = listOf(selectedIndex),
            onConfirm = { result ->
              state.value = state.value.copy(type = result.label)
            },
          )
        )
      },
      onUnitChange = { value ->
        state.value = state.value.copy(unit = value.take(9))
      },
      onStartDateClick = {
        Uni.hideKeyboard()
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        datePickerController.open(
          DatePickerOptions(
            DatePickerMode.YEAR_MONTH_DAY,
            state.value.startDate,
            "1949-01-01",
            "$currentYear-12-31",
            DatePickerSortOrder.DESC,
            "yyyy-MM-dd",
            onConfirm = { result ->
              state.value = state.value.copy(startDate = result.label)
            },
          )
        )
      },
      onEndDateClick = {
        Uni.hideKeyboard()
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        datePickerController.open(
          DatePickerOptions(
            DatePickerMode.YEAR_MONTH_DAY,
            state.value.endDate,
            "1949-01-01",
            "$currentYear-12-31",
            DatePickerSortOrder.DESC,
            "yyyy-MM-dd",
            onConfirm = { result ->
              state.value = state.value.copy(endDate = result.label)
            },
          )
        )
      },
      onCommentChange = { value ->
        state.value = state.value.copy(comment = value.take(10))
      },
      onStatusClick = {
        state.value = state.value.copy(isUsing = if (state.value.isUsing == "true") "false" else "true")
      },
      onSave = {
        scope.launch {
          saveStock(logger, state, onBack)
        }
      },
      onDelete = {
        Uni.hideKeyboard()
        if (state.value.id <= 0L) {
          // Only returns from this lambda. A record that has never been saved has no id > 0, so
          // there is nothing to delete and no dialog is shown.
          return@CreateStockScreen
        }
        Uni.showModal(
          title = "提示",
          content = "确定删除吗？",
          showCancel = true,
          cancelText = "取消",
          confirmText = "确定",
          success = { result ->
            if (result.confirm) {
              // The delete request starts only after the user confirms in the modal; cancelling
              // the dialog does nothing.
              scope.launch {
                deleteStock(logger, state, onBack)
              }
            }
          },
        )
      },
    )

    // Placed after the screen inside the Box so that the pickers draw above the form when they are
    // open.
    LabelDatePicker(controller = datePickerController)
    LabelPicker(controller = labelPickerController)
  }
}

/**
 * Stateless layout: it reads everything from state and sends every change back through the
 * callbacks, so the entry composable owns all updates.
 */
@Composable
private fun CreateStockScreen(
  state: CreateStockFormState,
  safeAreaBottom: Dp,
  onBack: () -> Unit,
  onNumChange: (String) -> Unit,
  onNameChange: (String) -> Unit,
  onModelChange: (String) -> Unit,
  onTypeClick: () -> Unit,
  onUnitChange: (String) -> Unit,
  onStartDateClick: () -> Unit,
  onEndDateClick: () -> Unit,
  onCommentChange: (String) -> Unit,
  onStatusClick: () -> Unit,
  onSave: () -> Unit,
  onDelete: () -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_F0F0F0))
  ) {
    // Given the whole state for its unsaved-changes check, and given onSave as the action for
    // saving unsaved changes, so that path runs the same validation and request as the footer
    // button.
    NavBar(
      title = state.navTitle,
      confirmUnsavedChanges = rememberHasUnsavedChanges(state),
      onBackClick = onBack,
      onSaveUnsavedChanges = onSave,
    )

    // The weight(1f) makes the list take the space between the nav bar and the footer, which keeps
    // the footer pinned to the bottom.
    LazyColumn(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .background(colorResource(R.color.color_F0F0F0)),
    ) {
      item {
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
        ) {
          FormTextRow(
            label = "存货编码",
            value = state.num,
            placeholder = "请输入",
            maxLength = 9,
            onValueChange = onNumChange,
          )
          FormTextRow(
            label = "存货名称",
            value = state.name,
            placeholder = "请输入",
            maxLength = 9,
            onValueChange = onNameChange,
          )
          FormTextRow(
            label = "规格型号",
            value = state.model,
            placeholder = "请输入",
            maxLength = 9,
            onValueChange = onModelChange,
          )
          PickerRow(
            label = "存货类别",
            value = state.type,
            onClick = onTypeClick,
          )
          FormTextRow(
            label = "计量单位",
            value = state.unit,
            placeholder = "请输入",
            maxLength = 9,
            onValueChange = onUnitChange,
          )
          PickerRow(
            label = "启用日期",
            value = state.startDate,
            onClick = onStartDateClick,
          )
          PickerRow(
            label = "停用日期",
            value = state.endDate,
            onClick = onEndDateClick,
          )
          FormTextRow(
            label = "备注",
            value = state.comment,
            placeholder = "填写备注说明",
            maxLength = 10,
            onValueChange = onCommentChange,
          )
          // isUsing is kept as text, so only the exact string "true" shows the switch as on.
          StatusRow(
            isUsing = state.isUsing == "true",
            onClick = onStatusClick,
          )
        }
      }
      // Bottom spacing so the last row does not sit flush against the footer divider.
      item {
        Spacer(modifier = Modifier.height(20.dp))
      }
    }

    ActionFooter(
      formId = state.id,
      safeAreaBottom = safeAreaBottom,
      onSave = onSave,
      onDelete = onDelete,
    )
  }
}

/**
 * One labelled single-line input row with a divider below it. The value is cut to maxLength before
 * onValueChange is called; for example, pasting 12 characters into a row with maxLength 9 passes
 * on only the first 9.
 */
@Composable
private fun FormTextRow(
  label: String,
  value: String,
  placeholder: String,
  maxLength: Int,
  keyboardType: KeyboardType = KeyboardType.Text,
  onValueChange: (String) -> Unit,
) {
  val textColor = colorResource(R.color.color_454545)
  val placeholderColor = colorResource(R.color.color_A9A9A9)

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(45.dp)
      .background(colorResource(R.color.color_FFFFFF))
      .padding(horizontal = 15.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = label,
      color = textColor,
      fontSize = displayService.getFontSize(15f).sp,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    BasicTextField(
      value = value,
      onValueChange = { next -> onValueChange(next.take(maxLength)) },
      modifier = Modifier
        .weight(1f)
        .height(45.dp)
        .padding(start = 16.dp),
      textStyle = TextStyle(
        color = textColor,
        fontSize = displayService.getFontSize(15f).sp,
        textAlign = TextAlign.End,
      ),
      keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
      singleLine = true,
      decorationBox = { innerTextField ->
        Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.CenterEnd,
        ) {
          // The placeholder is drawn under the inner text field only while the value is blank, and
          // both are right-aligned so the caret sits where the placeholder text ends.
          if (value.isBlank()) {
            Text(
              text = placeholder,
              color = placeholderColor,
              fontSize = displayService.getFontSize(15f).sp,
              textAlign = TextAlign.End,
            )
          }
          innerTextField()
        }
      },
    )
  }
  HorizontalDivider(
    thickness = 0.5.dp,
    color = colorResource(R.color.color_DCDCDC),
  )
}

/**
 * A clickable row that shows the current value, or a grey prompt when the value is blank, followed
 * by an arrow; it never edits the value itself.
 */
@Composable
private fun PickerRow(
  label: String,
  value: String,
  onClick: () -> Unit,
) {
  // The ripple is turned off with indication = null, and this interaction source drives a pressed
  // background colour in its place.
  val interactionSource = remember { MutableInteractionSource() }
  val pressed by interactionSource.collectIsPressedAsState()

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(45.dp)
      .background(
        if (pressed) colorResource(R.color.color_pressed)
        else colorResource(R.color.color_FFFFFF)
      )
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
      )
      .padding(horizontal = 15.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = label,
      color = colorResource(R.color.color_454545),
      fontSize = displayService.getFontSize(15f).sp,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    Row(
      modifier = Modifier
        .weight(1f)
        .padding(start = 16.dp),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = value.ifBlank { "请选择" },
        color = if (value.isBlank()) colorResource(R.color.color_A9A9A9) else colorResource(R.color.color_454545),
        fontSize = displayService.getFontSize(16f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Text(
        modifier = Modifier.padding(start = 10.dp),
        text = ">",
        color = colorResource(R.color.color_A9A9A9),
        fontSize = displayService.getFontSize(15f).sp,
      )
    }
  }
  HorizontalDivider(
    thickness = 0.5.dp,
    color = colorResource(R.color.color_DCDCDC),
  )
}

/**
 * Tapping anywhere on the row calls onClick; the switch image only reflects the isUsing flag it is
 * given.
 */
@Composable
private fun StatusRow(
  isUsing: Boolean,
  onClick: () -> Unit,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val pressed by interactionSource.collectIsPressedAsState()

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(45.dp)
      .background(
        if (pressed) colorResource(R.color.color_pressed)
        else colorResource(R.color.color_FFFFFF)
      )
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
      )
      .padding(horizontal = 15.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = "是否启用",
      color = colorResource(R.color.color_454545),
      fontSize = displayService.getFontSize(15f).sp,
    )
    Image(
      painter = painterResource(if (isUsing) R.drawable.toggle2 else R.drawable.toggle1),
      contentDescription = null,
      modifier = Modifier.size(37.5.dp, 22.5.dp),
    )
  }
  HorizontalDivider(
    thickness = 0.5.dp,
    color = colorResource(R.color.color_DCDCDC),
  )
}

/**
 * Chooses the buttons from formId: a positive id means an existing record, so it shows update and
 * delete buttons; otherwise it shows a single save button.
 */
@Composable
private fun ActionFooter(
  formId: Long,
  safeAreaBottom: Dp,
  onSave: () -> Unit,
  onDelete: () -> Unit,
) {
  val footerPaddingTop = 6.dp
  // With no inset the footer is 54 + 20 = 74 dp tall, with 6 dp top and 10 dp bottom padding,
  // which leaves 58 dp for the 42 dp buttons. With a 34 dp inset it becomes 88 dp tall with 34 dp
  // bottom padding, leaving 48 dp.
  val footerPaddingBottom = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
  val footerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp

  Column(
    modifier = Modifier.fillMaxWidth(),
  ) {
    HorizontalDivider(
      thickness = 0.5.dp,
      color = colorResource(R.color.color_DCDCDC),
    )
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(footerHeight)
        .background(colorResource(R.color.color_FFFFFF))
        .padding(
          start = 15.dp,
          top = footerPaddingTop,
          end = 15.dp,
          bottom = footerPaddingBottom,
        ),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (formId > 0L) {
        ActionButton(
          text = "修改",
          color = colorResource(R.color.color_F68B00),
          modifier = Modifier.weight(1f),
          onClick = onSave,
        )
        ActionButton(
          text = "删除",
          color = colorResource(R.color.color_C40000),
          modifier = Modifier.weight(1f),
          onClick = onDelete,
        )
      } else {
        ActionButton(
          text = "保存",
          color = colorResource(R.color.color_C40000),
          modifier = Modifier.weight(1f),
          onClick = onSave,
        )
      }
    }
  }
}

/**
 * A pill-shaped button. It is clipped to a fully rounded shape before the background is drawn, and
 * while pressed it shows the shared pressed colour instead of its own.
 */
@Composable
private fun ActionButton(
  text: String,
  color: Color,
  modifier: Modifier,
  onClick: () -> Unit,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val pressed by interactionSource.collectIsPressedAsState()

  Row(
    modifier = modifier
      .height(42.dp)
      .clip(RoundedCornerShape(42.dp))
      .background(if (pressed) colorResource(R.color.color_pressed) else color)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
      ),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = text,
      color = colorResource(R.color.color_save_text),
      fontSize = displayService.getFontSize(15f).sp,
      fontWeight = FontWeight.Bold,
    )
  }
}

/**
 * Validates, then posts the whole record. Code number and name must be non-blank after trimming,
 * or a toast is shown and nothing is sent. The same endpoint handles both create and update, and
 * the server tells them apart by the id sent, which is 0 or less for a new record.
 */
private suspend fun saveStock(
  logger: Logger,
  state: MutableState<CreateStockFormState>,
  onBack: () -> Unit,
) {
  Uni.hideKeyboard()
  if (state.value.num.trim().isBlank()) {
    Uni.showToast("请填写编码")
    return
  }
  if (state.value.name.trim().isBlank()) {
    Uni.showToast("请填写名称")
    return
  }

  val uid = userService.runtimeUserId
  // The bsId captured in the state wins when it is positive; otherwise the current bookset id is
  // read at save time.
  val bsId = state.value.bsId.takeIf { id -> id > 0L } ?: booksetManagerService.currentBsId
  // Returns without any message when the user, bookset or type id is not positive.
  if (uid <= 0L || bsId <= 0L || state.value.typeId <= 0L) {
    return
  }

  // The loading overlay covers the request and, on success, also the one-second wait and onBack,
  // because closeAfterSuccess runs inside the try and hideLoading runs only in finally.
  try {
    Uni.showLoading("正在保存...")
    val response = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        url = "finance/assistcheck/edit",
        data = mapOf(
          "uid" to uid,
          "bsId" to bsId,
          "typeId" to state.value.typeId,
          "id" to state.value.id,
          "props" to state.value.toSavePropsJson(),
        ),
      )
    }
    // Success is decided by responseCode, which reads "code" and falls back to "status". Any other
    // value shows the server's msg, or a default text when msg is missing or blank.
    if (response.responseCode() == 200) {
      Uni.showToast("保存成功")
      closeAfterSuccess(onBack, state)
    } else {
      Uni.showToast(response["msg"].asString("保存失败"))
    }
  } catch (exception: CancellationException) {
    // Rethrown so that cancelling the scope is not reported to the user as a network error; the
    // finally block still hides the loading overlay.
    throw exception
  } catch (exception: Exception) {
    logger.error("[AssistcheckCreateStock] save failed", exception.message ?: "")
    Uni.showToast("网络异常，请稍后再试")
  } finally {
    Uni.hideLoading()
  }
}

/**
 * Deletes by id. The callers only reach this after confirmation and with a positive id, but it
 * checks the user, bookset and record ids again and returns silently if any of them is not
 * positive.
 */
private suspend fun deleteStock(
  logger: Logger,
  state: MutableState<CreateStockFormState>,
  onBack: () -> Unit,
) {
  val uid = userService.runtimeUserId
  val bsId = state.value.bsId.takeIf { id -> id > 0L } ?: booksetManagerService.currentBsId
  if (uid <= 0L || bsId <= 0L || state.value.id <= 0L) {
    return
  }

  try {
    Uni.showLoading()
    val response = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        url = "finance/assistcheck/del",
        data = mapOf(
          "uid" to uid,
          "bsId" to bsId,
          "id" to state.value.id,
        ),
      )
    }
    if (response.responseCode() == 200) {
      Uni.showToast("删除成功")
      closeAfterSuccess(onBack, state)
    } else {
      Uni.showToast(response["msg"].asString("删除失败"))
    }
  } catch (exception: CancellationException) {
    throw exception
  } catch (exception: Exception) {
    logger.error("[AssistcheckCreateStock] delete failed", exception.message ?: "")
    Uni.showToast("网络异常，请稍后再试")
  } finally {
    Uni.hideLoading()
  }
}

/**
 * The one-second delay leaves the success toast visible before the page closes. The event is fired
 * before onBack, so listeners get the new data while this screen is still the one closing.
 */
private suspend fun closeAfterSuccess(
  onBack: () -> Unit,
  state: MutableState<CreateStockFormState>,
) {
  delay(1000)
  emitModifyEvent(state)
  onBack()
}

/**
 * Fires nothing when the caller passed no event name. Otherwise the payload has the shape
 * target.data, holding the same fields that are saved as props.
 */
private fun emitModifyEvent(state: MutableState<CreateStockFormState>) {
  val eventName = state.value.event
  if (eventName.isBlank()) {
    return
  }
  EventUtil.fire(
    eventName,
    mapOf("target" to mapOf("data" to state.value.toModifyEventData())),
  )
}

/**
 * Builds the form state from the params map. itemObj supplies the type id and name, and item, if
 * present, supplies an existing record. With no item id the title is the add text followed by the
 * type name, which defaults to the stock text when missing. The code number falls back first to
 * lastNum and then to "1"; for example, no item and lastNum "17" gives num "17".
 */
private fun Map<String, Any?>.toCreateStockFormState(): CreateStockFormState {
  val itemObj = this["itemObj"].asMap() ?: emptyMap()
  val item = this["item"].asMap()
  val typeId = itemObj["id"].asLong()
  val typeName = itemObj["type"].asString("存货")
  // A missing item gives a null here, and asLong turns that into 0, which puts the form in create
  // mode.
  val itemId = item?.get("id").asLong()
  val lastNum = this["lastNum"].asString()

  return CreateStockFormState(
    navTitle = (if (itemId > 0L) "编辑" else "新增") + typeName,
    bsId = booksetManagerService.currentBsId,
    event = this["event"].asString(),
    typeId = typeId,
    id = itemId,
    num = item?.get("num").asString().ifBlank { lastNum.ifBlank { "1" } },
    name = item?.get("name").asString(),
    zjm = item?.get("zjm").asString(),
    model = item?.get("model").asString(),
    type = item?.get("type").asString(),
    unit = item?.get("unit").asString(),
    startDate = item?.get("startDate").asString(),
    endDate = item?.get("endDate").asString(),
    comment = item?.get("comment").asString(),
    isUsing = item?.get("isUsing").booleanText(),
  )
}

/**
 * The keys must match what the edit endpoint reads. isUsing goes out as the text "true" or
 * "false", not as a JSON boolean.
 */
private fun CreateStockFormState.toSavePropsJson(): String {
  return JSONObject()
    .put("id", id)
    .put("num", num)
    .put("name", name)
    .put("zjm", zjm)
    .put("model", model)
    .put("type", type)
    .put("unit", unit)
    .put("startDate", startDate)
    .put("endDate", endDate)
    .put("comment", comment)
    .put("isUsing", isUsing)
    .toString()
}

private fun CreateStockFormState.toModifyEventData(): Map<String, Any> {
  return mapOf(
    "id" to id,
    "num" to num,
    "name" to name,
    "zjm" to zjm,
    "model" to model,
    "type" to type,
    "unit" to unit,
    "startDate" to startDate,
    "endDate" to endDate,
    "comment" to comment,
    "isUsing" to isUsing,
  )
}

/**
 * Prefers "code" and uses "status" only as its default. For example, {"status": 200} gives 200,
 * and {"code": "x", "status": 200} also gives 200, because the unparsable code falls back to the
 * default.
 */
private fun Map<String, Any?>.responseCode(): Int {
  return this["code"].asInt(this["status"].asInt())
}

/**
 * Keeps key order by using a linked map, and converts each value through toJsonValue so nested
 * objects become maps as well.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val map = linkedMapOf<String, Any?>()
  val iterator = keys()
  while (iterator.hasNext()) {
    val key = iterator.next()
    map[key] = opt(key).toJsonValue()
  }
  return map
}

/**
 * Turns JSONObject.NULL into a real null and nested JSONObjects into maps. Any other value,
 * including a JSONArray, is returned unchanged.
 */
private fun Any?.toJsonValue(): Any? {
  return when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap()
    else -> this
  }
}

/**
 * Accepts a Map, whose keys are turned into strings, a JSONObject, or JSON object text. Text that
 * does not parse gives null rather than throwing, so params may carry itemObj or item as
 * serialized JSON.
 */
private fun Any?.asMap(): Map<String, Any?>? {
  return when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
  }
}

/**
 * A blank string also gives the default, so asString("X") on "  " returns "X". Numbers and
 * booleans are rendered with toString, so 3.0 becomes "3.0".
 */
private fun Any?.asString(default: String = ""): String {
  return when (this) {
    null, JSONObject.NULL -> default
    is String -> ifBlank { default }
    is Number, is Boolean -> toString()
    else -> default
  }
}

/**
 * Decimal text is truncated through Double: "12.7" fails toLongOrNull, parses as 12.7 and becomes
 * 12. Text that is not a number gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
  return when (this) {
    null, JSONObject.NULL -> default
    is Number -> toLong()
    is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
  }
}

/**
 * Works the same way as asLong but returns an Int, so "200.0" becomes 200. A Number is narrowed
 * with toInt.
 */
private fun Any?.asInt(default: Int = 0): Int {
  return when (this) {
    null, JSONObject.NULL -> default
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
  }
}

/**
 * Always returns exactly "true" or "false", which is what the toggle and the StatusRow check
 * depend on. Any non-zero number means true, and so do the strings "true" and "1"; null and any
 * other text, such as "yes", mean false.
 */
private fun Any?.booleanText(): String {
  return when (this) {
    is Boolean -> if (this) "true" else "false"
    is Number -> if (toInt() != 0) "true" else "false"
    is String -> if (this == "true" || this == "1") "true" else "false"
    else -> "false"
  }
}
