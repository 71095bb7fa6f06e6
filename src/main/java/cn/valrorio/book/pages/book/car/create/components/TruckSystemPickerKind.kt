/*
 * Lists the five kinds TruckSystem tracks, None plus four specific pickers.
 */
package cn.valrorio.book.pages.book.car.create.components

/**
 * [TruckSystem] 中的选择器类型。
 */
internal enum class TruckSystemPickerKind {
    None,
    TruckActuator,
    TruckType,
    CarMotor,
    CarGearbox,
}
