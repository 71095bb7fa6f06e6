/*
 * Wraps a single avatar string, which starts out as an empty string.
 */
package cn.valrorio.common.models

data class RecordAvatarDoc(var avatar: String = "")
