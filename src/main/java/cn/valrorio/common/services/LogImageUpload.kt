/*
 * Sends an image upload error payload, with the runtime user id, to the backend and silently
 * ignores any failure.
 */
package cn.valrorio.common.services

import cn.valrorio.core.services.httpManager

import org.json.JSONObject

internal suspend fun logImageUpload(payload: JSONObject) {
	runCatching {
		val params = mapOf("userId" to userService.runtimeUserId, "err" to payload.toString())
		httpManager.post<Map<String, Any?>>("ali/upload/err", params)
	}
}
