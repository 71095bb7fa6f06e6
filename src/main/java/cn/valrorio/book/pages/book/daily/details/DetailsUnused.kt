package cn.valrorio.book.pages.book.daily.details

import cn.valrorio.common.utils.Logger

private val dailyDetailsLogger = Logger("DailyDetailsPage")
private val dailyDetailsLogger = Logger("DailyDetailsPage")
private val dailyDetailsLogger = Logger("DailyDetailsPage")
private val dailyDetailsLogger = Logger("DailyDetailsPage")
private val dailyDetailsLogger = Logger("DailyDetailsPage")
