package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import java.net.URLEncoder
import java.util.Locale
import kotlin.text.Charsets

private const val FAPIAO_PREVIEW_URL = "file:///android_res/raw/hybrid/html/fapiao.html"

@Composable
private fun FapiaoSelectActionButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // With a height of 42 and a radius of 21 the button is a pill. Clicks register before padding,
    // so the whole pill responds.
    Box(
        modifier = modifier
            .height(42.dp)
            .background(backgroundColor, RoundedCornerShape(21.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

private fun Map<String, Any?>.toSelectListRouteState(): SelectListRouteState {
    // Fields are read from "param", then "data", then the map itself.
    val source = this["param"].asRecord() ?: this["data"].asRecord() ?: this
    return SelectListRouteState(
        list = source["list"].asAnyList().mapNotNull { it.asRecord()?.toSelectListFapiaoItem() },
        selectedTarget = source["target"].asRecord()?.takeIf { it.isNotEmpty() },
        type = source["type"].asInt(),
        book = source["book"].asRecord().toSelectListBookInfo(),
        bill = source["bill"].asRecord().toSelectListBillInfo(),
        closed = source["closed"].asBoolean()
    )
}

private fun Map<String, Any?>?.toSelectListBookInfo(): SelectListBookInfo {
    // A missing record is read as empty, so every field takes its default.
    val source = this ?: emptyMap()
    return SelectListBookInfo(
        id = source.readField("bookId").asLong(),
        isPrint = source.readField("printFp").asBoolean(),
        isCancel = source.readField("cancelFp").asBoolean()
    )
}

private fun Map<String, Any?>?.toSelectListBillInfo(): SelectListBillInfo {
    val source = this ?: emptyMap()
    return SelectListBillInfo(
        id = source.readField("billId").asLong(),
        raw = source
    )
}

private fun Map<String, Any?>.toSelectListFapiaoItem(): SelectListFapiaoItem {
    return SelectListFapiaoItem(
        id = readField("id").asLong(),
        type = readField("type").asInt(),
        iType = readField("iType").asText(),
        iNo = readField("iNo").asText(),
        iCode = readField("iCode").asText(),
        controlCode = readField("controlCode").asText(),
        invoice = readField("invoice").asText(),
        pdf = readField("pdf").asText(),
        amount = readField("amount").asDouble(),
        isInvalid = readField("isInvalid").asBoolean(),
        redId = readField("redId").asLong(),
        originalId = readField("originalId").asLong(),
        originalNo = readField("originalNo").asText(),
        sName = readField("sName").asText(),
        sCode = readField("sCode").asText(),
        sAddress = readField("sAddress").asText(),
        sPhone = readField("sPhone").asText(),
        makeName = readField("makeName").asText(),
        makeTime = readField("makeTime").asText(),
        isTax = readField("isTax").asBoolean(),
        raw = this
    )
}

private fun rebuildSelectListTabs(list: List<SelectListFapiaoItem>): List<SelectListFapiaoItem> {
    fun countType(type: Int, excludeId: Long): Int {
        // Counts other items of the same type that have a non-blank controlCode; anything sharing
        // this item's id is also left out.
        return list.count { it.type == type && it.id != excludeId && it.controlCode.trim().isNotEmpty() }
    }

    val purchase = mutableListOf<SelectListFapiaoItem>()
    val sale = mutableListOf<SelectListFapiaoItem>()
    val vat = mutableListOf<SelectListFapiaoItem>()
    list.forEach { item ->
        if (item.controlCode.trim().isEmpty()) return@forEach
        // Numbered only when another item of the same type exists; types other than 0, 1, 2 are dropped.
        val sameTypeIndex = when (item.type) {
            // The index is the item's position among kept items of its type, plus one. With two
            // purchase items they become "收购发票" and "收购发票2", because an index of 1 is never shown.
            0 -> if (countType(0, item.id) > 0) purchase.size + 1 else 1
            1 -> if (countType(1, item.id) > 0) sale.size + 1 else 1
            2 -> if (countType(2, item.id) > 0) vat.size + 1 else 1
            else -> return@forEach
        }
        when (item.type) {
            0 -> purchase += item.copy(displayName = item.decorateName(sameTypeIndex))
            1 -> sale += item.copy(displayName = item.decorateName(sameTypeIndex))
            else -> vat += item.copy(displayName = item.decorateName(sameTypeIndex))
        }
    }
    // The result is grouped as purchase, then sale, then VAT, and keeps input order within each
    // group.
    return purchase + sale + vat
}

private fun SelectListFapiaoItem.decorateName(sameTypeIndex: Int): String {
    val base = when (type) {
        0 -> if (sameTypeIndex > 1) "收购发票$sameTypeIndex" else "收购发票"
        1 -> if (sameTypeIndex > 1) "销售发票$sameTypeIndex" else "销售发票"
        else -> {
            val kind = zzsPrefix()
            if (sameTypeIndex > 1) "增值税${kind}发票$sameTypeIndex" else "增值税${kind}发票"
        }
    }
    // If an item is both void and red-reversed, only the void suffix is shown.
    return base + statusSuffix()
}

private fun SelectListFapiaoItem.showBottomAction(): Boolean {
    // The bottom action needs a positive id and a non-blank iNo, and the item must not be void.
    return id > 0L && iNo.trim().isNotEmpty() && !isInvalid
}

private fun SelectListFapiaoItem.typeName(): String {
    return when (type) {
        0 -> "收购"
        1 -> "销售"
        2 -> "增值税"
        else -> ""
    }
}

private fun SelectListFapiaoItem.zzsPrefix(): String {
    return buildString {
        // "028" gets both parts ("电子专用"), "026" gets "电子", "004" gets "专用", and any other code
        // gets nothing.
        if (iType == "026" || iType == "028") append("电子")
        if (iType == "004" || iType == "028") append("专用")
    }
}

private fun SelectListFapiaoItem.navTitle(): String {
    return when (type) {
        0 -> "收购发票 $iNo"
        1 -> "销售发票 $iNo"
        2 -> "增值税${zzsPrefix()}发票 $iNo"
        else -> "选择发票"
    }
}

private fun SelectListFapiaoItem.statusSuffix(): String {
    return when {
        isInvalid -> "(已作废)"
        redId > 0L -> "(已红冲)"
        else -> ""
    }
}

private fun Double.formatInvoiceAmount(): String {
    // NaN and infinite values show as "0". Locale.US pins the separators, so 1234.5 becomes
    // "1,234.50".
    if (!isFinite()) return "0"
    return String.format(Locale.US, "%,.2f", this)
}

private fun SelectListFapiaoItem.webUrl(): String {
    val invoiceUrl = invoice.trim()
    // The invoice link wins over the pdf link. Without either, a positive id falls back to the
    // bundled preview page, and otherwise the result is an empty string.
    if (invoiceUrl.isNotEmpty()) return "https://www.docs-viewer.example/pdf/pdf.html?url=${invoiceUrl.urlEncode()}"
    val pdfUrl = pdf.trim()
    if (pdfUrl.isNotEmpty()) return "https://www.docs-viewer.example/pdf/pdf.html?url=${pdfUrl.urlEncode()}"
    if (id > 0L) return "${FAPIAO_PREVIEW_URL}?id=$id&type=$type"
    return ""
}

private fun String.urlEncode(): String {
    // URLEncoder writes spaces as "+", so they become "%20". A literal plus is already encoded as
    // "%2B", so this replace cannot change it.
    return URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
}

// Tries the plain key first, then the "__" and "__ob_" prefixed variants.
private fun Map<String, Any?>.readField(name: String): Any? {
    return this[name] ?: this["__$name"] ?: this["__ob_$name"]
}

private fun Map<String, Any?>.responseCode(): Int {
    // Long.MIN_VALUE marks a missing or unreadable "code", so "status" is used instead.
    val value = this["code"].asLong(Long.MIN_VALUE)
    return if (value != Long.MIN_VALUE) value.toInt() else this["status"].asInt()
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    // A blank message falls back to the default, the same as a missing one.
    return this["msg"].asText(defaultValue).takeIf { it.isNotBlank() } ?: defaultValue
}
