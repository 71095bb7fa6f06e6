package cn.valrorio.book.pages.book.manage.export.assess

/** 表示可编辑的日期字段 */
private enum class DateField { START, END }
