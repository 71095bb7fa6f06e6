package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

//车辆检测单详情-检测单图片
data class PuzzleReportBillCarImage(
    val first: String = ""
)
