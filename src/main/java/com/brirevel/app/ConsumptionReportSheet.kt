package com.brirevel.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * How many products were used up and how many were discarded, overall or for one category; deleted
 * products in the trash count too (TrashManager.collectConsumptionHistory).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConsumptionReportSheet(
    products: List<Product>,
    onDismiss: () -> Unit,
) {
    val texts = ConsumptionReportTexts
    var category by remember { mutableStateOf<Category?>(null) }
    val context = LocalContext.current
    val (allUsed, allDiscarded) = remember(products) { TrashManager.collectConsumptionHistory(context, products) }
    val used = allUsed.count { category == null || it.category == category }
    val discarded = allDiscarded.count { category == null || it.category == category }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = canvas) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("소비 리포트", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Surface(shape = RoundedCornerShape(50), color = lime, content = texts.cumulativeBasisLabel)
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(category == null, { category = null }, { Text("전체") })
                Category.entries.forEach { c -> FilterChip(category == c, { category = c }, { Text("${c.emoji} ${c.label}") }) }
            }
            if (used + discarded == 0) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = line, content = texts.noRecordsMessage)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ReportCount("소비 완료", used, green, Modifier.weight(1f))
                    ReportCount("폐기", discarded, coral, Modifier.weight(1f))
                }
                Text("끝까지 소비한 비율 ${used * 100 / (used + discarded)}%", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (discarded == 0) {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = lime, content = texts.noDiscardsMessage)
                }
            }
        }
    }
}

@Composable
private fun ReportCount(label: String, count: Int, color: Color, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.padding(14.dp)) {
            Text(label, color = muted, fontSize = 12.sp)
            Text("${count}개", color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}
