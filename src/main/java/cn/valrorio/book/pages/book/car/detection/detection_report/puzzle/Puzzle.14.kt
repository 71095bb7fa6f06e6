package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// Local paths are returned normalized; remote images are saved into the cache directory.
// Returns an empty string when the source is unusable or the download fails.
internal fun downloadToCache(context: Context, source: String, ext: String): String {
    val src = source.trim()
    if (src.isBlank()) return ""
    // Local paths are checked before the scheme test, so they never go through the download.
    if (src.isLocalPath()) return normalizeLocalPath(src)
    if (!src.startsWith("http://") && !src.startsWith("https://")) return ""

    // A blank extension defaults to jpg.
    val e = ext.ifBlank { "jpg" }
    // The timestamp keeps names distinct across calls for the same URL; the hash only ties the
    // file to its source.
    val output = File(context.cacheDir, "detection_puzzle_${System.currentTimeMillis()}_${abs(src.hashCode())}.$e")
    val conn = URL(src).openConnection() as HttpURLConnection

    return try {
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.instanceFollowRedirects = true
        conn.connect()
        // Returning here from inside try still runs the finally block, so the connection is
        // disconnected on non-2xx responses too.
        if (conn.responseCode !in 200..299) return ""
        conn.inputStream.use { input -> output.outputStream().use { input.copyTo(it) } }
        output.absolutePath
    } catch (ignored: Exception) {
        ""
    } finally {
        conn.disconnect()
    }
}

private fun Any?.parsePdfUrl(): String {
    val map = asRecord()
    return when {
        // The String case comes first, so JSON object text passed as a String is returned
        // unchanged rather than parsed as a record.
        this is String -> this
        map != null -> listOf("pdf", "href", "url", "data").firstNotNullOfOrNull { map[it].asString().takeIf(String::isNotBlank) }.orEmpty()
        else -> ""
    }
}

private fun Any?.parseQrcode(): String {
    val map = asRecord()
    return when {
        this is String -> normalizeCodeImage(this)
        map != null -> listOf("qrcode", "qrcode1", "url", "data")
            .firstNotNullOfOrNull { key ->
                val item = map[key]
                // String values win; otherwise a nested record is searched with the same key
                // order.
                item.asString().takeIf(String::isNotBlank)?.let(::normalizeCodeImage)
                    ?: item.asRecord()?.parseQrcode()?.takeIf(String::isNotBlank)
            }
            .orEmpty()
        else -> ""
    }
}

// Bare base64 payloads are turned into a PNG data URI; URLs, paths and data URIs stay as they are.
private fun normalizeCodeImage(value: String): String {
    val v = value.trim()
    return when {
        v.isBlank() -> ""
        // The order matters: only values that are not data URIs, http(s) URLs or absolute paths
        // are treated as bare base64.
        v.startsWith("data:image") -> v
        v.startsWith("http") -> v
        v.startsWith("/") -> v
        else -> "data:image/png;base64,${Regex("\\s+").replace(v, "")}"
    }
}

private fun Map<String, Any?>.toPuzzleState() =
    PuzzleState(
        shareData = this["shareData"].parseShareData(),
        pdfData = this["pdfData"].parsePdfData(),
        reportInfo = this["info"].parseReportInfo(),
        changtu = this["changtu"].asString()
    )

private fun Any?.parseShareData(): PuzzleShareData {
    val map = asRecord() ?: return PuzzleShareData()
    return PuzzleShareData(map["href"].asString(), map["title"].asString(), map["summary"].asString(), map["imageUrl"].asString(), map["showItems"].asBoolean())
}

private fun Any?.parsePdfData(): PdfShareData {
    val map = asRecord() ?: return PdfShareData()
    return PdfShareData(map["title"].asString(), map["summary"].asString(), map["imageUrl"].asString(), map["type"].asString("PDF"))
}

private fun Any?.parseReportInfo(): PuzzleReportInfo {
    val map = asRecord() ?: run {
        tracePuzzle("parseReportInfo failed raw=${this.traceType()}")
        return PuzzleReportInfo()
    }

    tracePuzzle(
        "parseReportInfo keys=${map.keys.joinToString()} " +
            "skeletonRaw=${map["skeleton"].traceType()} waterRaw=${map["water"].traceType()} fireRaw=${map["fire"].traceType()}"
    )

    val skeleton = map["skeleton"].parseSectionList("skeleton")
    val water = map["water"].parseSectionList("water")
    val fire = map["fire"].parseSectionList("fire")

    tracePuzzle(
        "parseReportInfo result skeleton=${skeleton.traceSectionSummary()} water=${water.traceSectionSummary()} fire=${fire.traceSectionSummary()}"
    )

    return PuzzleReportInfo(
        token = map["token"].asString(),
        number = map["number"].asString(),
        type = map["type"].asString(),
        detectionPersonId = map["detectionPersonId"].asLong(),
        detectionPerson = map["detectionPerson"].asString(),
        detectionIdentity = map["detectionIdentity"].asString(),
        detectionDate = map["detectionDate"].asString(),
        bill = map["bill"].parseReportBill(),
        skeleton = skeleton,
        water = water,
        fire = fire
    )
}

private fun Any?.parseReportBill(): PuzzleReportBill {
    val map = asRecord() ?: return PuzzleReportBill()
    val carInfo = map["carInfo"].asRecord()
    val carImage = map["carImage"].asRecord()
    return PuzzleReportBill(
        carInfo = PuzzleReportBillCarInfo(carInfo?.get("pinpai").asString(), carInfo?.get("chexi").asString(), carInfo?.get("chexing").asString()),
        carImage = PuzzleReportBillCarImage(carImage?.get("first").asString()),
        carVIN = map["carVIN"].asString(),
        firstLicenceDate = map["firstLicenceDate"].asString()
    )
}

private fun Any?.parseSectionList(key: String = ""): List<PuzzleReportSection> {
    val source = asValueList()
    tracePuzzle("parseSectionList[$key] raw=${this.traceType()} sourceSize=${source.size}")
    if (source.isEmpty()) {
        tracePuzzle("parseSectionList[$key] empty source")
        return emptyList()
    }

    val sections = source.mapNotNull { it.parseSectionOrNull() }
    // Sections are kept only if at least one of them has sub-items; status-only results fall
    // through to the item check.
    if (sections.any { it.items.isNotEmpty() }) {
        tracePuzzle("parseSectionList[$key] section result=${sections.traceSectionSummary()} firstNames=${sections.firstItems().take(6).joinToString { it.name }}")
        return sections
    }

    // No section carries sub-items: if every entry is an item itself, wrap them in one section.
    val directItems = source.mapNotNull { it.parseSubItemOrNull() }
    tracePuzzle("parseSectionList[$key] directItems=${directItems.size}/${source.size}")
    // All entries must parse as items, e.g. 2 of 3 is rejected; the wrapping section takes the
    // first non-blank item status.
    if (directItems.isNotEmpty() && directItems.size == source.size) {
        return listOf(PuzzleReportSection(directItems.firstOrNull { it.status.isNotBlank() }?.status.orEmpty(), directItems)).also {
            tracePuzzle("parseSectionList[$key] direct result=${it.traceSectionSummary()} names=${directItems.take(6).joinToString { item -> item.name }}")
        }
    }

    tracePuzzle("parseSectionList[$key] empty result")
    // This can still hold status-only sections, not only an empty list.
    return sections
}

private fun Any?.parseSectionOrNull(): PuzzleReportSection? {
    val map = asRecord() ?: return null
    val status = map.firstString("status", "result", "level", "detectionStatus", "value")
    val items = map.firstValue("items", "list", "children", "subItems", "subList", "data").parseSubItemList()
    if (status.isBlank() && items.isEmpty()) return null
    return PuzzleReportSection(status, items)
}

private fun Any?.parseSubItemList(): List<PuzzleReportSubItem> =
    asValueList().mapNotNull { it.parseSubItemOrNull() }

private fun Any?.parseSubItemOrNull(): PuzzleReportSubItem? {
    val map = asRecord() ?: return null
    val name = map.firstString("name", "title", "label", "itemName", "detectionName", "partName", "key")
    val status = map.firstString("status", "result", "level", "detectionStatus", "value")
    // An entry with only a name or only a status is still kept.
    if (name.isBlank() && status.isBlank()) return null
    return PuzzleReportSubItem(name, status)
}

/**
 * The first non-null value wins even when empty, so "items": [] stops the lookup before "list" is
 * tried.
 */
private fun Map<String, Any?>.firstValue(vararg keys: String): Any? =
    keys.firstNotNullOfOrNull { key -> this[key] }

/**
 * Unlike firstValue, blank strings are skipped and the next key is tried.
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String =
    keys.firstNotNullOfOrNull { key -> this[key].asString().takeIf(String::isNotBlank) }.orEmpty()

// Accepts a list, a JSONArray or JSON text; a single JSON object becomes a one-element list.
private fun Any?.asValueList(): List<Any?> =
    when (this) {
        is List<*> -> this as List<Any?>
        is JSONArray -> this.toListValue()
        is String -> {
            val text = this.trim()
            when {
                text.isBlank() -> emptyList()
                // Malformed JSON gives an empty list instead of throwing.
                text.startsWith("[") -> runCatching { JSONArray(text).toListValue() }.getOrDefault(emptyList())
                text.startsWith("{") -> runCatching { listOf(JSONObject(text).toMapValue()) }.getOrDefault(emptyList())
                else -> emptyList()
            }
        }
        else -> emptyList()
    }

private fun Any?.asRecord(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> this.toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
