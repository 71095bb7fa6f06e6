/*
 * Lists the two modal modes, Modal and Alarm; nothing here attaches behavior to them.
 */
package cn.valrorio.common.services

enum class PromptModalMode {
    Modal,
    Alarm,
}
