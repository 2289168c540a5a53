package net.melnotro.staff

/** 출퇴근 기록 한 건. createdAtIso 는 UTC ISO-8601 시각입니다. */
data class AttendanceRow(
    val id: Int,
    val kind: String,
    val note: String,
    val photoPath: String,
    val createdAtIso: String,
)
