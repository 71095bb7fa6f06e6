package cn.valrorio.book.pages.book.car.claim_settlement

import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.getServiceRegistry
import cn.valrorio.common.services.getBookService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("BookCarClaimSettlement")

/**
 * The first entry is checked by default. The battery report appears only for isXny. The inspection
 * report is always last, so isXny gives 5 entries and otherwise 4.
 */
private fun shareSelectorList(isXny: Boolean): List<ClaimSettlementShareSelectorItem> {
  val list = mutableListOf(
    ClaimSettlementShareSelectorItem(label = "出险记录", checked = true),
    ClaimSettlementShareSelectorItem(label = "维保记录"),
    ClaimSettlementShareSelectorItem(label = "里程记录"),
  )
  if (isXny) {
    list.add(ClaimSettlementShareSelectorItem(label = "电池报告"))
  }
  list.add(ClaimSettlementShareSelectorItem(label = "检测报告"))
  return list
}

// Uses the route data first, then the cached bill of a bill service, then the bill detail API.
private suspend fun resolveClaimSettlementForPage(
  pageParams: ClaimSettlementPageParams,
): ClaimSettlementData {
  val settlementModel = pageParams.claimSettlement
  logger.warn(
    "[ClaimSettlementChain] page init",
    "billId=${pageParams.billId}, raw=${pageParams.rawClaimSettlement.claimRawSummary()}, parsed=${settlementModel.claimSummary()}",
  )
  // Route data wins when it already has claim data. A non-positive billId cannot be looked up, so
  // the route data is returned even if it is empty.
  if (settlementModel.hasClaimData() || pageParams.billId <= 0L) {
    logger.warn("[ClaimSettlementChain] render branch", settlementModel.claimSummary())
    return settlementModel
  }

  val registeredBillService = getServiceRegistry().getBillService(pageParams.billId)
  // The singleton is used only when it holds this same bill, so another bill's claim data is never
  // shown.
  val singletonService = BillService.getInstance().takeIf { it.getBill().billId == pageParams.billId }
  val billService = registeredBillService ?: singletonService
  val bill = billService?.getBill()
  val serviceRaw = bill?.claimSettlement
  val serviceResolved = resolveClaimSettlement(serviceRaw)
  logger.warn(
    "[ClaimSettlementChain] service fallback",
    "registered=${registeredBillService != null}, singleton=${singletonService != null}, raw=${serviceRaw.claimRawSummary()}, parsed=${serviceResolved.claimSummary()}",
  )
  if (serviceResolved.hasClaimData()) {
    logger.warn("[ClaimSettlementChain] render branch", serviceResolved.claimSummary())
    return serviceResolved
  }

  // The API call is keyed by billId, so the singleton is usable here even when it holds a
  // different bill.
  val service = billService ?: BillService.getInstance()
  val bookId = pageParams.bookId.takeIf { it > 0L } ?: getBookService().getBookId()
  // A failed request gives a null detail. The API result is then returned as the final answer even
  // when it has no claim data.
  val rawBillDetail = runCatching {
    withContext(Dispatchers.IO) {
      service.getRawBillDetail(
        billId = pageParams.billId,
        bookId = bookId,
      )
    }
  }.getOrNull()
  val apiRaw = rawBillDetail.findClaimSettlementRaw()
  val apiResolved = resolveClaimSettlement(apiRaw)
  logger.warn(
    "[ClaimSettlementChain] api fallback",
    "detail=${rawBillDetail != null}, raw=${apiRaw.claimRawSummary()}, parsed=${apiResolved.claimSummary()}",
  )
  logger.warn("[ClaimSettlementChain] render branch", apiResolved.claimSummary())
  return apiResolved
}

private fun Map<String, Any?>.toClaimSettlementPageParams(): ClaimSettlementPageParams {
  val params = this
  // A nested "data" or "params" map is used only when it carries claim route fields. Otherwise the
  // top-level map is the payload.
  val payload = listOfNotNull(
    params["data"].asMap(),
    params["params"].asMap(),
  ).firstOrNull { it.hasClaimRouteFields() } ?: params
  val target = payload["target"].asMap()
  val selectorRaw = payload.findClaimSettlementRaw()
    ?: params.takeIf { it !== payload }?.findClaimSettlementRaw()
  val resolvedSettlement = resolveClaimSettlement(selectorRaw)
  val bill = payload["bill"].asMap().orEmpty()
  // billId is taken from the payload first, then the top-level params, then the nested bill map.
  val rawBillId = payload["billId"].asLong(
    defaultValue = params["billId"].asLong(defaultValue = bill["billId"].asLong()),
  )
  val billId = rawBillId.takeIf { it > 0L }
  val billService = billId?.let { getServiceRegistry().getBillService(it) }
  val currentBill = billService?.getBill()
  // An external bidding price of null or blank falls back to the hall price, then to "".
  val fallbackClaimCarPrice = (currentBill?.externalBiddingPrice ?: "").ifBlank { currentBill?.hallPrice ?: "" }
  logger.warn(
    "[ClaimSettlementChain] route parse",
    "keys=${payload.keys.sorted().joinToString(",")}, raw=${selectorRaw.claimRawSummary()}, parsed=${resolvedSettlement.claimSummary()}",
  )
  return ClaimSettlementPageParams(
    type = payload["type"].asString(defaultValue = "查看"),
    billId = rawBillId,
    bookId = payload["bookId"].asLong(
      defaultValue = params["bookId"].asLong(defaultValue = bill["bookId"].asLong(defaultValue = getBookService().getBookId())),
    ),
    carSystem = payload["carSystem"].asString(
      defaultValue = bill["carSystem"].asString(
        defaultValue = currentBill?.carSystem ?: "",
      ),
    ),
    billType = payload["billType"].asString(
      defaultValue = bill["billType"].asString(
        defaultValue = currentBill?.billType ?: "",
      ),
    ),
    firstLicenseDate = payload["firstLicenceDate"].asString(
      defaultValue = bill["firstLicenceDate"].asString(
        defaultValue = bill["firstLicenseDate"].asString(defaultValue = currentBill?.firstLicenceDate ?: ""),
      ),
    ),
    departureDate = payload["departureDate"].asString(
      defaultValue = bill["departureDate"].asString(defaultValue = currentBill?.departureDate ?: ""),
    ),
    carType = payload["carType"].asString(
      defaultValue = bill["carType"].asString(defaultValue = currentBill?.carType ?: ""),
    ),
    truckType = payload["truckType"].asString(
      defaultValue = bill["truckType"].asString(defaultValue = currentBill?.truckType ?: ""),
    ),
    seatCount = payload["zuoweishu"].asString(
      defaultValue = payload["zuowei"].asString(
        defaultValue = bill["zuoweishu"].asString(
          defaultValue = bill["zuowei"].asString(defaultValue = currentBill?.zuoweishu ?: ""),
        ),
      ),
    ),
    claimCarPrice = listOf("carPrice", "zhidaojia", "price", "externalBiddingPrice", "hallPrice")
      .firstNotNullOfOrNull { key -> payload[key].asString(defaultValue = bill[key].asString()).takeIf(String::isNotBlank) }
      ?: fallbackClaimCarPrice,
    isXny = payload["isXny"].asBoolean(),
    claimSettlement = resolvedSettlement,
    rawClaimSettlement = selectorRaw,
    canModifyClaimSettlement = payload["canModifyInfo"]?.asBoolean() ?: true,
    canModifyMaintenance = (payload["modifyMaintenance"] ?: payload["modifyClaimSettlement"])?.asBoolean() ?: true,
    callbackId = payload["callbackId"].asString(defaultValue = payload["event"].asString()),
    targetClosing = payload["closed"].asBoolean(defaultValue = bill["closed"].asBoolean(defaultValue = currentBill?.closed ?: false)),
    taskTitle = target?.get("name").asString(),
    hasTaskTarget = target != null,
    showOverviewAuth = payload.containsKey("overviewAuth"),
    overviewAuth = payload["overviewAuth"].asBoolean(defaultValue = true),
  )
}

/**
 * For example, bookId 3, billId 7, callbackId "cb" and type "查看" give
 * "claim-settlement:3:7:cb:查看".
 */
private fun ClaimSettlementPageParams.pageCacheKey(): String =
  "claim-settlement:$bookId:$billId:$callbackId:$type"
