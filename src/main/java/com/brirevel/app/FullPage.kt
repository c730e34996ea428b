/*
 * Provides FullPage, a full-screen page built on a Compose Dialog, so it draws above the current
 * screen and gets the system back press through the dialog's dismiss request. The caller passes
 * only the title, the dismiss callback and ColumnScope content. The page owns its scroll state and
 * its layout.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A settings page that covers the whole screen: a back button with the title, then the content
 * in a scrolling column. Back (button or system) calls [onDismiss].
 */
@Composable
fun FullPage(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lifts the platform's dialog width limit, so the Surface's
    // fillMaxSize can reach the screen edges.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = canvas) {
            Column(Modifier.fillMaxSize()) {
                // The back button and title sit outside the scrolling column, so they stay fixed
                // at the top.
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로") }
                    Text(title, color = ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                }
                // Padding comes after verticalScroll, so it belongs to the scrolled content and
                // not to the visible viewport. Content items are spaced 10dp apart.
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = content,
                )
            }
        }
    }
}
