/*
 * Posts baseBody to the contract check endpoint, returning the response as a map.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.core.services.httpManager

suspend fun contractAuthResponse(baseBody: Map<String, Long>): Map<String, Any?> {
  return httpManager.post("contract/check/fadada", baseBody)
}
