/*
 * Kinds of content a share can carry; WECHAT rejects VIDEO.
 */
package cn.valrorio.common.services

enum class ShareType {
    TEXT,
    IMAGE,
    LINK,
    VIDEO,
}
