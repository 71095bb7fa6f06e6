/*
 * Uploads a prepared image file as a multipart form to the backend's upload/img endpoint and
 * returns the URL the backend reports. Progress is reported as 0 before sending, and then through
 * the wrapping request body when a callback is given. The call blocks on the OssService image
 * client. A non-200 HTTP status, an unparsable body, a non-200 JSON code or a blank URL each raise
 * UploadHttpException.
 */
package cn.valrorio.common.services

import cn.valrorio.common.utils.PreparedUploadImage
import cn.valrorio.core.services.ConfigService

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

internal suspend fun uploadPreparedImageToBackend(onProgress: ((Int) -> Unit)?, prepared: PreparedUploadImage, service: OssService): UploadResult {
	onProgress?.invoke(0)
	val fileBody = prepared.file.asRequestBody(prepared.mimeType.toMediaType()).let { body ->
		if (onProgress == null) body else ProgressRequestBody(body, onProgress)
	}
	val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("userId", userService.runtimeUserId.toString()).addFormDataPart("file", "image.${prepared.extension}", fileBody).build()
	val request = Request.Builder().url("${ConfigService.API_BASE_URL.trimEnd('/')}/upload/img").post(body).build()
	service.imageUploadClient.newCall(request).execute().use { response ->
		val raw = response.body?.string().orEmpty()
		if (response.code != 200) {
			throw UploadHttpException(response.code, "", "Backend upload failed with status ${response.code}")
		}
		val json = runCatching { JSONObject(raw) }.getOrNull()
			?: throw UploadHttpException(response.code, "", "Backend upload returned invalid data")
		// The code is read from "code", then from "status", then defaults to 0, so a body with
		// neither key always fails the check below.
		val code = json.optInt("code", json.optInt("status", 0))
		// data may be a bare URL string or an object with a url field; for example,
		// {"data":{"url":" x "}} yields "x".
		val url = when (val data = json.opt("data")) {
			is String -> data.trim()
			is JSONObject -> data.optString("url").trim()
			else -> ""
		}
		if (code != 200 || url.isBlank()) {
			val message = json.optString("msg", json.optString("message", "Backend upload failed"))
			throw UploadHttpException(response.code, "", message)
		}
		return UploadResult(url, "")
	}
}
