/*
 * Holds a numeric result code and a message, defaulting to zero and blank.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

internal data class CheckCarResult(val code: Int = 0, val message: String = "")
