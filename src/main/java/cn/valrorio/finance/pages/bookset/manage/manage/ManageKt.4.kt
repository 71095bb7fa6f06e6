package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun BooksetManageComponent_confirmDelBookset(
  userId: Long,
  onDone: () -> Unit,
  logger: Logger,
  bsIdState: MutableLongState,
  nameState: MutableState<String>,
  loadingState: MutableState<Boolean>,
  pwdState: MutableState<String>,
  booksetState: MutableState<Bookset>,
  isDelete: Boolean
) {
  val action = if (isDelete) "删除" else "退出"
  runCatching {
    systemService.reportBehaviorLog(action, "账套")
  }

  val payload = mapOf(
    "uid" to userId,
    "bsId" to booksetManagerService.bookset.bsId
  )

  try {
    Uni.showLoading(if (isDelete) "正在删除账套" else "正在退出账套")
    val response = httpManager.post("finance/bookset/del", payload)
    Uni.hideLoading()

    val code = response.responseCode()
    if (code != 200) {
      Uni.showModal(
        title = "警告",
        content = response.responseMsg("操作失败"),
        showCancel = false,
        confirmText = "知道了"
      )
      return
    }

    val data = response["data"].asMap()
    val list = data?.get("booksets").asMapList().mapNotNull { item -> item.toBookset() }

    withContext(Dispatchers.IO) {
      dbManager.replaceBooksetEntities(userId, list.toBooksetEntities(userId))
    }

    BooksetManageComponent_applyBooksetList(
      bsIdState = bsIdState,
      nameState = nameState,
      loadingState = loadingState,
      pwdState = pwdState,
      booksetState = booksetState,
      list = list,
      userId = 0L
    )

    Uni.showToast(if (isDelete) "删除账套成功" else "退出账套成功")
    delay(1100)
    EventUtil.fire("bookset.reload", mapOf("token" to System.currentTimeMillis()))
    onDone()
  } catch (e: Throwable) {
    Uni.hideLoading()
    logger.error("[BooksetManageComponent] delete bookset failed", e.message)
    Uni.showToast("网络异常，请稍后再试")
  }
}

private fun BooksetManageComponent_onDelBookset(
  isDelete: Boolean,
  scope: CoroutineScope,
  userId: Long,
  onDone: () -> Unit,
  logger: Logger,
  bsIdState: MutableLongState,
  nameState: MutableState<String>,
  loadingState: MutableState<Boolean>,
  pwdState: MutableState<String>,
  booksetState: MutableState<Bookset>,
  method: String,
  scrollState: ScrollState,
  flashE: MutableLongState,
  touchMsg: MutableState<String>,
  triggerUniEvent: (method: String, data: Map<String, Any?>) -> Unit
) {
  BooksetManageComponent_guardReady(
    pwdState, loadingState, scope, userId, logger, bsIdState, nameState, booksetState,
    method, scrollState, flashE, touchMsg, triggerUniEvent
  ) {
    Uni.showModal(
      title = "重要提示",
      content = if (isDelete) "确定删除该账套吗？" else "确定退出该账套吗？",
      showCancel = true,
      cancelText = "取消",
      confirmText = if (isDelete) "删除" else "退出",
      onSubmit = confirmSubmit@{ res: UniShowModalResult ->
        if (!res.confirm) return@confirmSubmit
        scope.launch {
          BooksetManageComponent_confirmDelBookset(
            userId = userId,
            onDone = onDone,
            logger = logger,
            bsIdState = bsIdState,
            nameState = nameState,
            loadingState = loadingState,
            pwdState = pwdState,
            booksetState = booksetState,
            isDelete = isDelete
          )
        }
      }
    )
  }
}

private fun BooksetManageComponent_onPwd(
  pwdState: MutableState<String>,
  lastVerifiedPwdState: MutableState<String>,
  showPwdState: MutableState<Boolean>,
  focusMgr: FocusManager
) {
  if (booksetManagerService.bookset.bsId == 0L) return
  if (booksetManagerService.bookset.date.trim().isEmpty()) return

  val inputPwd = pwdState.value
  if (booksetManagerService.bookset.pwd != inputPwd) {
    Uni.showToast("验证失败")
    return
  }

  BooksetManageComponent_cacheVerifiedPwd(lastVerifiedPwdState, inputPwd)
  pwdState.value = ""
  showPwdState.value = false
  Uni.showToast("密码验证成功")
  BooksetManageComponent_hideInput(focusMgr)
}

private fun BooksetManageComponent_hidePwd(
  showPwdState: MutableState<Boolean>,
  pwdState: MutableState<String>,
  focusMgr: FocusManager
) {
  showPwdState.value = false
  pwdState.value = ""
  BooksetManageComponent_hideInput(focusMgr)
}
