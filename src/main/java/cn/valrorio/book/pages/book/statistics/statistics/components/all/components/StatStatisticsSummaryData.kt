/*
 * Immutable statistics summary whose amounts, counts and rates are stored as ready-to-show strings
 * with their units (元, 辆, %/月), alongside lists of line and amount items.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all.components

/**
 * Every field has a default. Most strings default to a zero value, but paidServiceCharge defaults
 * to empty instead of "0元". Values are text, so doing arithmetic on them needs parsing first.
 */
data class StatStatisticsSummaryData(

//	收益
	val allEarnings: String = "0元",

//	货款成本
	val payPersonCost: String = "0元",
	val payPersonCosts: List<StatisticsAmountItem> = listOf(),

//	零售金额
	val payeePersonSale: String = "0元",
	val payeePersonSales: List<StatisticsAmountItem> = listOf(),

	val paidCost: String = "0元",//本期实付货款成本
	val surplusCost: String = "0元",//应付余额

	val paidSale: String = "0元",//本期实收零售渠道款
	val paidServiceCharge: String = "",//本期实收服务费
	val surplusSale: String = "0元",

	val allCars: String = "0辆",
	val allSale: String = "0元",
	val allCost: String = "0元",
	val biggerStockCars: String = "0辆",
	val biggerStockCost: String = "0元",
	val stockRate: String = "0%/月",
	val moneyRate: String = "0%/月",

	val list: List<StatisticsLineItem> = listOf(),
	val list2: List<StatisticsLineItem> = listOf(),
	val heches: List<StatisticsHecheItem> = listOf(),

	)
