/*
 * Two editable template names, each with a preset Chinese default.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

internal data class DefaultTemplateNames(
    val otherContract1: String = "其他合同1",
    val otherContract2: String = "其他合同2",
)
