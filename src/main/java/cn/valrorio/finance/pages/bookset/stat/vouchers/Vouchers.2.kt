package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun noopUnit() = Unit

fun ignoreEvent(key: String, data: Map<String, Any?>) = Unit

private fun readBsId(state: MutableLongState): Long = state.longValue

private fun readVidList(state: MutableState<List<String>>): List<String> = state.value

private fun readParam(state: MutableState<VoucherParam>): VoucherParam = state.value

private fun readPageInfo(state: MutableState<VouchersPageInfo>): VouchersPageInfo = state.value

private fun readVoucherList(state: MutableState<List<VoucherItemData>>): List<VoucherItemData> =
  state.value

private fun readFlagOne(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagOne(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagTwo(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagThree(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

private fun readPageIndex(state: MutableIntState): Int = state.intValue

// Falls back to the last stored bookset id when no bookset is currently selected.
private suspend fun ensureContext(bsId: MutableLongState): Long {
  val currentBsId = booksetManagerService.getCurrentBsId()
  if (currentBsId > 0) {
    writeBsId(bsId, currentBsId)
    return currentBsId
  }
  // A storage failure or a value that cannot be read falls back to 0, so getList then returns
  // false.
  val lastBsId = runCatching { asLong(StorageUtil.getInstance().getSync("lastBooksetId", 0L)) }
    .getOrElse { 0L }
  writeBsId(bsId, lastBsId)
  return lastBsId
}

private fun buildRequest(
  uid: Long,
  bsId: MutableLongState,
  param: MutableState<VoucherParam>,
  vidsJson: String,
  pageNum: Int,
  pageSize: Int
): Map<String, Any?> {
  return mapOf(
    "uid" to uid,
    "bsId" to readBsId(bsId),
    "vids" to vidsJson,
    "dtype" to readParam(param).dtype,
    "sdate" to readParam(param).sdate,
    "edate" to readParam(param).edate,
    "vType" to readParam(param).vType,
    "appr" to readParam(param).appr,
    "maker" to readParam(param).maker,
    "code" to readParam(param).code,
    "order" to readParam(param).order,
    "asc" to readParam(param).asc,
    "keyword" to readParam(param).keyword,
    "pageNum" to pageNum,
    "pageSize" to pageSize
  )
}

private fun updateList(
  vouchers: MutableState<List<VoucherItemData>>,
  pageInfo: MutableState<VouchersPageInfo>,
  operation: String,
  data: Map<String, Any?>?
) {
  // Entries that are not maps, or that toVoucherItemData turns into null, are dropped.
  val listItems = asList(data?.get("vouchers"))
    .mapNotNull { item -> asMap(item) }
    .mapNotNull(::toVoucherItemData)

  val nextPageInfo = toPageInfo(asMap(data?.get("pageInfo")))
  // Reload and refresh replace the whole list, so a response without vouchers leaves it empty.
  if (operation == "reload" || operation == "refresh") {
    writeVoucherList(vouchers, listItems)
    writePageInfo(pageInfo, nextPageInfo)
    return
  }

  // Loading more: replace items with a matching id, append the rest.
  val existing = readVoucherList(vouchers).toMutableList()
  listItems.forEach { item ->
    val index = existing.indexOfFirst { current -> current.id == item.id }
    // Replacing by id keeps an item from appearing twice when it shows up again on a later page.
    if (index >= 0) existing[index] = item else existing.add(item)
  }
  writeVoucherList(vouchers, existing)
  writePageInfo(pageInfo, nextPageInfo)
}

private suspend fun getList(
  uid: Long,
  log: Logger,
  bsId: MutableLongState,
  vouchers: MutableState<List<VoucherItemData>>,
  pageInfo: MutableState<VouchersPageInfo>,
  param: MutableState<VoucherParam>,
  operation: String
): Boolean {
  val resolvedBsId = readBsId(bsId).takeIf { it > 0 } ?: ensureContext(bsId)
  // Returns false without a request when no positive user or bookset id is available.
  if (uid <= 0 || resolvedBsId <= 0) return false

  // "load" asks for the page after those already held, so the 20 here must match the pageSize of
  // 20 sent in the request. Other operations reuse the stored page number.
  val requestPageNum = when (operation) {
    "load" -> 1 + floorPage(readVoucherList(vouchers).size, 20)
    "refresh", "reload" -> 1
    else -> readPageInfo(pageInfo).pageNum
  }
  val currentPageInfo = readPageInfo(pageInfo)
  // The requested page number is stored before the request, so it stays set even when the request
  // fails.
  writePageInfo(pageInfo, currentPageInfo.copy(pageNum = requestPageNum))

  return try {
    val res = withContext(Dispatchers.IO) {
      // The vids filter is always sent as an empty JSON array.
      val req = buildRequest(uid, bsId, param, "[]", requestPageNum, 20)
      httpManager.post("finance/stat/voucher/query", req)
    }
    if (responseCode(res) == 200) {
      updateList(vouchers, pageInfo, operation, asMap(res["data"]))
      true
    } else {
      false
    }
  } catch (e: Exception) {
    log.error("[StatVouchers] getList failed", e.message ?: e)
    false
  }
}
