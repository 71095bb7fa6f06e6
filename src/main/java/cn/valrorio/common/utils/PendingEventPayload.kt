/*
 * Wraps any nullable value in a non-null object with value-based equality.
 */
package cn.valrorio.common.utils

internal data class PendingEventPayload(val data: Any?)
