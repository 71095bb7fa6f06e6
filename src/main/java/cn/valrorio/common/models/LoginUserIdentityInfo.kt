/*
 * Holds a status string, fadada flag, contract and identity detail, all with defaults.
 */
package cn.valrorio.common.models

data class LoginUserIdentityInfo(
    var status: String = "",
    var fadada: Boolean = false,
    var contract: ContractInfo = ContractInfo(),
    var info: IdentityDetail = IdentityDetail(),
)
