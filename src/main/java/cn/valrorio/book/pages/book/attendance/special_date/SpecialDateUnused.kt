package cn.valrorio.book.pages.book.attendance.special_date

internal val defaultWeekList = listOf("一", "二", "三", "四", "五")
