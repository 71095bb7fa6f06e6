package cn.valrorio.common.utils

/**
 * Wraps the value so a null payload is still a distinct object.
 */
private data class PendingEventPayload(val data: Any?)
