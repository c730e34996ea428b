package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

// Downloads family-shared photos for the currently open product and applies them if any were found
internal suspend fun productPhotoSync(
    context: Context,
    onUpdateProduct: ((Product) -> Unit)?,
    isPhotoSyncing: MutableState<Boolean>,
    currentProduct: MutableState<Product>,
    showPhotoSyncModal: MutableState<Boolean>,
) {
    // The download starts from this snapshot, and a result with photos replaces the whole product,
    // so edits made to it during the download are overwritten.
    val snapshot = currentProduct.value
    isPhotoSyncing.value = true
    try {
        val syncedProduct = FamilyMediaSync.downloadSingleProductMedia(context, snapshot)
        val hasContent = syncedProduct.frontPhoto.isNotBlank() || syncedProduct.datePhoto.isNotBlank()
        if (hasContent) {
            currentProduct.value = syncedProduct
            onUpdateProduct?.invoke(syncedProduct)
            Toast.makeText(context, "실물 사진을 성공적으로 가져왔습니다!", Toast.LENGTH_SHORT).show()
            showPhotoSyncModal.value = false
        } else {
            Toast.makeText(context, "가족이 등록한 사진이 없거나 이미 동기화가 완료되었습니다.", Toast.LENGTH_LONG).show()
            showPhotoSyncModal.value = false
        }
    } catch (ex: CancellationException) {
        // A cancelled sync (the user left the screen) is no failure and stays cancelled.
        throw ex
    } catch (ex: Exception) {
        // The modal is left open on failure, while both other paths close it.
        Toast.makeText(context, "사진 다운로드 실패: ${ex.message}", Toast.LENGTH_SHORT).show()
    } finally {
        isPhotoSyncing.value = false
    }
}
