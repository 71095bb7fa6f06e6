package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

/**
 * 收款/收款退款类目科目项目数据类.
 *
 * @param code 科目编码.
 * @param name 科目名称.
 */
private data class AutobookSaleSubjectItem(val code: String = "", val name: String = "")
