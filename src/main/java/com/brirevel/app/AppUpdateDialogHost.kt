/*
 * Shows the app's update dialogs from the state held by an AppUpdateController, at most one at a
 * time. A non-null manualPrompt takes precedence and returns early; only when it is null does
 * showRestartPrompt bring up the restart dialog. Every button and dismissal calls a controller
 * method, so the controller owns the state that decides what appears on the next recomposition,
 * and this host only reads it.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

@Composable
fun AppUpdateDialogHost(controller: AppUpdateController) {
    // The prompt's isForced flag drives the colour, dismiss button, title, fallback notice,
    // warning banner and dialog properties together. A forced prompt is coral, and the confirm
    // button is the only way to act on it inside the dialog.
    controller.manualPrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = controller::dismissManualPrompt,
            confirmButton = {
                Button(
                    onClick = controller::executeManualPromptAction,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (prompt.isForced) coral else green
                    )
                ) {
                    // The label depends on isPlayStoreInstall: an app-store update label when
                    // true, and a download-latest-version label otherwise. Both cases click
                    // through to the same executeManualPromptAction.
                    Text(
                        if (prompt.isPlayStoreInstall) {
                            "Play 스토어에서 업데이트"
                        } else {
                            "최신 버전 다운로드"
                        },
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = if (!prompt.isForced) {
                { TextButton(onClick = controller::dismissManualPrompt) { Text("나중에") } }
            } else {
                // Passing null leaves the dialog with no dismiss slot, so a forced prompt shows
                // only the confirm button.
                null
            },
            icon = {
                Icon(
                    Icons.Outlined.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = if (prompt.isForced) coral else green
                )
            },
            title = {
                Text(
                    if (prompt.isForced) "필수 업데이트가 필요해요" else "새 버전이 출시되었어요",
                    color = ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Any blank notice, whether empty or whitespace-only, falls back to built-in
                    // text that differs between forced and optional prompts. A non-blank notice is
                    // shown as given.
                    val notice = prompt.notice.ifBlank {
                        if (prompt.isForced) {
                            "안정적인 서비스 이용과 오류 수정을 위해 최신 버전으로 업데이트해 주세요."
                        } else {
                            "더 편리해진 기능과 안정성 개선이 반영된 최신 기한톡으로 업데이트해 보세요."
                        }
                    }
                    Text(
                        notice,
                        color = ink,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                    // This coral banner appears only for forced prompts and tells the user the app
                    // can be used again after updating.
                    if (prompt.isForced) {
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = Color(0xFFFFF3F0),
                            border = BorderStroke(1.dp, coral.copy(alpha = 0.3f))
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Outlined.Warning, null, modifier = Modifier.size(16.dp), tint = coral)
                                Text(
                                    "업데이트 후 이어서 사용할 수 있어요.",
                                    modifier = Modifier.padding(start = 6.dp),
                                    color = coral,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            }
                        }
                    }
                }
            },
            // A forced update cannot be dismissed by back press or outside tap
            properties = DialogProperties(
                dismissOnBackPress = !prompt.isForced,
                dismissOnClickOutside = !prompt.isForced
            )
        )
        // Returning here stops the restart dialog from stacking on the manual prompt when both
        // states are set at once. The manual prompt must be acted on or dismissed first.
        return
    }
    // This dialog keeps the default dismiss behaviour, unlike the forced manual prompt. A back
    // press, an outside tap and the later button all call dismissRestartPrompt, while the confirm
    // button calls completeDownloadedUpdate.
    if (controller.showRestartPrompt) {
        AlertDialog(
            onDismissRequest = controller::dismissRestartPrompt,
            confirmButton = {
                Button(
                    onClick = controller::completeDownloadedUpdate,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = green)
                ) { Text("지금 다시 시작", fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = controller::dismissRestartPrompt) { Text("나중에") }
            },
            icon = { Icon(Icons.Outlined.SystemUpdate, null, tint = green) },
            title = { Text("업데이트 준비 완료", fontWeight = FontWeight.ExtraBold) },
            text = { Text("새 버전을 적용하려면 기한톡을 한 번 재시작해야 합니다. 재시작 후 이전 기록은 그대로 유지됩니다.") }
        )
    }
}
