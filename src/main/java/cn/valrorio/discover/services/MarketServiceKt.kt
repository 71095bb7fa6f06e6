/*
 * Exposes the shared MarketService as a top-level property, reachable from Java through the
 * MarketServiceKt class.
 */
@file:JvmName("MarketServiceKt")

package cn.valrorio.discover.services

val marketService = MarketService.getInstance()
