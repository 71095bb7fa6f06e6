/*
 * Wraps another OkHttp request body and reports upload progress as whole percentages from 0 to 100
 * while it is written. writeTo routes the delegate's output through a counting sink, reports 0
 * first, reports each new percentage as bytes pass, and reports 100 at the end if it was not
 * reached.
 */
package cn.valrorio.common.services

import okio.buffer

/**
 * Progress request body wrapper
 */
internal class ProgressRequestBody(
    private val delegate: okhttp3.RequestBody,
    private val onProgress: (Int) -> Unit
) : okhttp3.RequestBody() {
    
    override fun contentType(): okhttp3.MediaType? = delegate.contentType()
    
    override fun contentLength(): Long = delegate.contentLength()
    
    override fun writeTo(sink: okio.BufferedSink) {
        val totalBytes = contentLength()
        var uploadedBytes = 0L
        var lastReportedProgress = -1
        onProgress(0)
        val forwardingSink = object : okio.ForwardingSink(sink) {
            override fun write(source: okio.Buffer, byteCount: Long) {
                super.write(source, byteCount)
                uploadedBytes += byteCount
                // With unknown length (contentLength is -1), only the initial 0 and the final 100
                // are reported.
                if (totalBytes <= 0L) return
                // For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                val progress = ((uploadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
                if (progress != lastReportedProgress) {
                    lastReportedProgress = progress
                    onProgress(progress)
                }
            }
        }
        val bufferedSink = forwardingSink.buffer()
        delegate.writeTo(bufferedSink)
        // Flushing pushes the last buffered bytes through the counting sink, so the final
        // percentage is reached before the check below.
        bufferedSink.flush()
        if (lastReportedProgress < 100) {
            onProgress(100)
        }
    }
}
