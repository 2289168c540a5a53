package net.melnotro.staff

import android.app.Activity
import android.content.Intent
import android.widget.Toast

object SessionNav {
    /** 만료 메시지를 보이고, 뒤로 가기 기록을 지운 새 작업으로 로그인 화면을 엽니다. */
    fun relaunchToLogin(activity: Activity, e: SessionExpiredException) {
        Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
        activity.startActivity(
            Intent(activity, StaffLoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        activity.finish()
    }
}
