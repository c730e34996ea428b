/*
 * Deletes the files returned by collectTempFiles on the IO dispatcher, measures the remaining
 * cache again, then writes the new size, the finished flag and a result message into the caller's
 * Compose state before calling onCleaned.
 */
package com.brirevel.app

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 임시 파일을 삭제한 뒤 캐시 용량을 재계산하고 결과 메시지를 만듭니다.
 */
suspend fun cleanTempCache(
    context: Context,
    onCleaned: (() -> Unit)?,
    tempCacheBytes: MutableLongState,
    cleaning: MutableState<Boolean>,
    cleanResultMessage: MutableState<String>,
) {
    // 실제 파일 삭제는 IO 디스패처에서 수행합니다.
    val freedBytes = withContext(Dispatchers.IO) {
        val files = collectTempFiles(context)
        var freed = 0L
        for (f in files) {
            // The length is read before deleting, because a deleted file reports a length of zero.
            val len = f.length()
            // A failed or throwing delete counts as not deleted, so its length is not added to
            // freed.
            val deleted = runCatching { f.delete() }.getOrDefault(false)
            if (deleted) freed += len
        }
        freed
    }
    // The size is measured again rather than subtracted, so files that failed to delete still
    // count.
    val after = withContext(Dispatchers.IO) { tempCacheSize(context) }
    tempCacheBytes.longValue = after
    cleaning.value = false
    cleanResultMessage.value =
        if (freedBytes > 0) {
            // For example, 1,572,864 bytes shows as 1.5 MB, and 300 bytes shows as 1 KB because of
            // the floor of one.
            val freedText = if (freedBytes >= 1024 * 1024) {
                "%.1f MB".format(Locale.KOREA, freedBytes / (1024.0 * 1024.0))
            } else {
                "${(freedBytes / 1024).coerceAtLeast(1)} KB"
            }
            "✅ 임시 촬영 캐시 $freedText 정리 완료!"
        } else {
            "✨ 정리할 불필요 임시 캐시가 없습니다."
        }
    onCleaned?.invoke()
}
