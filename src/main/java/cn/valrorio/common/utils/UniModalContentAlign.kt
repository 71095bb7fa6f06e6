package cn.valrorio.common.utils

/**
 * Declaration order fixes each constant's ordinal: Start 0, Center 1, End 2.
 */
enum class UniModalContentAlign {
    /** 起始对齐 */
    Start,

    /** 居中 */
    Center,

    /** 末尾对齐 */
    End
}
