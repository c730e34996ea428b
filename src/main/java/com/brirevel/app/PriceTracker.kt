/*
 * Tracks whether partner linking is on, opens product searches in a store, classifies food items
 * as alcohol, and estimates unit prices. The partner flag lives in a Compose state that init loads
 * from the "settings" preferences and updateRemotePartnersActive overwrites and saves. openCoupang
 * tries three targets in turn: a search redirect on the configured public https server, the
 * store's app deep link, then its mobile web search. isAlcohol and estimateUnitPrice are pure
 * keyword checks on the passed strings.
 */
package com.brirevel.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlin.text.RegexOption

/**
 * 쿠팡 파트너스 연동 상태, 쿠팡 검색 열기, 주류 판정과 단가 추정을 담당한다.
 */
object PriceTracker {

    // ============================================================
    // 쿠팡 파트너스 고지 문구
    // ============================================================
    const val PARTNERS_DISCLOSURE_TEXT = "이 링크는 쿠팡 파트너스 활동의 일환으로, 이에 따른 일정액의 수수료를 제공받습니다."

    /**
     * Held in Compose state, so composables that read isPartnersActive recompose when it changes;
     * it stays false until init or an update runs.
     */
    private val _isPartnersActive = mutableStateOf(false)
    val isPartnersActive get() = _isPartnersActive.value

    /**
     * Call this at startup before reading isPartnersActive; a missing key reads as false.
     */
    fun init(context: Context) {
        _isPartnersActive.value = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("coupangPartnersActive", false)
    }

    /**
     * The in-memory value changes at once, while apply() writes the preference in the background.
     */
    fun updateRemotePartnersActive(context: Context, active: Boolean) {
        _isPartnersActive.value = active
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("coupangPartnersActive", active).apply()
    }

    /**
     * '주류' 서브카테고리 키워드 정규식과 서브카테고리가 비었을 때 쓰는 주류 브랜드 정규식
     */
    private val alcoholSubCategoryRegex = "주류|술|맥주|생맥주|라거|에일|스타우트|흑맥주|소주|와인|샴페인|위스키|스카치|버번|보드카|하이볼|사케|막걸리|동동주|전통주|양주|꼬냑|코냑|브랜디|데킬라|고량주|이과두주|과실주|리큐르".toRegex(RegexOption.IGNORE_CASE)
    /**
     * Consulted only when the subcategory is blank.
     */
    private val localFallbackAlcoholBrandRegex = "하이트진로|오비맥주|참이슬|처음처럼|진로이즈백|진로\\s*(?:골드|소주|핑크)|새로\\s*소주|좋은데이|화요|일품진로|한라산\\s*소주|칭따오|칭다오|버드와이저|하이네켄|기네스|호가든|에델바이스|필라이트|필굿|아사히\\s*(?:수퍼\\s*드라이|슈퍼\\s*드라이|생맥주|맥주|드라이\\s*블랙)|산토리\\s*(?:가쿠빈|위스키|하이볼|프리미엄\\s*몰츠|맥주)|삿포로\\s*(?:맥주|생맥주|프리미엄|블랙라벨)|테라\\s*(?:맥주|생맥주|라이트|캔|병)|카스\\s*(?:프레시|라이트|맥주|생맥주|레몬)|클라우드\\s*(?:맥주|생\\s*드래프트|오리지널)|켈리\\s*(?:맥주|생맥주)|크러시\\s*(?:맥주|생맥주)|스텔라\\s*아르투아|1664\\s*블랑|조니워커|발렌타인|잭다니엘|글렌피딕|맥캘란|시바스리갈|예거마이스터|앱솔루트|봄베이\\s*사파이어|호세쿠엘보|바카디|짐빔".toRegex(RegexOption.IGNORE_CASE)

    /** 비알코올·일반 식품 키워드. 하나라도 있으면 주류가 아닌 것으로 본다. */
    private val nonAlcoholExclusionRegex = "무알콜|무알코올|논알콜|논알코올|비알콜|비알코올|하이트\\s*제로|0\\.00?|제로\\s*알콜|맛술|미림|요리주|민티아|mintia|사탕|캔디|타블렛|태블릿|민트|껌|젤리|초콜릿|초코|과자|쿠키|비스킷|칩|스낵|빵|케이크|몽블랑|아이스크림|견과|아몬드|브라질넛|땅콩|호두|라면|우동|소바|즉석밥|햇반|우유|치즈|요거트|두부|달걀|계란|김치|햄|스팸|만두|어묵|참치|간장|된장|고추장|식초|소스|드레싱|마요네즈|케찹|케첩|식용유|참기름|사이다|콜라|토닉|탄산수|생수|석수|블랙보리|워터|음료|주스|커피|우롱차|녹차|홍차|보리차|십육차|16차|헛개수|식혜|에비오스|영양제|비타민|유산균|이유식|분유|가글|치약|샴푸|로션|크림|세럼|토너|앰플".toRegex(RegexOption.IGNORE_CASE)

    /**
     * 이름, 서브카테고리, 메모를 조합해 주류인지 판정한다. 서브카테고리가 있으면 그것만으로 판정한다.
     */
    fun isAlcohol(name: String, category: Category = Category.FOOD, subCategory: String = "", note: String = ""): Boolean {
        // Non-FOOD categories return false before any pattern is tried.
        if (category != Category.FOOD) return false
        val cleanSub = subCategory.trim()
        val combined = "$name $cleanSub $note"
        // Exclusions are checked against name, subcategory and note together, so they override
        // everything below. For example, a name containing 와인 with subcategory 음료 is rejected.
        if (nonAlcoholExclusionRegex.containsMatchIn(combined)) return false
        // A non-blank subcategory alone decides the result, so name or brand matches are ignored;
        // name 참이슬 with subcategory 기타 gives false.
        if (cleanSub.isNotBlank()) {
            return alcoholSubCategoryRegex.containsMatchIn(cleanSub)
        }
        return alcoholSubCategoryRegex.containsMatchIn(combined) || localFallbackAlcoholBrandRegex.containsMatchIn(combined)
    }

    /**
     * 저장된 서버 주소에서 공개 https 오리진(scheme://host[:port])을 뽑는다.
     * https가 아니거나 로컬/사설 주소이거나 해석할 수 없으면 null을 돌려준다.
     */
    private fun resolvePublicServerOrigin(context: Context): String? {
        // A blank endpoint means no server redirect is attempted.
        val endpoint = AiConnection.read(context).endpoint.trim()
        if (endpoint.isBlank()) return null
        // runCatching is inline, so each `return null` inside exits the whole function; malformed
        // URIs throw and become null through getOrNull.
        return runCatching {
            val uri = URI(endpoint)
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            if (scheme != "https") return null
            if (host == "localhost" || host == "127.0.0.1" || host.startsWith("192.168.") || host.startsWith("10.")) return null
            val portPart = if (uri.port > 0 && uri.port != 443) ":${uri.port}" else ""
            "$scheme://$host$portPart"
        }.getOrNull()
    }

    /**
     * 서버 중개 링크를 최우선으로 열고, 네트워크/서버 설정이 없으면 공식 앱 딥링크 후 모바일 웹으로 폴백한다.
     */
    fun openCoupang(context: Context, keyword: String, source: String = "pantry") {
        // Trimmed and capped at 100 characters before encoding; URLEncoder uses form encoding, so
        // spaces become '+'.
        val cleanKeyword = keyword.trim().take(100)
        val encoded = try {
            URLEncoder.encode(cleanKeyword, StandardCharsets.UTF_8.toString())
        } catch (_: Exception) {
            cleanKeyword
        }
        // Only letters, digits, '_' and '-' survive, up to 20 characters; "home screen!" becomes
        // "homescreen", and an empty result becomes "pantry".
        val cleanSource = source.replace(Regex("[^a-zA-Z0-9_-]"), "").take(20).ifBlank { "pantry" }

        val serverOrigin = resolvePublicServerOrigin(context)
        if (serverOrigin != null && hasInternet(context)) {
            val proxyUrl = "$serverOrigin/go/coupang?q=$encoded&src=$cleanSource"
            val proxyIntent = Intent(Intent.ACTION_VIEW, Uri.parse(proxyUrl)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            try {
                // If no activity can take the link, the exception is swallowed and the app deep
                // link is tried next.
                context.startActivity(proxyIntent)
                return
            } catch (_: Exception) {}
        }

        val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("coupang://search?q=$encoded")).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
        try {
            // The deep link is used only when some installed activity resolves it; otherwise
            // control falls to the web URL.
            if (appIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(appIntent)
                return
            }
        } catch (_: Exception) {}

        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://m.coupang.com/nm/search?q=$encoded")).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
        // Last fallback; a failure here opens nothing and reports nothing.
        try { context.startActivity(webIntent) } catch (_: Exception) {}
    }

    /**
     * 제품 카테고리별 평균 단가 추정 엔진 (가상 시뮬레이션)
     */
    fun estimateUnitPrice(productName: String, category: Category): Int {
        val clean = productName.lowercase(Locale.ROOT)

        // Must run before the plain 우유 check, or organic milk would get the generic price.
        if (clean.contains("상하목장") || (clean.contains("유기농") && clean.contains("우유"))) {
            return 3480
        }
        if (clean.contains("우유")) return 2980
        if (clean.contains("두부")) return 2480
        if (clean.contains("달걀") || clean.contains("계란")) return 6890
        if (clean.contains("즉석밥") || clean.contains("햇반")) return 11400
        if (clean.contains("김치")) return 18900
        if (category == Category.COSMETIC || clean.contains("크림") || clean.contains("로션") || clean.contains("선크림")) {
            return 16800
        }

        // A hash-based seed makes the estimate stable for the same name. For FOOD, seed % 12 = 5
        // gives 3500 + 5 × 500 = 6000.
        val seed = Math.abs(clean.hashCode())
        return when (category) {
            // Range 3500–9000 in steps of 500.
            Category.FOOD -> 3500 + (seed % 12 * 500)
            // Range 4000–7500 in steps of 500.
            Category.MEDICINE -> 4000 + (seed % 8 * 500)
            Category.COSMETIC -> 15000 + (seed % 15 * 1000)
            // Range 5000–12200 in steps of 800.
            Category.OTHER -> 5000 + (seed % 10 * 800)
        }
    }
}
