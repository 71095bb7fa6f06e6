package cn.valrorio.book.pages.home.components

// 账本名称自适应排版结果
internal data class FittedBookName(val text: String, val letterSpacing: Float)
