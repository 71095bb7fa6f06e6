/*
 * Holds a page title, which defaults to "签署合同", and a url.
 */
package cn.valrorio.book.pages.book.contract.signature

private data class SignatureRouteState(
  val title: String = "签署合同",
  val url: String = "",
)
