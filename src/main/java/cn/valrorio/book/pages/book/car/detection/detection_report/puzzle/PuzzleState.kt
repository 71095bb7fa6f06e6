/*
 * Holds immutable state for building and sharing a report poster and PDF, where every update
 * returns a copy. puzzleIndex picks a slot: index 0 reads and writes posterPath0 and pdf0, and any
 * other index uses posterPath1 and pdf1. When the PDF share data is normalized, blank fields get
 * defaults, and the default summary reuses carLine.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

data class PuzzleState(
    val shareData: PuzzleShareData = PuzzleShareData(),
    val pdfData: PdfShareData = PdfShareData(),
    val info: PuzzleReportInfo = PuzzleReportInfo(),
    val changtu: String = "",
    val codeImg: String = "",
    val puzzleIndex: Int = 0,
    val overlayMode: PuzzleOverlayMode? = null,
    val isSharing: Boolean = false,
    val posterPath0: String = "",
    val posterPath1: String = "",
    val pdf0: String = "",
    val pdf1: String = ""
) {
    fun normalizedPdfData(): PdfShareData {
        val title = pdfData.title.ifBlank { "车辆检测评估报告(PDF文件)" }
        // The default summary is the report number, then carLine on a second line. If carLine is
        // empty, trim removes the trailing newline, so only the number line remains.
        val summary = pdfData.summary.ifBlank {
            "报告编号：${info.number}\n${carLine()}".trim()
        }
        val imageUrl = pdfData.imageUrl.ifBlank { "https://downloads.app.example/app/PDF.png" }
        val type = pdfData.type.ifBlank { "PDF" }
        return pdfData.copy(title = title, summary = summary, imageUrl = imageUrl, type = type)
    }

    // Share image first, then the car image, then the selected tab's default image.
    fun currentPosterSource(): String = when {
        shareData.imageUrl.isNotBlank() -> shareData.imageUrl
        info.bill.carImage.first.isNotBlank() -> info.bill.carImage.first
        else -> puzzleTabs.getOrNull(puzzleIndex)?.url ?: ""
    }

    /**
     * Any nonzero index maps to the second slot, not just 1, which matches withPosterPath.
     */
    fun currentPosterPath(): String = if (puzzleIndex == 0) posterPath0 else posterPath1

    fun withPosterPath(path: String): PuzzleState = if (puzzleIndex == 0) {
        copy(posterPath0 = path)
    } else {
        copy(posterPath1 = path)
    }

    /**
     * Clears both slots whatever puzzleIndex is.
     */
    fun clearPosterPath(): PuzzleState = copy(posterPath0 = "", posterPath1 = "")

    fun currentPdf(): String = if (puzzleIndex == 0) pdf0 else pdf1

    fun withPdf(url: String): PuzzleState = if (puzzleIndex == 0) {
        copy(pdf0 = url)
    } else {
        copy(pdf1 = url)
    }

    /**
     * trim strips only the outer spaces. An empty middle field leaves a double space inside, so an
     * empty chexi gives the brand, two spaces, then the date.
     */
    fun carLine(): String =
        "${info.bill.carInfo.pinpai} ${info.bill.carInfo.chexi} ${info.bill.firstLicenceDate}上牌".trim()
}
