package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal suspend fun checkDuplicateVinForCarCreate(
  billService: BillService,
  nextVin: String,
  onNavigate: (targetUrl: String, params: Map<String, Any?>) -> Unit,
): Boolean {
  // A blank VIN is never checked for duplicates, and an unanswered or missing check also lets
  // creation continue.
  if (nextVin.isBlank()) return true

  val check = withContext(Dispatchers.IO) {
    billService.checkVin(nextVin)
  }
  if (check == null) return true

  val billId = vinAsLong(check["billId"])
  // A billId of zero or less means no existing car holds this VIN.
  if (billId <= 0L) return true

  val status = vinAsString(check["status"])
  val bill = asVinMap(billService.routeParams["bill"]) ?: emptyMap()
  // The book id comes from the check result first, then the route's bill, then the route's bookId,
  // and finally the current book.
  val defaultBookId =
    vinAsLong(
      check["bookId"],
      vinAsLong(bill["bookId"], vinAsLong(billService.routeParams["bookId"], bookService.bookId))
    )

  // Suspends until the modal's success callback fires. Either button resumes exactly once. True
  // lets the caller continue creating the car, false aborts it.
  return suspendCancellableCoroutine { continuation ->
    Uni.showModal(
      content = "该车架号已在${status}车辆里，确定继续录入吗？",
      showCancel = true,
      cancelText = "去查看",
      confirmText = "继续录入",
      success = { result ->
        if (result.confirm) {
          continuation.resume(true)
        } else {
          // Stop the create flow and open the existing car instead
          continuation.resume(false)
          // Resumes before navigating, so the create flow is told to stop before the edit page for
          // the existing bill opens.
          onNavigate(
            "pages/book/car/create/create",
            mapOf(
              "title" to "修改车辆",
              "bill" to mapOf(
                "billId" to billId,
                "bookId" to defaultBookId
              ),
              "isAssess" to (status == "评估"),
            )
          )
        }
      },
    )
  }
}

private fun createOcrRoutePayload(
  source: Map<String, Any?>?,
  fallbackImage: String,
  callbackId: String
): Map<String, Any?> {
  // Starts from a complete default shape, so the receiver always gets every key even when OCR
  // fails.
  val payload = linkedMapOf<String, Any?>(
    "status" to "success",
    "type" to "drivingLicense",
    "img" to fallbackImage,
    "info" to emptyOcrInfo(),
    "location" to emptyOcrLocation(),
    "event" to callbackId,
    "action" to "记账OCR"
  )

  val status = vinAsString(source?.get("status")).trim()
  // An empty status counts as success. Only a non-empty status other than "200" is an error.
  val hasError = status.isNotEmpty() && status != "200"
  val data = resolveOcrPayloadData(source)

  if (hasError || data == null) {
    payload["status"] = "fail"
    payload["type"] = "vin"
    return payload
  }

  val img = vinAsString(data["img"])
  if (img.isNotBlank()) {
    payload["img"] = img
  }

  // The fields may sit under "info" or directly on the data map itself.
  val info = asVinMap(data["info"]) ?: data
  payload["info"] = mapOf(
    "plateNumber" to vinAsString(info["plateNumber"]),
    "vehicleType" to vinAsString(info["vehicleType"]),
    "owner" to vinAsString(info["owner"]),
    "useCharacter" to vinAsString(info["useCharacter"]),
    "address" to vinAsString(info["address"]),
    "model" to vinAsString(info["model"]),
    "vin" to normalizeVinValue(vinAsString(info["vin"])),
    "engineNumber" to vinAsString(info["engineNumber"]),
    "registerDate" to vinAsString(info["registerDate"]),
    "issueDate" to vinAsString(info["issueDate"])
  )

  val type = vinAsString(data["type"]).trim()
  // Any type other than exactly "drivingLicense" is reported as "vin".
  payload["type"] = if (type == "drivingLicense") type else "vin"

  val location = asVinMap(data["location"])
  if (location != null) {
    payload["location"] = mapOf(
      "province" to vinAsString(location["province"]),
      "city" to vinAsString(location["city"])
    )
  }

  return payload
}

/**
 * Checks the root and its data/result/ocr children first, then one level deeper. The first map
 * that looks like OCR data wins.
 */
private fun resolveOcrPayloadData(source: Any?): Map<String, Any?>? {
  val root = asVinMap(source) ?: return null
  val candidates = listOf(
    root,
    asVinMap(root["data"]),
    asVinMap(root["result"]),
    asVinMap(root["ocr"]),
  )

  candidates.firstOrNull { it != null && isOcrPayloadData(it) }?.let { return it }

  candidates.forEach { candidate ->
    val nested = listOf(candidate?.get("data"), candidate?.get("result"), candidate?.get("ocr"))
    nested.forEach { value ->
      val nestedMap = asVinMap(value)
      if (nestedMap != null && isOcrPayloadData(nestedMap)) return nestedMap
    }
  }

  return null
}

private fun isOcrPayloadData(row: Map<String, Any?>): Boolean {
  // Drops case, hyphens, underscores and spaces, so "Driving_Licence" matches "drivinglicence".
  val type = vinAsString(row["type"]).trim().lowercase().replace(Regex("[-_\\s]"), "")
  if (type == "drivinglicence" || type == "drivinglicense" || type == "vin") return true
  if (asVinMap(row["info"]) != null) return true
  if (vinAsString(row["plateNumber"]).trim().isNotEmpty()) return true
  return normalizeVinValue(vinAsString(row["vin"])).isNotEmpty()
}

private fun emptyOcrInfo(): Map<String, String> {
  return mapOf(
    "plateNumber" to "",
    "vehicleType" to "",
    "owner" to "",
    "useCharacter" to "",
    "address" to "",
    "model" to "",
    "vin" to "",
    "engineNumber" to "",
    "registerDate" to "",
    "issueDate" to ""
  )
}

private fun emptyOcrLocation(): Map<String, String> {
  return mapOf(
    "province" to "",
    "city" to ""
  )
}

private fun normalizeVinValue(value: String): String {
  return value.trim().uppercase().replace(Regex("\\s+"), "")
}

private fun normalizeOcrRegisterDate(value: String): String {
  val text = value.trim()
  if (text.isEmpty()) return ""
  // "20230105" becomes "2023-01-05". Any other format than eight digits or yyyy-MM-dd gives an
  // empty string.
  if (Regex("^\\d{8}$").matches(text)) {
    return "${text.substring(0, 4)}-${text.substring(4, 6)}-${text.substring(6, 8)}"
  }
  if (Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(text)) return text
  return ""
}

private fun normalizeOcrMonthDate(value: String): String {
  val normalized = normalizeOcrRegisterDate(value)
  if (normalized.isEmpty()) return ""
  // Keeps "yyyy-MM", so "2023-01-05" becomes "2023-01".
  return normalized.take(7)
}
