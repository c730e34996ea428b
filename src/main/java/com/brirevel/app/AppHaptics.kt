/*
 * Keeps an app-wide haptic on/off setting and plays one-shot vibrations in three strengths. The
 * setting is read once from the "settings" preferences file and cached, and setEnabled updates the
 * cache and storage together. tick, confirm and delete each check the setting, then pass a
 * duration and amplitude to pulse. pulse picks the vibrator service and attribute API by SDK level
 * and ignores any failure.
 */
package com.brirevel.app

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View

/**
 * 버튼 입력 체감용 앱 전역 햅틱 관리자.
 *
 * 설정값은 동기식 SharedPreferences에서 읽어 캐시한다.
 */
object AppHaptics {
    const val PREF_KEY = "hapticFeedback"

    /**
     * Volatile so a value written by setEnabled on one thread is seen by isEnabled on another;
     * null means the preference has not been read yet.
     */
    @Volatile
    private var cachedEnabled: Boolean? = null

    fun isEnabled(context: Context): Boolean {
        // Once the value is cached, preferences are never read again, so the cache is the source
        // of truth for the process.
        cachedEnabled?.let { return it }

        // A missing key defaults to true, so haptics are on until the user turns them off.
        val enabled = context
            .getSharedPreferences(
                "settings",
                Context.MODE_PRIVATE,
            )
            .getBoolean(PREF_KEY, true)
            .also { cachedEnabled = it }

        return enabled
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // The cache is set before the asynchronous apply, so isEnabled returns the new value at
        // once, even before the write reaches disk.
        cachedEnabled = enabled

        context
            .getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_KEY, enabled)
            .apply()
    }

    // 가벼운 틱 진동.
    fun tick(view: View) {
        if (!isEnabled(view.context)) return

        pulse(context = view.context, durationMs = 15L, amplitude = 105)
    }

    // 확인용으로 약간 더 강한 진동.
    fun confirm(view: View) {
        if (!isEnabled(view.context)) return

        pulse(context = view.context, durationMs = 24L, amplitude = 155)
    }

    // 삭제 동작용으로 가장 강한 진동.
    fun delete(view: View) {
        if (!isEnabled(view.context)) return

        pulse(context = view.context, durationMs = 34L, amplitude = 195)
    }

    private fun pulse(
        context: Context,
        durationMs: Long,
        amplitude: Int,
    ) {
        try {
            // API 31+ gets the default vibrator through VibratorManager, while older levels use
            // the deprecated VIBRATOR_SERVICE; a missing service or a non-vibrating device makes
            // pulse return silently.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager =
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                        as? VibratorManager

                manager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } ?: return

            if (!vibrator.hasVibrator()) return

            // Amplitude is clamped to 1..255. Devices without amplitude control get
            // DEFAULT_AMPLITUDE, so tick, confirm and delete then differ only in duration (15, 24
            // and 34 ms).
            val safeAmplitude =
                if (vibrator.hasAmplitudeControl()) amplitude.coerceIn(1, 255)
                else VibrationEffect.DEFAULT_AMPLITUDE

            val effect = VibrationEffect.createOneShot(
                durationMs,
                safeAmplitude,
            )

            when {
                // API 33+ tags the vibration with VibrationAttributes media usage, and older
                // levels pass the equivalent AudioAttributes.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    val attributes = VibrationAttributes.Builder()
                        .setUsage(VibrationAttributes.USAGE_MEDIA)
                        .build()

                    vibrator.vibrate(effect, attributes)
                }

                else -> {
                    @Suppress("DEPRECATION")
                    val attributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()

                    @Suppress("DEPRECATION")
                    vibrator.vibrate(effect, attributes)
                }
            }
        } catch (_: Throwable) {
            // 진동 실패는 무시한다.
        }
    }
}
