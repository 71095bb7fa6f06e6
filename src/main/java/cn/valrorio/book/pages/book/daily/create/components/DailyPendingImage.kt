/*
 * Immutable value that pairs an upload id and source with a progress count and a failure flag.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class DailyPendingImage(
  val uploadId: String,
  val source: String,
  val progress: Int = 0,
  val failed: Boolean = false,
)
