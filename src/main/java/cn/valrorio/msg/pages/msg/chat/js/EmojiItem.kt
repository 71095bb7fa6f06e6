/*
 * Pairs an emoji's entity-style code (url) with its displayable character (alt).
 */
package cn.valrorio.msg.pages.msg.chat.js

data class EmojiItem(val url: String, val alt: String)
