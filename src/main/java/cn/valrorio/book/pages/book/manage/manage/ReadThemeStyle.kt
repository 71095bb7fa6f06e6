package cn.valrorio.book.pages.book.manage.manage

// The reading themes the book page colours are mapped from.
enum class ReadThemeStyle { Light, EyeCare, Sepia, UltraLow, Night }
