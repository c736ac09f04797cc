package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

/**
 * 폰 패널의 설정·타이머·알람 타일 — 설정 화면과 시계 앱을 연다.
 */
object PhoneSettings {

    fun open(act: AppCompatActivity, key: String) = OpenSettingsAction(act, key)()

    /** 3·5·10분은 패널의 타이머 타일 그대로, 그 밖의 분은 같은 라벨로. */
    fun setTimer(act: AppCompatActivity, minutes: Int) = when (minutes) {
        3 -> Timer3Min(act)()
        5 -> Timer5Min(act)()
        10 -> Timer10Min(act)()
        else -> { PhoneInfo.setTimer(act, minutes * 60, tr(act, R.string.p_timer_label)); Unit }
    }

    fun openAlarmSet(act: AppCompatActivity) = AlarmSetter(act)()

    fun openAlarms(act: AppCompatActivity) = ShowAlarms(act)()
}
