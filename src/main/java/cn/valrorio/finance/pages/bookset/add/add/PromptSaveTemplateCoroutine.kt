/*
 * Passes the modal result's content, with the voucher and bsId states, to
 * addPageContentSaveTemplate.
 */
package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.UniShowModalResult

/** 另存为模板弹窗 */
internal suspend fun promptSaveTemplateCoroutine(
    result: UniShowModalResult,
    voucher: MutableState<VoucherData>, bsId: MutableState<Long>,
) {
    // This function reads only result.content from the modal result.
    addPageContentSaveTemplate(voucher, bsId, result.content)
}
