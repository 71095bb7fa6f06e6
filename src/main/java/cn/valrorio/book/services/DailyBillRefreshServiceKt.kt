/*
 * Exposes the singleton as a top-level value and a JVM-renamed getter.
 */
@file:JvmName("DailyBillRefreshServiceKt")

package cn.valrorio.book.services

val dailyBillRefreshService = DailyBillRefreshService.getInstance()

@JvmName("getDailyBillRefreshServiceCall") fun getDailyBillRefreshService() = dailyBillRefreshService
