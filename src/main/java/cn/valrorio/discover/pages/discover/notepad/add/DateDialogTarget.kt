package cn.valrorio.discover.pages.discover.notepad.add

/** Identifies which notepad field the date dialog is editing. */
    internal enum class DateDialogTarget {
        /**
         * Two targets let a single date dialog serve both date fields.
         */
        NoteDate,
        AlarmDate
    }
