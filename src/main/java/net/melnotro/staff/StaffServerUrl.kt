package net.melnotro.staff

import android.content.Context

/** 직원 서버 주소: 로그인 화면에서 저장한 값, 없으면 운영 서버. 끝의 '/'는 붙이지 않습니다. */
object StaffServerUrl {
    private const val PREFS = "staff_server"
    private const val KEY_BASE = "base_url"

    fun base(context: Context): String =
        (
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE, null)
                ?: context.getString(R.string.staff_server_default)
        ).trimEnd('/')

    fun save(context: Context, baseUrl: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_BASE, baseUrl.trim())
            .apply()
    }
}
