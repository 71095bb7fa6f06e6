package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val previewLogger = Logger("ContractPreviewPage")

private suspend fun getApprovalSetting(
  book: MutableState<PreviewBookInfo>,
  approvalVisible: MutableState<Boolean>,
  contract: MutableState<PreviewContractInfo>,
  hasApprovalFlag: MutableState<Boolean>
) {
  // No request is sent unless both the user id and the book id are positive.
  if (userService.user.userId <= 0 || readBook(book).bookId <= 0) {
    setApprovalVisible(approvalVisible, false)
  } else {
    try {
      // The request runs on the IO dispatcher, and state is written back on the caller's context.
      val response = withContext(Dispatchers.IO) {
        httpManager.post(
          "contract/get/contractApprovalSetting",
          mapOf<String, Any>(
            "userId" to userService.user.userId,
            "bookId" to readBook(book).bookId,
            "type" to readContract(contract).type,
            "version" to readContract(contract).version
          )
        )
      }
      if (response.responseCode() != 200) {
        setApprovalVisible(approvalVisible, false)
      } else {
        // Missing or non-map data becomes empty, so no approver matches and the panel stays
        // hidden.
        val data = response["data"].asPreviewMap() ?: kotlin.collections.emptyMap()
        val userId = userService.user.userId
        // Visible only to a configured approver; an applier also needs the approval flag set.
        val nextVisible = listOf("person1", "person2", "person3").any { person ->
          data[person].asPreviewMap()?.get("userId").asPreviewLong() == userId
        } && (!isApplier(contract) || readApprovalFlag(hasApprovalFlag))
        setApprovalVisible(approvalVisible, nextVisible)
      }
    } catch (error: Throwable) {
      // Any error hides the approval panel.
      setApprovalVisible(approvalVisible, false)
      previewLogger.warn("[ContractPreviewPage] getApprovalSetting error", error.message)
    }
  }
}

private suspend fun checkPermission(
  book: MutableState<PreviewBookInfo>,
  canManage: MutableState<Boolean>
) {
  if (readBook(book).bookId <= 0) {
    setCanManage(canManage, false)
  } else {
    val allowed = try {
      val contacts = withContext(Dispatchers.IO) {
        bookService.getBookContacts(readBook(book).bookId)
      }
      // Either flag name grants management, but only on the entry whose userId matches the current
      // user.
      contacts.any { member ->
        member["userId"].asPreviewLong() == userService.user.userId &&
          (member["isManageContract"].asPreviewBoolean() || member["manageContract"].asPreviewBoolean())
      }
    } catch (error: Throwable) {
      // Any failure fetching contacts denies management instead of keeping the previous value.
      false
    }
    setCanManage(canManage, allowed)
  }
}
