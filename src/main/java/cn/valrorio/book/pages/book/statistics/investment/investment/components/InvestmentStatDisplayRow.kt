package cn.valrorio.book.pages.book.statistics.investment.investment.components

/**
 * 投资模式统计展示行的统一接口
 */
internal interface InvestmentStatDisplayRow {
}
