/*
 * Posts baseBody to the contract usage-permissions endpoint, returning the response map.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.core.services.httpManager

suspend fun contractPermissionResponse(baseBody: Map<String, Long>): Map<String, Any?> {
  return httpManager.post("contract/get/usePermissions", baseBody)
}
