/*
 * Holds one fapiao's fields and derives view decisions from them: preview URL, print label, which
 * button shows and a success title. String checks trim first, so whitespace-only values count as
 * blank.
 */
package cn.valrorio.book.pages.book.fapiao.preview

internal data class PreviewFapiaoInfo(
    val id: Long = 0,
    val type: Int = 0,
    val invoiceType: String = "",
    val iType: String = "",
    val iNo: String = "",
    val controlCode: String = "",
    val invoice: String = "",
    val pdf: String = "",
    val isInvalid: Boolean = false,
    val raw: Map<String, Any?> = emptyMap()
) {
    /**
     * Tries invoice, then pdf, each passed through urlEncode into the remote viewer URL; otherwise
     * builds a local asset URL, or returns an empty string when id is not positive.
     */
    fun webUrl(isEcar: Boolean): String {
        val remoteInvoice = invoice.trim()
        if (remoteInvoice.isNotBlank()) return "https://www.docviewer.example/pdf/pdf.html?url=${remoteInvoice.urlEncode()}"

        val remotePdf = pdf.trim()
        if (remotePdf.isNotBlank()) return "https://www.docviewer.example/pdf/pdf.html?url=${remotePdf.urlEncode()}"

        if (id <= 0L) return ""
        // Type 3 is sent as 2, so id 5, type 3, isEcar true gives id=5&type=2&ecar=1.
        val fpType = when (type) {
            3 -> 2
            else -> type
        }
        val ecar = if (isEcar) 1 else 0
        return "file:///android_asset/hybrid/html/fapiao.html?id=$id&type=$fpType&ecar=$ecar"
    }

    fun isRemotePreview(): Boolean {
        return invoice.trim().isNotBlank() || pdf.trim().isNotBlank()
    }

    fun getPrintText(): String {
        return if (invoice.trim().isBlank()) "打印发票" else "打印电票"
    }

    fun shouldShowMakeButton(): Boolean {
        return controlCode.trim().isBlank()
    }

    /**
     * Never true together with shouldShowMakeButton; both are false when controlCode is set but
     * isInvalid is true.
     */
    fun shouldShowPrintButton(): Boolean {
        return controlCode.trim().isNotBlank() && !isInvalid
    }

    fun makeSuccessTitle(): String {
        return when (type) {
            0 -> "二手车收购统一发票"
            1 -> "二手车销售统一发票"
            // invoiceType wins, and iType is used only when invoiceType is blank.
            2 -> when (invoiceType.ifBlank { iType }) {
                "004" -> "增值税专用发票"
                "007" -> "增值税普通发票"
                "026" -> "增值税电子发票"
                "028" -> "增值税电子专用发票"
                else -> "发票"
            }
            else -> "发票"
        }
    }
}
