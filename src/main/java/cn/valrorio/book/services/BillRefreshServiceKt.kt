/*
 * Publishes the shared service instance as a top-level value for callers.
 */
@file:JvmName("BillRefreshServiceKt")

package cn.valrorio.book.services

val billRefreshService = BillRefreshService.instance
