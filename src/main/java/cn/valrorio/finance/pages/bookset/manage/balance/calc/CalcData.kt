package cn.valrorio.finance.pages.bookset.manage.balance.calc

// 试算平衡 - 展示数据模型
data class CalcData(
    val qcye: CalcMetric = CalcMetric(),
    val ljfs: CalcMetric = CalcMetric(),
    val fzb: CalcMetric = CalcMetric()
)
