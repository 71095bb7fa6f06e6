package cn.valrorio.finance.pages.bookset.manage.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val RuleOptions = listOf(
  RuleOption(value = 0, label = "小企业会计准则"),
  RuleOption(value = 1, label = "企业会计准则")
)

private fun readBooksetForm(state: MutableState<CreateBooksetForm>): CreateBooksetForm =
  state.value

private fun readPanelFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePanelFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readEditMode(state: MutableState<Boolean>): Boolean = state.value

private fun writeEditMode(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readLinkFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeLinkFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readExtraFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeExtraFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readUnsavedSnapshot(
  state: MutableState<CreateBooksetUnsavedSnapshot>
): CreateBooksetUnsavedSnapshot = state.value

private fun hideInput(focusManager: FocusManager) {
  focusManager.clearFocus()
  Uni.hideKeyboard()
}

private fun saveReturnState(
  path: String,
  scrollState: ScrollState,
  form: MutableState<CreateBooksetForm>,
  isEdit: MutableState<Boolean>,
  hasLinked: MutableState<Boolean>,
  unsaved: MutableState<CreateBooksetUnsavedSnapshot>
) {
  PageReturnStateStore.put(
    path,
    CreateBooksetReturnSnapshot(
      form = readBooksetForm(form),
      isEdit = readEditMode(isEdit),
      hasLinked = readLinkFlag(hasLinked),
      unsaved = readUnsavedSnapshot(unsaved),
      scrollY = scrollState.value
    )
  )
}

private fun exitPage(path: String, onBack: () -> Unit) {
  // The stored return state is dropped so a later visit starts fresh.
  PageReturnStateStore.remove(path)
  onBack()
}

private suspend fun initializePage(
  args: Map<String, Any?>,
  isEdit: MutableState<Boolean>,
  form: MutableState<CreateBooksetForm>,
  hasLinked: MutableState<Boolean>
) {
  // Arguments may arrive nested under "param" or flat; a non-map "param" falls back to the
  // top-level args.
  val param = args["param"].asMap() ?: args
  val mode = param["mode"].asString()
  val userId = getUserService().runtimeUserId
  // Only the "init" mode counts as editing; any other or missing mode creates a new bookset.
  writeEditMode(isEdit, mode == "init")
  val current = readBooksetForm(form).copy(
    userId = userId,
    date = readBooksetForm(form).date.ifBlank { currentYearMonth() }
  )
  val next = if (readEditMode(isEdit)) {
    // The snapshot is loaded off the main thread. Only bsId and name are taken from it, so the
    // other fields are kept.
    val snapshot = withContext(Dispatchers.IO) {
      loadCurrentBooksetSnapshot(userId)
    }
    current.copy(bsId = snapshot.bsId, name = snapshot.name)
  } else {
    current
  }
  writeBooksetForm(form, next)
  // The link switch starts on only when the form already holds book ids.
  writeLinkFlag(hasLinked, next.bookIds.isNotEmpty())
}

// The payload is either a map holding "bookIds" or the id list itself.
private fun applySelectedBookIds(
  state: MutableState<CreateBooksetForm>,
  hasLinked: MutableState<Boolean>,
  payload: Any?
): Boolean {
  // A null payload leaves the form untouched and reports that nothing was applied.
  if (payload == null) return false
  val map = payload.asMap()
  val ids = if (map?.containsKey("bookIds") == true) map["bookIds"] else payload
  writeBooksetForm(state, readBooksetForm(state).copy(bookIds = ids.asLongList()))
  // Linking is switched on even when the returned id list is empty.
  writeLinkFlag(hasLinked, true)
  return true
}

private fun openDatePicker(
  controller: DatePickerController,
  focusManager: FocusManager,
  state: MutableState<CreateBooksetForm>
) {
  hideInput(focusManager)
  val year = Calendar.getInstance().get(Calendar.YEAR)
  // The range spans 50 years back to December of next year. For year Y, min is "(Y-50)-01" and max
  // is "(Y+1)-12".
  controller.open(
    DatePickerOptions(
      mode = DatePickerMode.YEAR_MONTH,
      value = readBooksetForm(state).date,
      min = "${year - 50}-01",
      max = "${year + 1}-12",
      sortOrder = DatePickerSortOrder.DESC,
      result = { result ->
        val date = result.label.trim().ifBlank { null }
        if (date != null) {
          // A blank picker label is ignored, so the previous date stays.
          writeBooksetForm(state, readBooksetForm(state).copy(date = date))
        }
      }
    )
  )
}

private fun openRulePicker(
  controller: LabelPickerController,
  focusManager: FocusManager,
  state: MutableState<CreateBooksetForm>
) {
  hideInput(focusManager)
  // An unknown rule value preselects the first option instead of -1.
  val selectedIndex = RuleOptions
    .indexOfFirst { it.value == readBooksetForm(state).rule }
    .coerceAtLeast(0)
  controller.open(
    LabelPickerOptions(
      items = RuleOptions.map {
        PickerItem(it.label, it.value.toString())
      },
      selectedIndices = listOf(selectedIndex),
      result = { result ->
        val rule = result.value.firstOrNull()?.toIntOrNull() ?: 0
        writeBooksetForm(state, readBooksetForm(state).copy(rule = rule))
      }
    )
  )
}

private fun toggleLink(state: MutableState<Boolean>) {
  // Non-VIP users get a toast and the switch is left unchanged.
  if (getUserService().getUser().vip.status == "未开通") {
    Uni.showToast("该功能仅VIP版系统可使用")
    return
  }
  writeLinkFlag(state, !readLinkFlag(state))
}

private fun openBooks(
  pushSubPage: (String, Map<String, Any?>) -> Unit,
  focusManager: FocusManager,
  form: MutableState<CreateBooksetForm>,
  path: String,
  scrollState: ScrollState,
  isEdit: MutableState<Boolean>,
  hasLinked: MutableState<Boolean>,
  unsaved: MutableState<CreateBooksetUnsavedSnapshot>
) {
  hideInput(focusManager)
  val currentForm = readBooksetForm(form)
  val bookIds = currentForm.bookIds
  // The page state is stored before navigating so scroll, form and flags can be restored on
  // return.
  saveReturnState(path, scrollState, form, isEdit, hasLinked, unsaved)
  // Ids are stored comma-joined, e.g. [3, 7] becomes "3,7".
  StorageUtil.getInstance().put("selected_bookset_books", bookIds.joinToString(","))
  pushSubPage(
    "pages/bookset/manage/linkbook/linkbook",
    mapOf(
      "bookIds" to bookIds,
      "isSave" to false,
      "bsId" to currentForm.bsId,
      "event" to "bookset.create.selectedBooks"
    )
  )
}

private fun showVipUpgradeDialog(pushSubPage: (String, Map<String, Any?>) -> Unit, content: String) {
  Uni.showModal(
    title = "提示",
    content = content,
    showCancel = true,
    cancelText = "取消",
    confirmText = "立即升级VIP",
    success = { result ->
      if (result.confirm) {
        pushSubPage("pages/payment/vip/vip", mapOf("up" to 1))
      }
    }
  )
}
