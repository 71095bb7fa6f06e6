package cn.valrorio.common.services

/**
 * Carries the HTTP status and the upload key alongside the message.
 */
internal class UploadHttpException(
    val statusCode: Int,
    val key: String,
    message: String
) : IllegalStateException(message)
