/*
 * A plain Exception subclass that carries only a message and no cause.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

internal class SummaryEditException(
  message: String,
) : Exception(message)
