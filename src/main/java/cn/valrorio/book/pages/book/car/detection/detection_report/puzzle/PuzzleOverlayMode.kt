/*
 * Lists the two puzzle overlay modes: sharing or downloading.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

enum class PuzzleOverlayMode {
    SHARE,
    DOWNLOAD
}
