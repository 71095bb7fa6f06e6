/*
 * Holds one shared Logger tagged "CSJ", which Java can also reach through getLoggerCall.
 */
package cn.valrorio.common.utils

val logger:Logger = Logger("CSJ")
@JvmName("getLoggerCall") fun getLogger() = logger
