package cn.valrorio.book.pages.book.common.contract_filter

import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.services.BookService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadContractContacts(bookId: Long, logger: Logger): List<ContractFilterContact> {
  if (bookId <= 0L) return emptyList()
  return try {
    Uni.showLoading("加载中...")
    val contacts = withContext(Dispatchers.IO) {
      bookContactService.getContacts(bookId)
    }
    val fallback = contacts
      .toContractFilterContacts()
    // Hidden before the realname lookup, which swallows its own errors and returns the fallback
    // list, so failure there shows no toast.
    Uni.hideLoading()
    attachRealname(fallback, logger)
  } catch (e: Exception) {
    // Also hidden here so a failed contact fetch does not leave the loading indicator up.
    Uni.hideLoading()
    logger.error("[ContractFilter] loadContacts failed", e.message ?: "")
    Uni.showFailToast("网络异常，请稍候再试")
    emptyList()
  }
}

private suspend fun attachRealname(
  baseList: List<ContractFilterContact>,
  logger: Logger
): List<ContractFilterContact> {
  if (baseList.isEmpty()) return baseList
  return try {
    val resp = withContext(Dispatchers.IO) {
      val http = httpManager
      val payload = mapOf("userIds" to baseList.map { it.userId })
      http.post("contract/get/personalAuthInfos", payload)
    }
    
    val authList: List<ContractPersonalAuthInfo> = toPersonalAuthList(resp["data"])

    val nameMap: Map<Long, ContractPersonalAuthInfo> = authList.associateBy { it.userId }
    // An empty auth result leaves every fallback name unchanged.
    if (nameMap.isEmpty()) return baseList
    // Once any auth info comes back, a contact with no matching entry gets an empty name rather
    // than keeping its fallback name.
    baseList.map { item ->
      item.copy(
        name = nameMap[item.userId]?.name.orEmpty()
      )
    }
  } catch (e: Exception) {
    logger.error("[ContractFilter] attachRealname failed", e.message ?: "")
    baseList
  }
}

private suspend fun loadBookOptions(
  bookId: Long,
  selectedLinks: List<ContractFilterLink>,
  logger: Logger
): List<ContractFilterBookOption> {
  if (bookId <= 0L) return emptyList()
  val selectedIds = selectedLinks.map { it.bookId }.toSet()
  return try {
    val links = withContext(Dispatchers.IO) {
      bookService.getBookLinks(bookId)
    }
    // Duplicate bookIds keep the first entry.
    links
      .mapNotNull { bookLink: BookService.BookServiceBookItem ->
        val linkBookId: Long = bookLink.bookId
        val linkBookName: String = bookLink.bookName.trim()
        // Skips non-positive ids and names that are blank after trimming.
        if (linkBookId <= 0L || linkBookName.isBlank()) return@mapNotNull null
        ContractFilterBookOption(
          bookId = linkBookId,
          text = linkBookName,
          selected = linkBookId in selectedIds
        )
      }
      .distinctBy { bookOption -> bookOption.bookId }
  } catch (e: Exception) {
    logger.error("[ContractFilter] getBookLinks failed", e.message ?: "")
    emptyList<ContractFilterBookOption>()
  }
}
