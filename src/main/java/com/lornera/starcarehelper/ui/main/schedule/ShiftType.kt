package com.lornera.starcarehelper.ui.main.schedule

/** 班次，label 为存入 ScheduleStore 的中文名 */
enum class ShiftType(val label: String) {
    DAY("白班"),
    NIGHT("夜班")
}
