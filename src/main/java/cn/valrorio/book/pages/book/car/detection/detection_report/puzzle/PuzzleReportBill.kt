package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

//检测单数据
data class PuzzleReportBill(
    val carInfo: PuzzleReportBillCarInfo = PuzzleReportBillCarInfo(),
    val carImage: PuzzleReportBillCarImage = PuzzleReportBillCarImage(),
    val carVIN: String = "",
    val firstLicenceDate: String = "",
)
