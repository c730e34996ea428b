/*
 * Keeps fixed, read-only lists of sub-categories, each pairing a display name with an emoji under
 * one of four top-level categories, and uses them to pick icons and to guess a sub-category from a
 * product name. listFor chooses the list for a category. emojiFor matches free text against that
 * list, then falls back to keyword rules and finally to a per-category default. guess runs ordered
 * keyword rules and returns either an empty string or a name that appears in the same category's
 * list, so its output feeds emojiFor's list match. In every `when` chain the first matching branch
 * wins, so branch order decides overlaps, and no mutable state is shared between calls.
 */
package com.brirevel.app

/**
 * 대분류(식품/의약품/화장품/기타)별 서브 카테고리 + 아이콘.
 */
object ProductSubCategories {

    // ─── 식품 ───
    val FOOD_ITEMS = listOf(
        SubCategoryItem("우유", "🥛", Category.FOOD),
        SubCategoryItem("치즈", "🧀", Category.FOOD),
        SubCategoryItem("요거트", "🥣", Category.FOOD),
        SubCategoryItem("버터", "🧈", Category.FOOD),
        SubCategoryItem("달걀", "🥚", Category.FOOD),
        SubCategoryItem("두부", "🍲", Category.FOOD),
        SubCategoryItem("대파", "🥬", Category.FOOD),
        SubCategoryItem("양파", "🧅", Category.FOOD),
        SubCategoryItem("마늘", "🧄", Category.FOOD),
        SubCategoryItem("고추", "🌶️", Category.FOOD),
        SubCategoryItem("감자", "🥔", Category.FOOD),
        SubCategoryItem("당근", "🥕", Category.FOOD),
        SubCategoryItem("배추/상추", "🥗", Category.FOOD),
        SubCategoryItem("콩나물", "🌱", Category.FOOD),
        SubCategoryItem("버섯", "🍄", Category.FOOD),
        SubCategoryItem("소고기", "🥩", Category.FOOD),
        SubCategoryItem("돼지고기", "🥓", Category.FOOD),
        SubCategoryItem("닭고기", "🍗", Category.FOOD),
        SubCategoryItem("햄/스팸", "🥫", Category.FOOD),
        SubCategoryItem("소시지", "🌭", Category.FOOD),
        SubCategoryItem("생선/수산", "🐟", Category.FOOD),
        SubCategoryItem("참치캔", "🐟", Category.FOOD),
        SubCategoryItem("어묵", "🍢", Category.FOOD),
        SubCategoryItem("밥/햇반", "🍚", Category.FOOD),
        SubCategoryItem("라면", "🍜", Category.FOOD),
        SubCategoryItem("국수/파스타", "🍝", Category.FOOD),
        SubCategoryItem("식빵/빵", "🍞", Category.FOOD),
        SubCategoryItem("김치", "🥢", Category.FOOD),
        // 조미료
        SubCategoryItem("간장", "🍶", Category.FOOD),
        SubCategoryItem("된장", "🍲", Category.FOOD),
        SubCategoryItem("고추장", "🌶️", Category.FOOD),
        SubCategoryItem("케찹", "🍅", Category.FOOD),
        SubCategoryItem("마요네즈", "🥪", Category.FOOD),
        SubCategoryItem("식용유/오일", "🍾", Category.FOOD),
        SubCategoryItem("참기름", "🍯", Category.FOOD),
        SubCategoryItem("소금/설탕", "🧂", Category.FOOD),
        // 간식/음료
        SubCategoryItem("과일", "🍎", Category.FOOD),
        SubCategoryItem("음료/주스", "🧃", Category.FOOD),
        SubCategoryItem("커피/차", "☕", Category.FOOD),
        SubCategoryItem("과자/간식", "🍪", Category.FOOD),
        SubCategoryItem("사탕/젤리", "🍬", Category.FOOD),
        SubCategoryItem("견과류", "🥜", Category.FOOD),
        SubCategoryItem("주류/술", "🍺", Category.FOOD),
        SubCategoryItem("기타 식품", "🍽️", Category.FOOD)
    )

    // ─── 의약품 ───
    val MEDICINE_ITEMS = listOf(
        SubCategoryItem("감기약", "🤧", Category.MEDICINE),
        SubCategoryItem("진통/해열제", "💊", Category.MEDICINE),
        SubCategoryItem("소화제/위장약", "🥣", Category.MEDICINE),
        SubCategoryItem("연고/소독약", "🩹", Category.MEDICINE),
        SubCategoryItem("영양제/비타민", "✨", Category.MEDICINE),
        SubCategoryItem("파스/밴드", "🏷️", Category.MEDICINE),
        SubCategoryItem("안약", "👁️", Category.MEDICINE),
        SubCategoryItem("처방약", "📋", Category.MEDICINE),
        SubCategoryItem("기타 약품", "💊", Category.MEDICINE)
    )

    // ─── 화장품 ───
    val COSMETIC_ITEMS = listOf(
        SubCategoryItem("스킨/토너", "💧", Category.COSMETIC),
        SubCategoryItem("로션/크림", "🧴", Category.COSMETIC),
        SubCategoryItem("선크림", "☀️", Category.COSMETIC),
        SubCategoryItem("에센스/앰플", "✨", Category.COSMETIC),
        SubCategoryItem("클렌징", "🫧", Category.COSMETIC),
        SubCategoryItem("샴푸/린스", "💆", Category.COSMETIC),
        SubCategoryItem("바디워시", "🚿", Category.COSMETIC),
        SubCategoryItem("마스크팩", "🧖", Category.COSMETIC),
        SubCategoryItem("립케어", "💄", Category.COSMETIC),
        SubCategoryItem("핸드크림", "🖐️", Category.COSMETIC),
        SubCategoryItem("기타 화장품", "🧴", Category.COSMETIC)
    )

    // ─── 기타 (생활용품 등) ───
    val OTHER_ITEMS = listOf(
        SubCategoryItem("롤휴지/티슈", "🧻", Category.OTHER),
        SubCategoryItem("물티슈", "🧼", Category.OTHER),
        SubCategoryItem("세탁세제", "🧺", Category.OTHER),
        SubCategoryItem("주방세제", "🍽️", Category.OTHER),
        SubCategoryItem("칫솔/치약", "🪥", Category.OTHER),
        SubCategoryItem("종량제봉투", "🗑️", Category.OTHER),
        SubCategoryItem("랩/호일/지퍼백", "📦", Category.OTHER),
        SubCategoryItem("건전지", "🔋", Category.OTHER),
        SubCategoryItem("방향/탈취제", "🌸", Category.OTHER),
        SubCategoryItem("기타 생활용품", "📦", Category.OTHER)
    )

    /** 대분류별 서브 카테고리 목록 반환 */
    fun listFor(category: Category): List<SubCategoryItem> = when (category) {
        // The when has no else branch, so each Category value needs its own case here; adding a
        // new value fails to compile until a list is mapped to it.
        Category.FOOD -> FOOD_ITEMS
        Category.MEDICINE -> MEDICINE_ITEMS
        Category.COSMETIC -> COSMETIC_ITEMS
        Category.OTHER -> OTHER_ITEMS
    }

    /** 서브 카테고리 이름으로 이모지 반환 */
    fun emojiFor(subCategory: String, category: Category): String {
        // Blank or whitespace-only input, including the empty string guess returns on no match,
        // skips all matching and uses the category's own emoji.
        if (subCategory.isBlank()) return category.emoji

        // 1) 이름 일치 또는 포함
        val exact = listFor(category).firstOrNull {
            // An item matches when it equals the input ignoring case or when the input contains
            // the item's name. firstOrNull takes the earliest such item, so list order matters:
            // "고추장" contains "고추", which sits earlier in FOOD_ITEMS, so the 고추 item is returned.
            it.name.equals(subCategory, ignoreCase = true) || subCategory.contains(it.name)
        }
        // For example, "두부조림" contains "두부" and gets that item's emoji without reaching the
        // keyword rules.
        if (exact != null) return exact.emoji

        // 2) 키워드 매칭 (브랜드/상품명 일부 등)
        val lower = subCategory.lowercase()
        // Reached only when no list item matched. These keyword rules ignore the category, so a
        // COSMETIC name containing "민트" still gets the candy emoji.
        return when {
            // Checked before the chocolate rule, so "민트초코" returns the candy emoji, not the
            // chocolate one.
            lower.contains("사탕") || lower.contains("캔디") || lower.contains("젤리")
                    || lower.contains("껌") || lower.contains("민트") -> "🍬"
            lower.contains("초콜릿") || lower.contains("초코") -> "🍫"
            lower.contains("견과") || lower.contains("아몬드") || lower.contains("땅콩") -> "🥜"
            lower.contains("주류") || lower.contains("술") || lower.contains("맥주") -> "🍺"
            lower.contains("와인") -> "🍷"
            // Reached only when no earlier keyword matched, so a name containing both "맥주" and
            // "소주" gets the beer emoji from the rule above.
            lower.contains("소주") || lower.contains("위스키") || lower.contains("막걸리") -> "🍶"
            else -> when (category) {
                // This is the default icon when neither the list nor any keyword matched. OTHER,
                // the only remaining value, falls to the else branch and gets the box emoji.
                Category.FOOD -> "🍽️"
                Category.MEDICINE -> "💊"
                Category.COSMETIC -> "🧴"
                else -> "📦"
            }
        }
    }

    /** 상품명으로 서브 카테고리 자동 추측 (키워드 매칭) */
    fun guess(name: String, category: Category): String {
        // Surrounding whitespace is trimmed first, so "  " and "" both return an empty string at
        // the next line.
        val trimmed = name.trim()
        if (trimmed.isBlank()) return ""
        if (category == Category.FOOD) {
            // lowercase only changes Latin letters. Hangul keywords match as written, while Latin
            // ones such as "mintia" match in any letter case.
            val lower = trimmed.lowercase()
            // The first match wins, so a name with keywords from several rules takes the earliest:
            // "딸기우유" hits the milk rule before the fruit rule and yields "우유".
            return when {
                // 유제품
                lower.contains("우유") || lower.contains("파스퇴르") || lower.contains("매일우유")
                        || lower.contains("서울우유") || lower.contains("상하목장") -> "우유"
                lower.contains("치즈") || lower.contains("모짜렐라") || lower.contains("체다") -> "치즈"
                lower.contains("요거트") || lower.contains("요구르트") || lower.contains("비요뜨") -> "요거트"
                lower.contains("버터") || lower.contains("마가린") -> "버터"
                lower.contains("계란") || lower.contains("달걀") || lower.contains("난류") -> "달걀"
                lower.contains("두부") || lower.contains("순두부") || lower.contains("연두부") -> "두부"
                // 채소
                lower.contains("대파") || lower.contains("쪽파") || lower.contains("실파")
                        || lower.contains("흙파") -> "대파"
                lower.contains("양파") -> "양파"
                lower.contains("마늘") -> "마늘"
                // The 고추장 exclusion lets sauce names fall through to the 고추장 rule further down
                // instead of being filed as chili peppers.
                lower.contains("고추") && !lower.contains("고추장") -> "고추"
                lower.contains("감자") -> "감자"
                lower.contains("당근") -> "당근"
                lower.contains("콩나물") || lower.contains("숙주") -> "콩나물"
                lower.contains("버섯") -> "버섯"
                lower.contains("배추") || lower.contains("상추") || lower.contains("양배추") -> "배추/상추"
                lower.contains("스팸") || lower.contains("리챔") || lower.contains("런천미트") || lower.contains("햄") -> "햄/스팸"
                lower.contains("소시지") || lower.contains("프랑크") || lower.contains("비엔나") -> "소시지"
                // 육류
                lower.contains("삼겹살") || lower.contains("돼지고기") || lower.contains("목살") -> "돼지고기"
                lower.contains("소고기") || lower.contains("한우") || lower.contains("우삼겹") -> "소고기"
                lower.contains("닭고기") || lower.contains("닭가슴살") || lower.contains("치킨") -> "닭고기"
                // 수산
                lower.contains("참치") -> "참치캔"
                lower.contains("어묵") || lower.contains("오뎅") -> "어묵"
                lower.contains("생선") || lower.contains("고등어") || lower.contains("연어") || lower.contains("갈치") -> "생선/수산"
                // 양곡
                lower.contains("라면") || lower.contains("신라면") || lower.contains("진라면") || lower.contains("짜파게티") || lower.contains("너구리") || lower.contains("안성탕면") -> "라면"
                lower.contains("햇반") || lower.contains("즉석밥") || lower.contains("오뚜기밥") || lower.contains("쌀") -> "밥/햇반"
                lower.contains("식빵") || lower.contains("베이글") || lower.contains("모닝빵") || lower.contains("바게트") || lower.contains("빵") -> "식빵/빵"
                lower.contains("김치") || lower.contains("깍두기") -> "김치"
                // 조미료/소스
                lower.contains("간장") -> "간장"
                lower.contains("된장") -> "된장"
                lower.contains("고추장") -> "고추장"
                // Three spellings of ketchup are accepted. "토마토케찹" lands here because this rule
                // precedes the fruit rule, which also matches 토마토.
                lower.contains("케찹") || lower.contains("케첩") || lower.contains("케챂") -> "케찹"
                lower.contains("마요네즈") || lower.contains("마요") -> "마요네즈"
                lower.contains("식용유") || lower.contains("카놀라유") || lower.contains("올리브유") || lower.contains("포도씨유") -> "식용유/오일"
                lower.contains("참기름") || lower.contains("들기름") -> "참기름"
                lower.contains("소금") || lower.contains("설탕") -> "소금/설탕"
                // 과일/음료/간식
                lower.contains("사과") || lower.contains("바나나") || lower.contains("딸기") || lower.contains("포도") || lower.contains("토마토") || lower.contains("과일") -> "과일"
                lower.contains("주스") || lower.contains("콜라") || lower.contains("펩시") || lower.contains("사이다") || lower.contains("스프라이트") || lower.contains("환타") || lower.contains("밀키스") || lower.contains("포카리") || lower.contains("탄산") || lower.contains("생수") || lower.contains("삼다수") || lower.contains("음료") -> "음료/주스"
                lower.contains("커피") || lower.contains("아메리카노") || lower.contains("라떼") || lower.contains("녹차") || lower.contains("홍차") || lower.contains("우롱차") || lower.contains("십육차") -> "커피/차"
                // "mintia" can match names typed in upper or mixed case because the input was
                // lowercased above.
                lower.contains("사탕") || lower.contains("캔디") || lower.contains("민티아") || lower.contains("mintia") || lower.contains("이클립스") || lower.contains("호올스") || lower.contains("젤리") || lower.contains("껌") -> "사탕/젤리"
                lower.contains("견과") || lower.contains("아몬드") || lower.contains("브라질너트") || lower.contains("호두") || lower.contains("땅콩") || lower.contains("캐슈넛") -> "견과류"
                // Chocolate names map to "과자/간식", which is an exact list item, so emojiFor returns
                // its cookie emoji and never reaches its own chocolate keyword rule.
                lower.contains("과자") || lower.contains("스낵") || lower.contains("쿠키") || lower.contains("초콜릿") -> "과자/간식"
                // This is the last FOOD check, reached only when no keyword above matched. It
                // passes the trimmed but not lowercased name to PriceTracker.isAlcohol, whose
                // answer alone decides "주류/술".
                PriceTracker.isAlcohol(trimmed, Category.FOOD) -> "주류/술"
                else -> ""
            }
        } else if (category == Category.MEDICINE) {
            val lower = trimmed.lowercase()
            return when {
                // Order decides mixed names, so a name mentioning both 감기 and 두통 becomes "감기약". No
                // rule in this branch returns "처방약" or "기타 약품", so this method never yields them.
                lower.contains("감기") || lower.contains("코프") || lower.contains("판피린") || lower.contains("판콜") -> "감기약"
                lower.contains("타이레놀") || lower.contains("이지엔") || lower.contains("진통") || lower.contains("해열") || lower.contains("두통") -> "진통/해열제"
                lower.contains("소화") || lower.contains("베아제") || lower.contains("훼스탈") || lower.contains("가스활명수") || lower.contains("위장") -> "소화제/위장약"
                lower.contains("후시딘") || lower.contains("마데카솔") || lower.contains("연고") || lower.contains("소독") || lower.contains("빨간약") -> "연고/소독약"
                lower.contains("비타민") || lower.contains("오메가") || lower.contains("루테인") || lower.contains("유산균") || lower.contains("영양") -> "영양제/비타민"
                lower.contains("파스") || lower.contains("밴드") || lower.contains("반창고") -> "파스/밴드"
                lower.contains("안약") || lower.contains("인공눈물") -> "안약"
                else -> ""
            }
        } else if (category == Category.COSMETIC) {
            val lower = trimmed.lowercase()
            return when {
                // Tested first, so "스킨로션" yields "스킨/토너" rather than "로션/크림".
                lower.contains("스킨") || lower.contains("토너") -> "스킨/토너"
                // 선크림·핸드크림·바디로션은 아래 전용 분류로 보낸다
                (lower.contains("로션") && !lower.contains("바디로션")) || (lower.contains("크림") && !lower.contains("선크림") && !lower.contains("핸드크림")) || lower.contains("수분크림") -> "로션/크림"
                lower.contains("선크림") || lower.contains("선블록") || lower.contains("선스틱") -> "선크림"
                lower.contains("에센스") || lower.contains("세럼") || lower.contains("앰플") -> "에센스/앰플"
                lower.contains("클렌징") || lower.contains("폼클렌징") || lower.contains("리무버") -> "클렌징"
                lower.contains("샴푸") || lower.contains("린스") || lower.contains("트리트먼트") -> "샴푸/린스"
                // "바디로션" arrives here because the lotion rule above excludes it.
                lower.contains("바디워시") || lower.contains("바디샤워") || lower.contains("바디로션") -> "바디워시"
                lower.contains("마스크팩") || lower.contains("시트팩") -> "마스크팩"
                lower.contains("립밤") || lower.contains("립스틱") || lower.contains("틴트") -> "립케어"
                // This rule is reachable only because the cream rule above excludes 핸드크림; without
                // that exclusion, hand creams would become "로션/크림".
                lower.contains("핸드크림") -> "핸드크림"
                else -> ""
            }
        } else if (category == Category.OTHER) {
            val lower = trimmed.lowercase()
            return when {
                // 물티슈는 아래 전용 분류로 보낸다
                lower.contains("롤휴지") || lower.contains("화장지") || (lower.contains("티슈") && !lower.contains("물티슈")) -> "롤휴지/티슈"
                lower.contains("물티슈") -> "물티슈"
                // Detergent without 주방 counts as laundry, so "주방세제" falls through to the next
                // rule. "세탁" alone also matches here, even without 세제.
                lower.contains("세탁") || (lower.contains("세제") && !lower.contains("주방")) || lower.contains("섬유유연제") -> "세탁세제"
                (lower.contains("주방") && lower.contains("세제")) || lower.contains("퐁퐁") || lower.contains("식기세척") -> "주방세제"
                lower.contains("칫솔") || lower.contains("치약") -> "칫솔/치약"
                lower.contains("종량제") || lower.contains("쓰레기봉투") -> "종량제봉투"
                // The keyword is the single syllable 랩, so any name containing it matches here.
                lower.contains("랩") || lower.contains("호일") || lower.contains("지퍼백") || lower.contains("비닐백") -> "랩/호일/지퍼백"
                lower.contains("건전지") || lower.contains("배터리") -> "건전지"
                lower.contains("방향제") || lower.contains("탈취제") || lower.contains("페브리즈") -> "방향/탈취제"
                else -> ""
            }
        }
        // Each branch above returns. This return is still required because an if/else-if chain is
        // not checked for exhaustiveness, and it gives the same empty result as a no-match.
        return ""
    }
}
