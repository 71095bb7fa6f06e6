package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
  // Both the passed userId and the stored one must be positive, plus a bookset id; otherwise
  // nothing loads and no loading indicator or toast appears.
  if (userId <= 0L || readUserId(userIdState) <= 0L || readBookset(booksetState).bsId <= 0L) return
  try {
    Uni.showLoading()
    val response = withContext(Dispatchers.IO) {
      httpManager.post(
        "finance/subject/get",
        mapOf("uid" to userId, "bsId" to readBookset(booksetState).bsId)
      ) as Map<String, Any?>
    }
    // Non-200 codes throw the domain exception so the server's msg reaches the toast instead of
    // the generic network message.
    if (responseCode(response) != 200) {
      throw SubjectsSettingException(asString(response["msg"], "获取科目失败"))
    }
    val data = mapValue(response, "data")
    // Missing data or subjects gives an empty list, which still overwrites the subject states.
    val subjects = asMapList(data?.get("subjects")).map(::toSubjectItem)
    writeSubjects(subjectsState, subjects)
    applySubjectLists(
      tabsState,
      pageTitleState,
      saveButtonTextState,
      groupedSubjectsState,
      subjects,
    )
    // Holds the loading indicator 400 ms longer after the lists are applied; hideLoading runs only
    // after this.
    delay(400)
  } catch (error: SubjectsSettingException) {
    Uni.showToast(error.message.orEmpty().ifBlank { "获取科目失败" })
  } catch (error: Exception) {
    logger.error("[SubjectsSetting] 获取科目失败", error.message.orEmpty())
    Uni.showToast("网络异常，请稍后再试")
  } finally {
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
  if (userId <= 0L || readUserId(userIdState) <= 0L || readBookset(booksetState).bsId <= 0L) return
  // Calls run strictly in order; getSubjects goes last and also receives groupedSubjectsState, so
  // its writes land after getSettings.
  getSettings(logger, userId, countState, userIdState, booksetState, pageTitleState, groupedSubjectsState)
  getBindItems(logger, userId, countState, userIdState, booksetState, bindItemsState)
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
