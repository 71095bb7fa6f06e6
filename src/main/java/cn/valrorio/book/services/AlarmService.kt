/*
 * Turns alarm and tip data from the server, for the current user and book, into modal prompts that
 * are shown one at a time. initAlarm fills two in-memory lists: plan alarms, with a follow alarm
 * appended when a book is selected, and notepad alarms. When options.show is set, it also queues a
 * first tick and a refresh 20 seconds later, and that refresh calls initAlarm again, so reloads
 * chain until stopAlarmPlan cancels them. startAlarmPlan ticks in a loop; each tick picks the
 * first due plan alarm, or else the first notepad alarm, shows it, reports the choice to the
 * server, drops it locally and re-arms after a pause. Navigation from any prompt needs
 * bindNavigator to have been given a callback first.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.PromptModalMode
import cn.valrorio.common.services.PromptModalRequest
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getPromptSchedulerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Has a private constructor, so the one instance comes from getInstance and every caller shares
 * the same lists, jobs and flag.
 */
class AlarmService private constructor() {
  internal val logger = Logger("AlarmService")
  /**
   * SupervisorJob keeps one failing child, such as a mark-as-shown post, from cancelling the loop
   * or refresh jobs; Main.immediate runs launched work on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  /**
   * Plan alarms in server order, followed by any follow alarm added by pushFollowAlarm; every
   * access is inside synchronized(alarms).
   */
  private val alarms = mutableListOf<AlarmPlanItem>()
  /**
   * Loaded notepad alarms; they carry no time check and are shown as soon as no plan alarm is due.
   */
  private val notepadAlarms = mutableListOf<NotepadAlarmItem>()
  private var planJob: Job? = null
  private var refreshJob: Job? = null
  /**
   * Set when a tick takes an alarm and cleared 5 seconds after its modal closes, so each tick in
   * between returns without showing anything.
   */
  private var isHandleAlarm = false
  /**
   * When null, every confirm action that opens a page does nothing, because each call goes through
   * navigate?.invoke.
   */
  private var navigate: ((String, Map<String, Any?>) -> Unit)? = null

  /**
   * Read on each access, so a later call sees a switched user or book.
   */
  private val userId: Long
    get() = getUserService().getUser().userId

  private val bookId: Long
    get() = getBookService().getBookId()

  fun bindNavigator(onNavigate: ((String, Map<String, Any?>) -> Unit)?) {
    navigate = onNavigate
  }

  /**
   * Shows the sale tip only for a positive user and book. The bill is marked as shown whichever
   * button is pressed, as long as it has a positive billId.
   */
  suspend fun checkSalePeriod() {
    val currentUserId = userId
    val currentBookId = bookId
    if (currentUserId <= 0 || currentBookId <= 0) return
    try {
      val response = getHttpManager().post<Map<String, Any?>>(
        "bill/get/tip/car",
        mapOf(
          "userId" to currentUserId,
          "bookId" to currentBookId
        )
      )
      // A non-200 code ends the call quietly, with no modal and no mark-as-shown post.
      if (responseCode(response) != 200) return
      val data = mapValue(response, "data") ?: emptyMap()
      val tip = data["tip"].asString()
      val bill = data["bill"]
      val billId = asMap(bill)?.get("billId").asLong()
      val result = showModalAwait(
        title = "售卖提醒",
        content = tip,
        showCancel = true,
        cancelText = "不调价",
        confirmText = "去调价"
      )
      // The post runs in the service scope, so it does not hold up opening the editor and is not
      // tied to the caller's coroutine.
      if (billId > 0) {
        scope.launch {
          try {
            getHttpManager().post(
              "bill/set/tip/car",
              mapOf(
                "userId" to currentUserId,
                "bookId" to currentBookId,
                "billId" to billId
              )
            )
          } catch (e: Throwable) {
            logger.warn("[AlarmService] setTipCar error", e.message)
          }
        }
      }
      if (result.confirm) {
        openCarEditor(bill)
      }
    } catch (e: Exception) {
      logger.warn("[AlarmService] checkSalePeriod error", e.message)
    }
  }

  /**
   * Follows the same flow as checkSalePeriod, but the tip is acknowledged by its key instead of a
   * billId.
   */
  suspend fun checkTodayTips() {
    val currentUserId = userId
    val currentBookId = bookId
    if (currentUserId <= 0 || currentBookId <= 0) return
    try {
      val response = getHttpManager().post<Map<String, Any?>>(
        "bill/get/today/tips",
        mapOf(
          "userId" to currentUserId,
          "bookId" to currentBookId
        )
      )
      if (responseCode(response) != 200) return
      val data = mapValue(response, "data") ?: emptyMap()
      val tip = data["tip"].asString()
      val key = data["key"].asString()
      val bill = data["bill"]
      val result = showModalAwait(
        title = "今日提醒",
        content = tip,
        showCancel = true,
        cancelText = "知道了",
        confirmText = "去查看"
      )
      // A blank key skips the acknowledge post; the confirm action still runs.
      if (key.isNotBlank()) {
        scope.launch {
          try {
            getHttpManager().post(
              "bill/set/today/tip",
              mapOf(
                "userId" to currentUserId,
                "bookId" to currentBookId,
                "key" to key
              )
            )
          } catch (e: Throwable) {
            logger.warn("[AlarmService] setTodayTip error", e.message)
          }
        }
      }
      if (result.confirm) {
        openCarEditor(bill)
      }
    } catch (e: Exception) {
      logger.warn("[AlarmService] checkTodayTips error", e.message)
    }
  }

  /**
   * Needs a positive userId. The book is optional: with bookId 0 the notepad list stays empty and
   * no follow alarm is fetched, but plan alarms still load.
   */
  suspend fun initAlarm(options: AlarmRefreshOptions = AlarmRefreshOptions()) {
    val currentUserId = userId
    if (currentUserId <= 0) return

    val currentBookId = bookId
    synchronized(notepadAlarms) {
      notepadAlarms.clear()
    }
    // Notepad loading catches its own errors, so its failure never stops the plan and follow
    // requests below.
    refreshNotepadAlarms(currentUserId, currentBookId)

    try {
      val alarmResponse = getHttpManager().post<Map<String, Any?>>(
        "bill/get/alarmPlan",
        mapOf("userId" to currentUserId)
      )
      // On a non-200 code the old plan alarms are kept, and the follow alarm below is appended to
      // them.
      if (responseCode(alarmResponse) == 200) {
        val nextAlarms = alarmResponse["data"].asAlarmItems()
        // Both steps happen under one lock, so a tick reading the list sees either the old
        // contents or the new, never a half-filled list.
        synchronized(alarms) {
          alarms.clear()
          alarms.addAll(nextAlarms)
        }
      }

      if (currentBookId > 0) {
        val followResponse = getHttpManager().post<Map<String, Any?>>(
          "customer/get/followAlarms",
          mapOf(
            "userId" to currentUserId,
            "bookId" to currentBookId
          )
        )
        if (responseCode(followResponse) == 200) {
          // The whole data payload becomes the customer of a single follow alarm.
          pushFollowAlarm(followResponse["data"])
        }
      }
    } catch (e: Exception) {
      // Rethrown so that cancelling the refresh job really stops this call, instead of being
      // logged like a network error.
      if (e is CancellationException) throw e
      logger.warn("[AlarmService] initAlarm error", e.message)
    } finally {
      // Runs in finally so a network failure still schedules the first tick after 120 ms and the
      // next refresh after 20 seconds; with show off or a cancelled call, nothing repeats.
      if (options.show && currentCoroutineContext().isActive) {
        scope.launch {
          delay(120)
          tickAlarmPlan()
        }
        scheduleRefresh(options)
      }
    }
  }

  /**
   * Fire-and-forget entry point. A delay of zero or less starts loading at once.
   */
  fun initAlarmAsync(options: AlarmRefreshOptions = AlarmRefreshOptions(), delayMillis: Long = 0) {
    scope.launch {
      if (delayMillis > 0) {
        delay(delayMillis)
      }
      initAlarm(options)
    }
  }

  /**
   * Calling this again while the loop is active does nothing. Because tickAlarmPlan suspends until
   * the modal is answered, the 3 second wait starts only after each tick returns.
   */
  fun startAlarmPlan() {
    if (planJob?.isActive == true) return
    planJob = scope.launch {
      while (isActive) {
        tickAlarmPlan()
        delay(3_000)
      }
    }
  }

  /**
   * Resetting the flag lets the next start show an alarm at once. A pending releaseHandleLock can
   * still clear the flag later, which leaves it false anyway.
   */
  fun stopAlarmPlan() {
    planJob?.cancel()
    planJob = null
    refreshJob?.cancel()
    refreshJob = null
    isHandleAlarm = false
  }

  /**
   * Cancels any pending refresh first, so at most one 20 second reload is waiting at a time.
   */
  private fun scheduleRefresh(options: AlarmRefreshOptions) {
    refreshJob?.cancel()
    refreshJob = scope.launch {
      delay(20_000)
      initAlarm(options)
    }
  }

  /**
   * The default AlarmPlanAlarmInfo holds no real time or id; this type is treated as always due,
   * so its time is never checked.
   */
  private fun pushFollowAlarm(customer: Any?) {
    synchronized(alarms) {
      alarms.add(
        AlarmPlanItem(
          type = "跟进提醒",
          customer = customer,
          alarm = AlarmPlanAlarmInfo()
        )
      )
    }
  }

  /**
   * Clears first, so the list is empty whenever the ids are not positive, the code is not 200, or
   * the request fails.
   */
  private suspend fun refreshNotepadAlarms(currentUserId: Long, currentBookId: Long) {
    synchronized(notepadAlarms) {
      notepadAlarms.clear()
    }
    if (currentUserId <= 0 || currentBookId <= 0) return
    try {
      val response = getHttpManager().post<Map<String, Any?>>(
        "accountBook/get/notepad/alarms",
        mapOf("userId" to currentUserId, "bookId" to currentBookId)
      )
      if (responseCode(response) == 200) {
        val nextAlarms = response["data"].asNotepadAlarmItems()
        synchronized(notepadAlarms) {
          notepadAlarms.clear()
          notepadAlarms.addAll(nextAlarms)
        }
      }
    } catch (e: Throwable) {
      logger.warn("[AlarmService] refreshNotepadAlarms error", e.message)
    }
  }

  /**
   * Callers pass type 0 after the user confirms and type 1 after the user chooses not to be
   * reminded again.
   */
  private suspend fun closeNotepadAlarm(id: Long, closeType: Int) {
    if (id <= 0L) return
    try {
      getHttpManager().post(
        "accountBook/close/notepad",
        mapOf("id" to id, "type" to closeType)
      )
    } catch (e: Throwable) {
      logger.warn("[AlarmService] closeNotepadAlarm error", e.message)
    }
  }

  // Plan alarms are handled before notepad alarms; only one alarm is shown at a time.
  private suspend fun tickAlarmPlan() {
    val currentUserId = userId
    if (currentUserId <= 0) return
    if (isHandleAlarm) return
    // Only the first due item is taken, so order matters: plan alarms come first, and a follow
    // alarm waits behind earlier due plan alarms.
    val indexedAlarm = synchronized(alarms) {
      alarms.withIndex().firstOrNull { shouldHandleAlarm(it.value) }
    }
    if (indexedAlarm != null) {
      isHandleAlarm = true
      // The alarm's index is captured under the lock and passed on, because the list can change
      // while the modal is open; bill alarms are removed by that index, birthday and follow alarms
      // by the item itself.
      when (indexedAlarm.value.type.trim()) {
        "生日" -> handleBirthdayAlarm(indexedAlarm.value)
        "跟进提醒" -> handleFollowAlarm(indexedAlarm.value)
        else -> handleBillAlarm(indexedAlarm.index, indexedAlarm.value)
      }
      return
    }

    // Reached only when no plan alarm is due, so notepad alarms never interrupt plan alarms.
    val notepadAlarm = synchronized(notepadAlarms) { notepadAlarms.firstOrNull() } ?: return
    isHandleAlarm = true
    handleNotepadAlarm(notepadAlarm)
  }

  /**
   * alarmTime is compared with epoch milliseconds. For example, an alarmTime of 1_000 is in the
   * past, so the alarm is due. Any type not listed is never due and stays in the list until a
   * reload replaces it.
   */
  private fun shouldHandleAlarm(item: AlarmPlanItem): Boolean {
    return when (item.type.trim()) {
      "跟进提醒" -> true
      "" -> System.currentTimeMillis() >= item.alarm.alarmTime
      "账单" -> System.currentTimeMillis() >= item.alarm.alarmTime
      "生日" -> System.currentTimeMillis() >= item.alarm.alarmTime
      else -> false
    }
  }

  /**
   * If the modal is dismissed without confirm or cancel, for example with the close button, no
   * close request is sent, but the alarm is still removed from the local list.
   */
  private suspend fun handleBillAlarm(index: Int, item: AlarmPlanItem) {
    val content = item.alarm.content.trim().ifEmpty { "未填写" }
    val carSystem = resolveBillAlarmCarSystem(item)
    val result = showAlarmModalAwait(
      title = "车辆提醒",
      subtitle = carSystem,
      content = content,
      showCancel = true,
      cancelText = "不再弹窗提醒",
      confirmText = "查看车辆"
    )
    if (result.confirm) {
      openCarEditor(item.bill)
      // Type 0 closes the alarm after viewing; cancel below sends type 1.
      closeBillAlarm(item.alarm.id, 0)
    } else if (result.cancel) {
      closeBillAlarm(item.alarm.id, 1)
    }
    removeAlarmAt(index)
    releaseHandleLock()
  }

  /**
   * Shows a default text when the customer payload has no content.
   */
  private suspend fun handleBirthdayAlarm(item: AlarmPlanItem) {
    val content = asMap(item.customer)?.get("content").asString().trim()
      .ifEmpty { "您有一条客户生日提醒" }
    val result = showModalAwait(
      title = "生日提醒",
      content = content,
      showCancel = true,
      cancelText = "知道了",
      confirmText = "去查看"
    )
    if (result.confirm) {
      openCustomerEditor(item.customer)
    }
    // Sent whatever the choice, unlike bill and follow alarms, which send nothing when the modal
    // is merely closed.
    closeCustomerAlarm(item.alarm.id)
    // This drops this alarm itself, wherever it now sits in the list.
    removeAlarm(item)
    releaseHandleLock()
  }

  private suspend fun handleFollowAlarm(item: AlarmPlanItem) {
    val customer = asMap(item.customer)
    val content = customer?.get("content").asString()
    // The id sent to close the follow alarm comes from the customer payload, not from alarm.id.
    val followId = customer?.get("id").asLong()
    val result = showModalAwait(
      title = "客户跟进提醒",
      content = content,
      showCancel = true,
      showClose = true,
      cancelText = "关闭提醒",
      confirmText = "去跟进"
    )
    if (result.confirm) {
      closeFollowAlarm(followId)
      openCustomerEditor(item.customer)
    } else if (result.cancel) {
      closeFollowAlarm(followId)
    }
    removeAlarm(item)
    releaseHandleLock()
  }

  /**
   * Works like handleBillAlarm, but for a notepad entry: the note name is the subtitle and the
   * note editor is opened on confirm.
   */
  private suspend fun handleNotepadAlarm(item: NotepadAlarmItem) {
    val title = item.name.trim()
    val content = item.content.trim().ifEmpty { "未填写" }
    val result = showAlarmModalAwait(
      title = "笔记本提醒",
      subtitle = title,
      content = content,
      showCancel = true,
      cancelText = "不再弹窗提醒",
      confirmText = "查看笔记"
    )
    if (result.confirm) {
      openNotepadEditor(item)
      closeNotepadAlarm(item.id, 0)
    } else if (result.cancel) {
      closeNotepadAlarm(item.id, 1)
    }
    // Removed by id rather than by position, so every entry with the same id goes.
    removeNotepadAlarm(item.id)
    releaseHandleLock()
  }

  /**
   * Fetches page 1 with a page size of 1 and an empty search, so only the first notepad comes
   * back, turned into a NotepadAlarmItem.
   */
  private suspend fun loadNotepadPreviewItem(): NotepadAlarmItem? {
    val currentUserId = userId
    val currentBookId = bookId
    if (currentUserId <= 0 || currentBookId <= 0) return null
    return try {
      val response = getHttpManager().post<Map<String, Any?>>(
        "accountBook/get/notepads",
        mapOf(
          "userId" to currentUserId,
          "bookId" to currentBookId,
          "search" to "",
          "currentPage" to 1,
          "pageSize" to 1
        )
      )
      if (responseCode(response) != 200) {
        null
      } else {
        response["data"].asNotepadAlarmItems().firstOrNull()
      }
    } catch (e: Throwable) {
      logger.warn("[AlarmService] loadNotepadPreviewItem error", e.message)
      null
    }
  }

  private suspend fun showNotepadAlarmPreview() {
    val item = loadNotepadPreviewItem()
    val subtitle = item?.name?.trim().orEmpty()
    // With no item, the preview text is shown; with an item whose content is blank, "未填写" is shown
    // instead.
    val content = item?.content?.trim()?.ifEmpty { "未填写" } ?: "这是一条笔记本提醒效果预览"
    val result = showAlarmModalAwait(
      title = "笔记本提醒",
      subtitle = subtitle,
      content = content,
      showCancel = true,
      cancelText = "不再弹窗提醒",
      confirmText = "查看笔记"
    )
    if (result.confirm) {
      if (item != null) {
        openNotepadEditor(item)
      } else {
        // With no notepad to open, confirm goes to the notepad list page instead.
        navigate?.invoke("pages/discover/notepad/notepad/notepad", emptyMap())
      }
    }
  }

  /**
   * A non-positive id is skipped, and network errors are only logged, so the caller's removal and
   * re-arming always continue.
   */
  private suspend fun closeBillAlarm(id: Long, closeType: Int) {
    if (id <= 0) return
    try {
      getHttpManager().post(
        "bill/close/alarm",
        mapOf("id" to id, "type" to closeType)
      )
    } catch (e: Throwable) {
      logger.warn("[AlarmService] closeBillAlarm error", e.message)
    }
  }

  private suspend fun closeCustomerAlarm(id: Long) {
    if (id <= 0) return
    try {
      getHttpManager().post(
        "customer/close/alarm",
        mapOf("id" to id)
      )
    } catch (e: Throwable) {
      logger.warn("[AlarmService] closeCustomerAlarm error", e.message)
    }
  }

  /**
   * Skipped if either id is not positive; the server gets both the user id and the follow id.
   */
  private suspend fun closeFollowAlarm(id: Long) {
    val currentUserId = userId
    if (id <= 0 || currentUserId <= 0) return
    try {
      getHttpManager().post(
        "customer/close/followAlarm",
        mapOf("userId" to currentUserId, "id" to id)
      )
    } catch (e: Throwable) {
      logger.warn("[AlarmService] closeFollowAlarm error", e.message)
    }
  }

  /**
   * Both the sale and today tip prompts and bill alarms open the car editor with the raw bill
   * payload.
   */
  private fun openCarEditor(bill: Any?) {
    navigate?.invoke(
      "pages/book/car/create/create",
      mapOf("title" to "修改车辆", "bill" to bill)
    )
  }

  private fun openCustomerEditor(customer: Any?) {
    navigate?.invoke(
      "pages/book/customer/create/create",
      mapOf("customer" to customer)
    )
  }

  private fun openNotepadEditor(notepad: NotepadAlarmItem) {
    navigate?.invoke(
      "pages/discover/notepad/add/add",
      mapOf("notepad" to notepad.toRouteMap())
    )
  }

  /**
   * An index outside the current list is ignored, so this never throws.
   */
  private fun removeAlarmAt(index: Int) {
    synchronized(alarms) {
      if (index in alarms.indices) {
        alarms.removeAt(index)
      }
    }
  }

  private fun removeFirstAlarm() {
    synchronized(alarms) {
      if (alarms.isNotEmpty()) {
        alarms.removeAt(0)
      }
    }
  }

  /**
   * Removes the first element equal to item, if there is one.
   */
  private fun removeAlarm(item: AlarmPlanItem) {
    synchronized(alarms) {
      alarms.remove(item)
    }
  }

  /**
   * A missing id leaves the list unchanged.
   */
  private fun removeNotepadAlarm(id: Long) {
    synchronized(notepadAlarms) {
      notepadAlarms.removeAll { it.id == id }
    }
  }

  // Clears the handling flag after a 5 second pause before the next alarm may be shown.
  private fun releaseHandleLock() {
    // The pause also spaces out prompts: the 3 second loop cannot show a new alarm until this job
    // has run.
    scope.launch {
      delay(5_000)
      isHandleAlarm = false
    }
  }

  /**
   * Uses the alarm's own carSystem first, then the first non-blank bill field in key order. For
   * example, a blank carSystem and a bill of {carName: "A", title: "B"} give "A".
   */
  private fun resolveBillAlarmCarSystem(item: AlarmPlanItem): String {
    item.alarm.carSystem.trim().takeIf { it.isNotEmpty() }?.let { return it }
    val bill = asMap(item.bill) ?: return ""
    listOf("carSystem", "carName", "carType", "title").forEach { key ->
      val value = bill[key].asString().trim()
      if (value.isNotEmpty()) {
        return value
      }
    }
    return ""
  }

  private suspend fun showModalAwait(
    title: String,
    content: String,
    showCancel: Boolean,
    showClose: Boolean = false,
    cancelText: String,
    confirmText: String
  ): UniShowModalResult {
    // Every prompt from this service uses priority 5 and the alarm icon, as given to the prompt
    // scheduler.
    return getPromptSchedulerService().showModal(
      PromptModalRequest(
        title = title,
        content = content,
        showClose = showClose,
        showCancel = showCancel,
        cancelText = cancelText,
        confirmText = confirmText,
        priority = 5,
        iconName = "alarm"
      )
    )
  }

  /**
   * Uses PromptModalMode.Alarm, with a subtitle. Unlike showModalAwait, the close button is shown
   * by default.
   */
  private suspend fun showAlarmModalAwait(
    title: String,
    subtitle: String,
    content: String,
    showCancel: Boolean,
    showClose: Boolean = true,
    cancelText: String,
    confirmText: String
  ): UniShowModalResult {
    return getPromptSchedulerService().showModal(
      PromptModalRequest(
        mode = PromptModalMode.Alarm,
        title = title,
        subtitle = subtitle,
        content = content,
        showClose = showClose,
        showCancel = showCancel,
        cancelText = cancelText,
        confirmText = confirmText,
        priority = 5,
        iconName = "alarm"
      )
    )
  }

  companion object {
    @Volatile
    private var instance: AlarmService? = null
    fun getInstance() = instance ?: synchronized(this) {
      instance ?: AlarmService().also { instance = it }
    }
  }
}
