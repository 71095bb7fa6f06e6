/*
 * Per-image record whose fields stay mutable, except uploadId, which is fixed once constructed.
 */
package cn.valrorio.book.pages.book.car.cost.components

data class CostImageItem(
  var url: String = "",
  var tmp: String = "",
  var ok: Boolean = false,
  var progress: Int = 0,
  var error: String = "",
  val uploadId: String = "",
)
