package com.brirevel.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Heading block at the top of a tab screen: a small English eyebrow, the title and one line of subtitle.
@Composable
fun PageHeading(eyebrow: String, title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp)) {
        Text(eyebrow, color = green, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
        Text(title, color = ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Text(subtitle, color = muted, fontSize = 13.sp)
    }
}
