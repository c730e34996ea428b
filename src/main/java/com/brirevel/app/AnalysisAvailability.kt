/*
 * Supplies the notice for on-device reading and a check for a working internet connection.
 */
package com.brirevel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

const val LOCAL_READING_NOTICE =
    "휴대폰에서는 사진 속 글자만 읽어요. 제품을 알아보는 온라인 분석보다 이름·분류·날짜가 잘못 읽힐 수 있으니, 저장 전에 사진과 비교해 주세요."

fun hasInternet(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    // Without a service, active network or its capabilities, the result is false.
    val network = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    // VALIDATED is also required, so a network that has not passed validation counts as offline.
    return network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
