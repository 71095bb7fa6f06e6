/*
 * Declares a top-level constant; the annotation fixes the JVM facade class name to
 * AssistcheckRoutePayloadCacheKt.
 */
@file:JvmName("AssistcheckRoutePayloadCacheKt")

package cn.valrorio.finance.pages.bookset.assistcheck.components

const val ASSISTCHECK_ROUTE_PAYLOAD_KEY = "_assistcheckPayloadKey"
