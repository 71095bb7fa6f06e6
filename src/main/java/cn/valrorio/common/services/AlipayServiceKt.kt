/*
 * Exposes the shared AlipayService instance as a top-level value, reachable from Java through the
 * AlipayServiceKt class.
 */
@file:JvmName("AlipayServiceKt")

package cn.valrorio.common.services

val alipayService = AlipayService.getInstance()
