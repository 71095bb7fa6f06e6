package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

//车辆检测单详情-车辆基础信息
data class PuzzleReportBillCarInfo(
    val pinpai: String = "",
    val chexi: String = "",
    val chexing: String = "",
)
