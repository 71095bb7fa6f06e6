/*
 * Holds a user id and an audio type string, defaulting to zero and empty.
 */
package cn.valrorio.common.models

data class ModifyAudioReq (
    var userId : Long = 0,
    var audioType : String = ""

)
