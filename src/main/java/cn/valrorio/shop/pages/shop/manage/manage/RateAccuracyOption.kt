package cn.valrorio.shop.pages.shop.manage.manage

// 精度选项：显示文字与对应取值
private data class RateAccuracyOption(val label: String, val value: Int)
