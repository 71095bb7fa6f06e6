package cn.valrorio.finance.pages.bookset.manage.manage

import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.launch

private suspend fun Manage.onPromptConfirm(input: String) {
  val trimmedName = input.trim()
  if (trimmedName.isEmpty()) {
    Uni.showToast("账套名称不能为空")
    return
  }
  // A default bookset is created first when none is selected yet.
  if (booksetManagerService.bookset.bsId == 0L && !createDefaultBookset()) return
  val params = mapOf(
    "uid" to userId,
    "bsId" to booksetManagerService.bookset.bsId,
    "name" to trimmedName,
  )
  try {
    Uni.showLoading("修改中...")
    val response = httpManager.post("finance/bookset/upt/name?", params) as Map<String, Any?>
    Uni.hideLoading()
    if (response.responseCode() == 200) {
      // The local name changes only after the server answers 200.
      booksetManagerService.bookset.name = trimmedName
      syncViewBookset()
      Uni.showToast("修改成功")
    } else {
      Uni.showToast(response.responseMsg("修改失败"))
    }
  } catch (error: Throwable) {
    // Hiding the loading here is needed because the call above is skipped when the post or the
    // cast throws.
    Uni.hideLoading()
    logger.error("[BooksetManageComponent] update name failed", error.message)
    Uni.showToast("网络异常，请稍候再试")
  }
}

private fun Manage.onBooksetName() {
  if (ifPwd()) return
  if (!canEdit) {
      Uni.showToast("仅创建人和管理员可修改")
      return
  }
  scope.launch {
    // runCatching keeps a failed behavior log from surfacing, and it runs apart from the modal.
    runCatching { systemService.reportBehaviorLog("点击", "修改账套名称") }
  }
  Uni.showModal(
    title = "修改账套名称",
    content = viewBookset.name,
    showCancel = true,
    editable = true,
    cancelText = "取消",
    confirmText = "确定",
    placeholderText = "请输入账套名称",
    maxlength = 30,
    success = { result ->
      if (result.confirm) scope.launch { onPromptConfirm(result.content ?: "") }
    },
  )
}

private fun Manage.onBooksetMember() {
  if (ifPwd()) return
  if (!canEdit) {
    Uni.showToast("您暂无权限查看")
    return
  }
  // Ignore taps while a navigation is already in progress.
  if (navigationTransitionRequestId != 0L) return
  val path = "pages/bookset/manage/contacts/contacts/contacts"
  navigationPressedRoute = path
  scope.launch {
    val ready = booksetManagerService.bookset.bsId != 0L || createDefaultBookset()
    if (!ready) {
      // Cleared when no bookset could be created, so a later tap isn't left with a stale route.
      navigationPressedRoute = ""
      return@launch
    }
    navigateFromRow(
      path,
      mapOf("bsId" to booksetManagerService.bookset.bsId),
    )
  }
}

private fun Manage.onTransfer() {
  guardReady {
    navigateFromRow("pages/bookset/manage/transfer/transfer")
    scope.launch {
      runCatching {
        systemService.reportBehaviorLog(
          eventAction = "点击",
          eventLabel = "点击转让账套",
        )
      }
    }
  }
}
