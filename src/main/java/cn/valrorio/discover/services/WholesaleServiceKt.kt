/*
 * Exposes the shared WholesaleService as a top-level property and through a function that returns
 * it.
 */
@file:JvmName("WholesaleServiceKt")

package cn.valrorio.discover.services

val wholesaleService = WholesaleService.getInstance()

/**
 * Renamed for the JVM because the wholesaleService property's getter already compiles to
 * getWholesaleService(), which would clash with this function.
 */
@JvmName("getWholesaleServiceCall") fun getWholesaleService() = wholesaleService
