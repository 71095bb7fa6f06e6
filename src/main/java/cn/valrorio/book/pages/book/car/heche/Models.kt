/*
 * Turns loosely typed JSON or map data into the heche model types (entries, transfer items, people
 * and money fields), deep-copies them, builds default entries and turns them back into plain maps.
 * Parsing runs raw value, then asHecheMap or asHecheList, then per-field coercion through the
 * asHeche* helpers, which fall back to defaults instead of throwing, so malformed input still
 * yields a filled-in object. toHecheEntry drives the nested converters, and cloneHeche and the
 * toPlainMap extensions follow the same nesting for copying and serializing. An entry parsed from
 * a map or made by createHecheDefault holds at least one item in each of items, items2 and items3.
 */
package cn.valrorio.book.pages.book.car.heche

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both Kotlin null and JSONObject.NULL give the default. Maps, arrays and other objects also give
 * the default, not their toString.
 */
fun Any?.asHecheString(defaultValue: String = ""): String =
  when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
  }

/**
 * Strings are parsed as doubles and then truncated, so "12.9" gives 12 and "-3.7" gives -3.
 * Unparsable text gives the default, and a Boolean gives 1 or 0.
 */
fun Any?.asHecheLong(defaultValue: Long = 0L): Long =
  when (this) {
    is Number -> toLong()
    is String -> toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
  }

fun Any?.asHecheInt(defaultValue: Int = 0): Int =
  when (this) {
    is Number -> toInt()
    is String -> toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
  }

fun Any?.asHecheDouble(defaultValue: Double = 0.0): Double =
  when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull() ?: defaultValue
    is Boolean -> if (this) 1.0 else 0.0
    else -> defaultValue
  }

/**
 * Only a trimmed "true" in any case, or "1", counts as true. Any other string, such as "yes",
 * gives false rather than defaultValue. Only null and non-scalar values reach the default.
 */
fun Any?.asHecheBoolean(defaultValue: Boolean = false): Boolean =
  when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> trim().lowercase() == "true" || trim() == "1"
    else -> defaultValue
  }

// Strings are parsed as JSON arrays; anything unparsable yields an empty list.
fun Any?.asHecheList(): List<Any?> =
  when (this) {
    null -> emptyList()
    is JSONArray -> (0 until length()).map { index -> opt(index) }
    is Array<*> -> toList()
    is List<*> -> this
    is String -> runCatching { JSONArray(this).asHecheList() }.getOrDefault(emptyList())
    else -> emptyList()
  }

// Strings are parsed as JSON objects; anything unparsable yields null.
fun Any?.asHecheMap(): Map<String, Any?>? =
  when (this) {
    null -> null
    is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is String ->
      runCatching { JSONObject(this).asHecheMap() }.getOrNull()
    else -> null
  }

/**
 * NaN and infinities show as "0". Magnitudes under 1e-7 are zeroed so they print "0". Examples:
 * 12.5 becomes "12.50" and then "12.5"; 3.0 becomes "3.00" and then "3"; 1.256 rounds to "1.26".
 */
fun formatAmount(value: Double): String {
  if (!value.isFinite()) return "0"
  val normalized = if (abs(value) < 1e-7) 0.0 else value
  // Two decimals, then drop a trailing ".00" or a single trailing zero.
  return String.format(Locale.US, "%.2f", normalized)
    .replace(Regex("\\.00$"), "")
    .replace(Regex("(\\.\\d)0$"), "$1")
}

/**
 * Unlike formatAmount, this keeps full precision and avoids exponent notation. For example 1e10
 * becomes "10000000000" rather than "1.0E10", and 0.125 stays "0.125". Non-finite values give an
 * empty string.
 */
private fun toCleanString(value: Double): String {
  if (!value.isFinite()) return ""
  val normalized = if (abs(value) < 1e-7) 0.0 else value
  return BigDecimal(normalized.toString()).stripTrailingZeros().toPlainString()
}

/**
 * The value is read as a string and then parsed, so numeric and text values both work. A blank
 * value keeps the name, or "0", with an empty value. Otherwise a blank name falls back to the
 * formatted amount. For example {"value": 12.50} gives name "12.5" and value "12.5", while
 * {"value": "abc"} parses to 0.0 and gives "0" and "0".
 */
fun toMoneyField(raw: Any?): MoneyField {
  val item = raw.asHecheMap().orEmpty()
  val value = item["value"].asHecheString().asHecheDouble()
  return if (item["value"].asHecheString().isBlank()) {
    MoneyField(item["name"].asHecheString().ifBlank { "0" }, "")
  } else {
    MoneyField(
      item["name"].asHecheString().ifBlank { formatAmount(value) },
      toCleanString(value),
    )
  }
}

/**
 * Missing fields become userId 0 and empty strings, so a null or unparsable person still produces
 * an object.
 */
fun toHechePerson(raw: Any?): HechePerson {
  val item = raw.asHecheMap().orEmpty()
  return HechePerson(
    userId = item["userId"].asHecheLong(),
    name = item["name"].asHecheString(),
    portrait = item["portrait"].asHecheString(),
  )
}

/**
 * A missing or blank payType becomes "其他", the same default createTransferItem uses.
 */
fun toTransferItem(raw: Any?): HecheTransferItem {
  val item = raw.asHecheMap().orEmpty()
  return HecheTransferItem(
    money = toMoneyField(item["money"]),
    remainder = toMoneyField(item["remainder"]),
    payStatus = item["payStatus"].asHecheString(),
    payDate = item["payDate"].asHecheString(),
    payType = item["payType"].asHecheString().ifBlank { "其他" },
    payTypeId = item["payTypeId"].asHecheLong(),
    payer = toHechePerson(item["payer"]),
  )
}

fun toHecheEntry(raw: Any?): HecheEntry {
  // An already-built entry is deep-copied instead of being read as a map.
  if (raw is HecheEntry) return cloneHeche(raw)
  val item = raw.asHecheMap().orEmpty()
  // An empty or missing list is replaced by one default item, so each of the three lists holds at
  // least one item.
  val items = item["items"].asHecheList().map(::toTransferItem).ifEmpty { listOf(HecheTransferItem()) }
  val items2 = item["items2"].asHecheList().map(::toTransferItem).ifEmpty { listOf(HecheTransferItem()) }
  val items3 = item["items3"].asHecheList().map(::toTransferItem).ifEmpty { listOf(HecheTransferItem()) }
  val payStatus = item["payStatus"].asHecheString()
  return HecheEntry(
    hecheId = item["hecheId"].asHecheLong(),
    ownerId = item["ownerId"].asHecheLong(),
    allMoney = toMoneyField(item["allMoney"]),
    allProfit = toMoneyField(item["allProfit"]),
    reback = item["reback"].asHecheBoolean(),
    payStatus = payStatus,
    hechePerson = toHechePerson(item["hechePerson"]),
    payDate = item["payDate"].asHecheString(),
    ifCount = item["ifCount"].asHecheBoolean(),
    items = items,
    items2 = items2,
    items3 = items3,
    remarks = item["remarks"].asHecheString(),
    imgList = item["imgList"].asHecheList().map { value -> value.asHecheString() }.filter(String::isNotBlank),
    // Without an explicit flag, a fully paid entry with at most one item counts as off-child.
    isOffChildItem =
      when {
        // The derived flag counts the padded items list, so an entry with no items counts as one
        // item. For example payStatus "已付清" with one item gives true, and with two items gives
        // false. An explicit non-blank value always wins.
        !item.containsKey("isOffChildItem") || item["isOffChildItem"].asHecheString().isBlank() ->
          payStatus == "已付清" && items.size <= 1
        else -> item["isOffChildItem"].asHecheBoolean()
      },
  )
}

fun toHecheList(raw: Any?): List<HecheEntry> = raw.asHecheList().map(::toHecheEntry)

fun cloneMoney(item: MoneyField): MoneyField = item.copy()

fun clonePerson(item: HechePerson): HechePerson = item.copy()

/**
 * copy() is shallow, so each nested MoneyField and the payer are copied explicitly rather than
 * shared with the source.
 */
fun cloneTransferItem(item: HecheTransferItem): HecheTransferItem =
  item.copy(
    money = cloneMoney(item.money),
    remainder = cloneMoney(item.remainder),
    payer = clonePerson(item.payer),
  )

/**
 * Each item list and imgList is rebuilt, so adding to or replacing items in the clone leaves the
 * source's lists unchanged.
 */
fun cloneHeche(item: HecheEntry): HecheEntry =
  item.copy(
    allMoney = cloneMoney(item.allMoney),
    allProfit = cloneMoney(item.allProfit),
    hechePerson = clonePerson(item.hechePerson),
    items = item.items.map(::cloneTransferItem),
    items2 = item.items2.map(::cloneTransferItem),
    items3 = item.items3.map(::cloneTransferItem),
    imgList = item.imgList.toList(),
  )

fun cloneHecheList(list: List<HecheEntry>): List<HecheEntry> = list.map(::cloneHeche)

fun createPerson(
  userId: Long,
  name: String,
  portrait: String,
): HechePerson = HechePerson(userId = userId, name = name, portrait = portrait)

/**
 * The payer is cloned so the item does not hold the caller's HechePerson instance.
 */
fun createTransferItem(
  date: String,
  payType: String,
  payer: HechePerson,
): HecheTransferItem =
  HecheTransferItem(
    money = MoneyField(),
    remainder = MoneyField(),
    payStatus = "",
    payDate = date,
    payType = payType.ifBlank { "其他" },
    payTypeId = 0L,
    payer = clonePerson(payer),
  )

/**
 * Builds an unsaved entry (hecheId 0) whose owner is also its hechePerson. Each of the three lists
 * gets one blank item paid by the owner, and isOffChildItem starts true.
 */
fun createHecheDefault(
  date: String,
  owner: HechePerson,
  payType: String,
): HecheEntry {
  return HecheEntry(
    hecheId = 0L,
    ownerId = owner.userId,
    allMoney = MoneyField(),
    allProfit = MoneyField(),
    reback = false,
    payStatus = "",
    hechePerson = clonePerson(owner),
    payDate = date,
    ifCount = false,
    items = listOf(createTransferItem(date, payType, owner)),
    items2 = listOf(createTransferItem(date, payType, owner)),
    items3 = listOf(createTransferItem(date, payType, owner)),
    remarks = "",
    imgList = emptyList(),
    isOffChildItem = true,
  )
}

/**
 * The current local time is appended to the given date text as is, without checking the date's
 * format.
 */
fun getNowDateTimeString(date: String): String = "$date ${SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())}"

/**
 * The result is formatted in the device's default time zone.
 */
fun todayDateString(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

fun toPlainMoney(item: MoneyField): Map<String, Any?> = item.toPlainMap()

fun toPlainPerson(item: HechePerson): Map<String, Any?> = item.toPlainMap()

fun toPlainTransferItem(item: HecheTransferItem): Map<String, Any?> = item.toPlainMap()

fun toPlainHeche(item: HecheEntry): Map<String, Any?> = item.toPlainMap()

/**
 * Writes the same keys that toHecheEntry reads, with nested models turned into maps as well, so
 * the output can be fed back through toHecheEntry.
 */
fun HecheEntry.toPlainMap(): Map<String, Any?> =
  mapOf(
    "hecheId" to hecheId,
    "ownerId" to ownerId,
    "allMoney" to allMoney.toPlainMap(),
    "allProfit" to allProfit.toPlainMap(),
    "reback" to reback,
    "payStatus" to payStatus,
    "hechePerson" to hechePerson.toPlainMap(),
    "payDate" to payDate,
    "ifCount" to ifCount,
    "items" to items.map { it.toPlainMap() },
    "items2" to items2.map { it.toPlainMap() },
    "items3" to items3.map { it.toPlainMap() },
    "remarks" to remarks,
    "imgList" to imgList.toList(),
    "isOffChildItem" to isOffChildItem,
  )

fun MoneyField.toPlainMap(): Map<String, Any?> =
  mapOf("name" to name, "value" to value)

fun HechePerson.toPlainMap(): Map<String, Any?> =
  mapOf("userId" to userId, "name" to name, "portrait" to portrait)

fun HecheTransferItem.toPlainMap(): Map<String, Any?> =
  mapOf(
    "money" to money.toPlainMap(),
    "remainder" to remainder.toPlainMap(),
    "payStatus" to payStatus,
    "payDate" to payDate,
    "payType" to payType,
    "payTypeId" to payTypeId,
    "payer" to payer.toPlainMap(),
  )
