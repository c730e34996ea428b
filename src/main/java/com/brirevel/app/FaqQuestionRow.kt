/*
 * Draws one FAQ entry: a header row with a "Q." marker, the question and a down-arrow icon,
 * followed by the answer lines, which appear only while isExpanded is true. The row has no click
 * handling and only reads isExpanded and arrowRotation, so toggling and driving the angle are up
 * to the caller.
 */
package com.brirevel.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun FaqQuestionRow(isExpanded: Boolean, faq: FaqItem, arrowRotation: State<Float>) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the marker and question all width left after the icon, so long
            // questions wrap instead of pushing the arrow off.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text("Q.", color = if (isExpanded) green else Color(0xFF6B7280), fontSize = 15.sp, fontWeight = FontWeight.Black)
                Text(faq.question, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
            }
            // Reading arrowRotation.value here makes the row recompose on each angle change; tint
            // and description follow isExpanded.
            Icon(Icons.Outlined.KeyboardArrowDown, if (isExpanded) "접기" else "펼치기", Modifier.size(20.dp).rotate(arrowRotation.value), tint = if (isExpanded) green else muted)
        }
        // The answer expands and fades in on open and shrinks and fades out on close.
        AnimatedVisibility(visible = isExpanded, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
            // A line such as "•  Free returns" becomes a green "•" plus trimmed "Free returns" in
            // muted; other lines render whole in ink.
            Column(Modifier.fillMaxWidth().padding(top = 12.dp)) { faq.answerLines.forEach { line -> Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) { if (line.startsWith("•")) { Text("•", color = green, fontSize = 13.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(end = 7.dp)); Text(line.removePrefix("•").trim(), color = muted, fontSize = 13.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold) } else { Text(line, color = ink, fontSize = 13.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold) } } } }
        }
    }
}
