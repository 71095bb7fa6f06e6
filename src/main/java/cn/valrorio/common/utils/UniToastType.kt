/*
 * Kinds of toast: plain text, or success and failure variants.
 */
package cn.valrorio.common.utils

enum class UniToastType {
    Text,
    Success,
    Fail,
}
