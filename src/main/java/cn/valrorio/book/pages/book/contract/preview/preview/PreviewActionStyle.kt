/*
 * Lists the five styles a PreviewAction can take; Primary is the one it gets by default.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

internal enum class PreviewActionStyle { Primary, Danger, Warning, Disabled, Plain }
