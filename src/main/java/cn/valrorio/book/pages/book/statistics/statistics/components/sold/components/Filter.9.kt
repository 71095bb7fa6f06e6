package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components
