package com.brirevel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Banners above the tab content of ExpiryApp; their rows are kept in ExpiryAppSlots.

@Composable
fun OfflineBanner() {
    Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF3E0), content = ExpiryAppSlots.offlineBannerRow)
}

@Composable
fun SessionExpiredBanner(onLogin: () -> Unit) {
    Surface(onClick = onLogin, modifier = Modifier.fillMaxWidth(), color = Color(0xFFFFF1ED), content = ExpiryAppSlots.sessionExpiredBannerRow)
}
