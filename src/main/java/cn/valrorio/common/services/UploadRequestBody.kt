/*
 * Streams the bytes of a content URI as an OkHttp request body, taking its length from OssService.
 */
package cn.valrorio.common.services

import android.content.Context
import android.net.Uri

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

internal class UploadRequestBody(private val mediaType: MediaType, private val service: OssService, private val context: Context, private val uri: Uri?) : RequestBody() {
	override fun contentType() = mediaType

	override fun contentLength(): Long = service.resolveContentLength(context, uri!!)

	override fun writeTo(sink: BufferedSink) {
		// If the resolver returns no stream, the write fails with IllegalStateException before any
		// bytes are copied.
		context.contentResolver.openInputStream(uri).use {
			source ->
			checkNotNull(source) { "Cannot read content uri" }
			source.copyTo(sink.outputStream())
		}
	}
}
