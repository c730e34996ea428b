/*
 * Shows a modal bottom sheet holding a customer-support FAQ accordion with category filters and a
 * button that opens a one-to-one inquiry dialog. A fixed FAQ list is narrowed by the selected
 * category chip. Each visible entry toggles open through one shared expanded id, so at most one
 * answer shows at a time. The inquiry button sets a flag that composes SendAdminInquiryDialog. Its
 * send callback posts the message on an IO coroutine, then switches back to the main thread to
 * clear the sending flag, close the dialog on success and show a Toast. The sheet closes only
 * through onDismiss, called from a swipe or outside tap and from the close icon.
 */
package com.brirevel.app

import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ════════════════════════════════════════════════════════════
// FAQ 및 1:1 문의 리스트 바텀시트 화면
// ════════════════════════════════════════════════════════════
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaqAndInquirySheet(
    accountProfile: AccountProfile? = null,
    onDismiss: () -> Unit
) {
    // Captured once here because the send coroutine and both Toasts run inside lambdas, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Scope is tied to this composable's place in the composition: if the sheet leaves the
    // composition, a send still in flight is cancelled along with it.
    val scope = rememberCoroutineScope()

    // Built once per composition through remember. Each id is used both as the lazy-list key and
    // as the value stored in expandedId, so ids must be unique. Each category string must match an
    // entry in categories exactly, or the item shows only under the first, unfiltered chip.
    val faqList = remember {
        listOf(
            FaqItem("ocr_help", "카메라/인식", "카메라 자동 인식이 잘 안 될 때는 어떻게 하나요?", "조명이 너무 어둡거나 포장지 표면의 빛 반사가 심할 경우 인식이 어려울 수 있습니다. 포장지를 평평하게 펴고 약 45도 각도에서 비추면 더 잘 인식됩니다.\n\n또한 바코드 스캔이나 영수증 스캔을 활용하시면 품목명과 권장 소비기한이 자동으로 추천되며, 인식된 날짜를 직접 터치하여 언제든 손쉽게 수정하실 수도 있습니다."),
            FaqItem("notification_help", "알림/보관", "소비기한 마감 알림이 제시간에 오지 않아요.", "스마트폰 제조사(삼성 갤럭시 등)의 자체 '배터리 최적화' 또는 '절전 모드'로 인해 백그라운드 알림 작업이 지연될 수 있습니다.\n\n[스마트폰 설정 > 애플리케이션 > 기한톡 > 배터리 > '제한 없음']으로 설정해 주시면 설정하신 시각(기본 오전 9시)에 알림을 정확히 수신하실 수 있습니다."),
            FaqItem("item_categories", "알림/보관", "식품 외에 상비약, 영양제, 화장품도 관리할 수 있나요?", "네, 물론입니다! 기한톡은 식품(냉장/냉동/실온)뿐만 아니라 의약품(상비약, 영양제, 안약), 화장품(기초케어, 개봉 후 사용기한 PAO), 생활용품(필터, 기프티콘 등) 4대 카테고리를 완벽히 지원합니다.\n\n등록 화면에서 카테고리와 보관 위치를 선택하시면 품목별 특성에 맞게 체계적으로 관리하실 수 있습니다."),
            FaqItem("family_share", "가족공유", "가족이나 룸메이트와 살림을 함께 관리하려면 어떻게 하나요?", "[설정 > 가족 공동 관리] 메뉴에서 가족 살림 이름을 생성하신 후 '초대 링크 복사'를 눌러 카카오톡이나 메시지로 공유해 보세요.\n\n초대받은 분이 링크를 누르면 별도의 복잡한 절차 없이 즉시 동일한 가족 살림 창고로 연결되어, 실시간으로 식재료 및 생활용품 추가와 보관 상태를 함께 공유할 수 있습니다."),
            FaqItem("restore_item", "알림/보관", "실수로 '보관 완료' 처리한 제품은 어디서 되살리나요?", "걱정하지 마세요! 기한톡은 소비·폐기한 제품을 휴지통에 안전하게 보관합니다.\n\n[설정 > 정리한 제품 휴지통]에 들어가시면 지금까지 정리된 제품 목록이 날짜순으로 보관되어 있으며, 각 품목의 [다시 냉장고로 복원] 버튼을 누르면 언제든지 원래 보관함으로 되돌아옵니다."),
            FaqItem("data_sync", "계정/데이터", "휴대폰을 변경하거나 앱을 재설치해도 데이터가 유지되나요?", "네, 100% 안전하게 유지됩니다. 구글, 네이버, 카카오 소셜 계정으로 로그인해 두시면 모든 냉장고 보관 품목과 설정이 클라우드 서버에 암호화되어 실시간 동기화됩니다.\n\n새 스마트폰에서 기존 소셜 계정으로 로그인하시면 이전 데이터가 자동으로 그대로 복원됩니다."),
            FaqItem("privacy_security", "계정/데이터", "등록한 식재료 사진이나 개인정보는 안전하게 보호되나요?", "기한톡은 회원의 소중한 개인정보를 철저히 보호합니다. 등록된 식재료 사진과 데이터는 SSL 암호화(HTTPS)를 통해 안전하게 서버로 전송되며, 어떠한 경우에도 외부 제3자에게 판매하거나 무단 제공하지 않습니다.")
        )
    }

    val categories = remember {
        listOf("전체", "카메라/인식", "알림/보관", "가족공유", "계정/데이터")
    }

    // Saved with rememberSaveable so the chosen chip survives a configuration change such as
    // rotation.
    var selectedCategory by rememberSaveable { mutableStateOf("전체") }
    // Stores at most one id, so opening one entry closes whichever was open. Null means every
    // entry is collapsed. The initial value opens the camera-recognition entry on first display.
    var expandedId by rememberSaveable { mutableStateOf<String?>("ocr_help") } // 기본 펼쳐진 항목
    // Uses plain remember rather than rememberSaveable, so an open inquiry dialog is not restored
    // after a configuration change.
    var showInquiryDialog by remember { mutableStateOf(false) }
    // Passed to the dialog as isSending. It is set before the coroutine starts and cleared on both
    // the success path and the failure path.
    var isInquirySending by remember { mutableStateOf(false) }

    // Recomputed only when selectedCategory changes; faqList is stable, so it is not a key.
    // Example: choosing "알림/보관" keeps the three entries notification_help, item_categories and
    // restore_item, while "가족공유" keeps just family_share.
    val filteredList = remember(selectedCategory) {
        if (selectedCategory == "전체") faqList else faqList.filter { it.category == selectedCategory }
    }

    // 1:1 문의 및 의견 제출 다이얼로그
    if (showInquiryDialog) {
        // Composed above the sheet only while the flag is true. Name and email are prefilled from
        // the profile when one is given and fall back to empty text when the profile or a field is
        // null.
        SendAdminInquiryDialog(
            title = "1:1 문의 및 의견 제안",
            description = "서버 관리자 화면으로 직접 메시지가 전달됩니다. 답변 받으실 이메일과 문의 내용을 적어주세요.",
            initialName = accountProfile?.name ?: "",
            initialEmail = accountProfile?.email ?: "",
            initialContent = "",
            isSending = isInquirySending,
            onSend = { name, email, msg ->
                isInquirySending = true
                scope.launch(Dispatchers.IO) {
                    // Sending the inquiry and handling the answer sit in this try block, so any
                    // exception from them lands in the catch below.
                    try {
                        // The inquiry goes to the app's own support endpoint; a rejection comes
                        // back as an exception carrying the server's message.
                        SupportClient.sendInquiry(context, "가이드문의", name, email, msg)
                        // State writes and Toast.makeText are moved to the main thread: Toast
                        // needs a thread with a Looper, and the surrounding block runs on
                        // Dispatchers.IO.
                        withContext(Dispatchers.Main) {
                            // The dialog closes only on success; after a failure it stays open
                            // with the error shown in a Toast.
                            isInquirySending = false
                            // Setting this to false removes the dialog from the composition on the
                            // next recomposition.
                            showInquiryDialog = false
                            Toast.makeText(context, "성공적으로 관리자 화면에 전달되었습니다!", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // Only the sending flag is reset here, so the dialog stays composed with
                        // the user's text still in it and can be sent again.
                        withContext(Dispatchers.Main) {
                            isInquirySending = false
                            Toast.makeText(context, "서버 접속 오류: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
            onDismiss = { showInquiryDialog = false }
        )
    }

    // A swipe-down or outside tap calls onDismiss directly, so the caller decides whether the
    // sheet stays composed. The empty dragHandle lambda replaces the default handle, so nothing is
    // drawn above the content.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFFF9FAF8),
        dragHandle = {
        }
    ) {
        // Takes 90% of the height the sheet offers. The header row keeps its natural height, and
        // the list below receives whatever remains.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.90f)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 제목 섹션
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "고객지원 & FAQ",
                            color = ink,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFFE8F5E9)
                        ) {
                        }
                    }
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = "자주 묻는 질문을 확인하고 언제든 1:1로 문의하세요",
                        color = muted,
                        fontSize = 12.sp
                    )
                }
                // Calls the same onDismiss as a sheet dismissal, so both ways of closing share one
                // path.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Outlined.Close, contentDescription = "닫기", tint = muted)
                }
            }

            // weight(1f) bounds the list to the space left under the header, which lets it scroll
            // inside the sheet. The bottom content padding keeps the last card clear of the sheet
            // edge.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // 1. 예쁜 1:1 채팅문의 & 가이드 의견제안 요약 헤더 카드
                item {
                    // The first lazy item is a call-to-action card. Its button is the only place
                    // in this screen that sets showInquiryDialog to true.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White,
                        shadowElevation = 1.dp,
                        border = BorderStroke(1.dp, Color(0xFFE2EBE2))
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Brush.linearGradient(listOf(Color(0xFFF3F9F5), Color.White)))
                                .padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // 고급 쾌적 안심 녹색 원형 뱃지
                                Surface(
                                    modifier = Modifier.size(38.dp),
                                    shape = CircleShape,
                                    color = green.copy(alpha = 0.12f)
                                ) {
                                }
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = "궁금한 점이나 불편한 점이 있으신가요?",
                                        color = ink,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "오류 제보, 기능 제안 등 무엇이든 편하게 남겨주세요",
                                        color = muted,
                                        fontSize = 11.sp
                                    )
                                }
                            }

                            // 고급 미적 의견제안하기 버튼
                            Button(
                                onClick = { showInquiryDialog = true },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(44.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = green)
                            ) {
                                Text("1:1 문의하기", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // 2. 카테고리 탭 스위처
                item {
                    Text(
                        text = "자주 묻는 질문 (FAQ)",
                        color = ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    Spacer(Modifier.height(8.dp))
                    // A horizontal lazy row can sit inside the vertical LazyColumn because the two
                    // scroll on different axes, so neither gets unbounded space along its own
                    // axis.
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Tapping a chip only writes selectedCategory, which recomputes
                        // filteredList. expandedId is left as it was, so an entry hidden by the
                        // filter shows up still expanded when its category is shown again.
                        items(categories) { cat ->
                            val isSelected = selectedCategory == cat
                            Surface(
                                modifier = Modifier.clickable { selectedCategory = cat },
                                shape = RoundedCornerShape(18.dp),
                                color = if (isSelected) green else Color.White,
                                border = BorderStroke(1.dp, if (isSelected) green else line)
                            ) {
                                Text(
                                    text = cat,
                                    color = if (isSelected) Color.White else ink,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                                )
                            }
                        }
                    }
                }

                // 3. 자주 묻는 질문(FAQ) Accordion 리스트 (완전한 단일 리스트 구조)
                items(filteredList, key = { it.id }) { item ->
                    val isExpanded = expandedId == item.id
                    // A tap sets expandedId to this item's id, or to null if this item is already
                    // open. Example: with ocr_help open, tapping notification_help opens it and
                    // collapses ocr_help; tapping notification_help again leaves every entry
                    // closed.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { expandedId = if (isExpanded) null else item.id },
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, if (isExpanded) green.copy(alpha = 0.35f) else Color(0xFFE8E2EB)),
                        shadowElevation = if (isExpanded) 2.dp else 0.5.dp
                    ) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // 질문 헤더 Row
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(if (isExpanded) Color(0xFFF7FBF9) else Color.White)
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.weight(1f)
                                ) {
                                    Text(
                                        text = item.question,
                                        color = ink,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }

                                // 회전 효과가 들어간 화살표
                                val arrowRotation by animateFloatAsState(targetValue = if (isExpanded) 180f else 0f, label = "arrow")
                                // The rotation animates toward 180 degrees when expanded and back
                                // to 0 when collapsed. The animation state lives inside this keyed
                                // item, so each entry animates on its own.
                                Icon(
                                    imageVector = Icons.Filled.KeyboardArrowDown,
                                    contentDescription = null,
                                    tint = muted,
                                    modifier = Modifier.rotate(arrowRotation)
                                )
                            }

                            // 답변 바디 (질문 클릭 시에만 펼쳐짐)
                            if (isExpanded) {
                                // The divider and answer are composed only while expanded, so
                                // collapsed entries lay out just their question row.
                                HorizontalDivider(color = Color(0xFFF2EEF5))
                                Column(modifier = Modifier.padding(16.dp)) {
                                    Text(
                                        text = item.answer,
                                        color = ink,
                                        fontSize = 11.5.sp,
                                        lineHeight = 18.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
