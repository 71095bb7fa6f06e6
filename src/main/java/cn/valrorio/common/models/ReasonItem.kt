/*
 * Holds a value and a name, both empty strings by default.
 */
package cn.valrorio.common.models

data class ReasonItem(var value: String = "", var name: String = "")
