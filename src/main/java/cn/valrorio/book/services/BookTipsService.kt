/*
 * Fetches per-book attention counts for cars in stock or already sold, and turns the reply's data
 * map into a TipsInfo. Both public calls go through getTips, which sends the user id, the book id
 * and a sale-status label, then hands the data map to toTipsInfo to be read field by field. One
 * lazily created instance is shared through bookTipsService and a Java-facing getter.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.TipsInfo
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import org.json.JSONObject

/** Counts of a book's cars that need attention (sale period, inspection, insurance, papers, alarms), by sale status. */
class BookTipsService private constructor() {
  /**
   * Asks for counts of cars still in stock; the label is sent unchanged as saleStatus.
   */
  suspend fun getStockTips(bookId: Long): TipsInfo = getTips(bookId, "库存")

  /**
   * Asks for counts of sold cars, using the same request with the sold label.
   */
  suspend fun getSoldTips(bookId: Long): TipsInfo = getTips(bookId, "已售")

  // A missing user or book gives empty counts without a request; a failed reply gives empty counts too.
  private suspend fun getTips(bookId: Long, saleStatus: String): TipsInfo {
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L) return TipsInfo()
    val response = httpManager.post<Map<String, Any?>>(
      "bill/get/tips",
      mapOf("userId" to userId, "bookId" to bookId, "saleStatus" to saleStatus)
    )
    if (response.responseCode() != 200) return TipsInfo()
    return response.mapValue("data")?.toTipsInfo() ?: TipsInfo()
  }

  companion object {
    @Volatile
    private var instance: BookTipsService? = null

    fun getInstance(): BookTipsService =
      instance ?: synchronized(this) { instance ?: BookTipsService().also { instance = it } }
  }
}

val bookTipsService = BookTipsService.getInstance()

/**
 * Each field is looked up by the server's exact key and converted with asInt or asBoolean; a
 * renamed key on either side is not matched.
 */
internal fun Map<String, Any?>.toTipsInfo(): TipsInfo {
  return TipsInfo(
    salePeriod = asInt(this["salePeriod"]),
    showProcedureMat = asBoolean(this["showProcedureMat"]),
    compulsoryInsuranceOut = asInt(this["compulsoryInsuranceOut"]),
    showCompulsoryInsurance = asBoolean(this["showCompulsoryInsurance"]),
    showSalePeriod = asBoolean(this["showSalePeriod"]),
    procedureMat = asInt(this["procedureMat"]),
    commercialInsuranceOut = asInt(this["commercialInsuranceOut"]),
    compulsoryInsurance = asInt(this["compulsoryInsurance"]),
    showCommercialInsurance = asBoolean(this["showCommercialInsurance"]),
    annualInspection = asInt(this["annualInspection"]),
    commercialInsurance = asInt(this["commercialInsurance"]),
    annualInspectionOut = asInt(this["annualInspectionOut"]),
    alarm = asInt(this["alarm"]),
    showAnnualInspection = asBoolean(this["showAnnualInspection"])
  )
}

/**
 * Turns nested JSONObjects into maps recursively and JSONObject.NULL into null; arrays and other
 * values are kept as they are.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  return keys().asSequence().associateWith { key ->
    when (val item = opt(key)) {
      JSONObject.NULL -> null
      is JSONObject -> item.toMap()
      else -> item
    }
  }
}

/**
 * Exposes the shared instance to Java callers under the name getBookTipsServiceCall.
 */
@JvmName("getBookTipsServiceCall") fun getBookTipsService() = bookTipsService
