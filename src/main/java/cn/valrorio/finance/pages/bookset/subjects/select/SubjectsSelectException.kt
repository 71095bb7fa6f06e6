package cn.valrorio.finance.pages.bookset.subjects.select

/** 业务异常 */
internal class SubjectsSelectException(message: String) : Exception(message)
