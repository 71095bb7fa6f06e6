/*
 * A message name with a checked flag, defaulting to empty and false.
 */
package cn.valrorio.common.models

data class MsgItem (
    var name : String = "", //消息名称
    var checked : Boolean = false  //选中状态
)
