/*
 * Pairs an existence flag with an optional Bill, defaulting to false and null.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.Bill

data class VinVerifyResult(
    val exist: Boolean = false,
    val bill: Bill? = null,
)
