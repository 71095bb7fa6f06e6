/*
 * Immutable record holding a flow id, two names and an untyped raw map.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class SaleDailyApprovalFlow(
  val flowId: Long = 0,
  val flowName: String = "",
  val name: String = "",
  val raw: Map<String, Any?> = emptyMap(),
)
