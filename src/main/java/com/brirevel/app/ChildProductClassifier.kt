package com.brirevel.app

/**
 * 상품명/부제/원문 기반 규칙으로 유아/어린이용품 여부를 판정한다.
 *
 * 명백한 성인용품 키워드는 AI 판정과 무관하게 항상 제외하도록 별도 규칙 계층을 둔다.
 */
object ChildProductClassifier {

    /** 명백히 어른용으로 보이는 키워드. */
    private val ADULT_ONLY_REGEX = Regex(
        "성인용|어른용|주류|소주|맥주|와인|위스키|막걸리|고카페인|에너지\\s*드링크|" +
            "타이레놀\\s*(?:정\\s*)?500|면도|안티에이징",
        RegexOption.IGNORE_CASE
    )

    /** 어린이/영유아용품으로 볼 수 있는 키워드. */
    private val CHILD_POSITIVE_REGEX = Regex(
        "어린이|유아|영유아|소아|아기|베이비|baby|키즈|kids|주니어|" +
            "분유|이유식|떡뻥|아기치즈|어린이치즈|유아식|아이배냇|맘마밀|" +
            "베베쿡|베베당|엘빈즈|루솔|푸디버디|앙팡|뽀로로|" +
            "하츄핑|티니핑|핑크퐁|아기상어|콩순이|타요|로보카폴리|" +
            "챔프|챔큐|맥시부펜|콜대원\\s*키즈|텐텐|홍이장군|비오비타|아토팜|" +
            "궁중비책|그린핑거|무스텔라|비판텐|\\d+\\s*개월\\s*부터",
        RegexOption.IGNORE_CASE
    )

    /** 타겟이 아기임을 분명히 드러내는 키워드(성인용 키워드 오탐 방어용). */
    private val EXPLICIT_CHILD_TARGET_REGEX =
        Regex("어린이|유아|아기|키즈|소아|베이비", RegexOption.IGNORE_CASE)

    /** AI 판정과 무관하게, 명백히 성인용 상품으로 단정할 수 있는지. */
    fun isAdultOnly(name: String, subtitle: String = "", rawText: String = ""): Boolean {
        // Spaces keep the end of one field and the start of the next from joining into a keyword.
        val text = "$name $subtitle $rawText"
        // An explicit child-target word overrides any adult keyword found in the same text.
        return ADULT_ONLY_REGEX.containsMatchIn(text) &&
            !EXPLICIT_CHILD_TARGET_REGEX.containsMatchIn(text)
    }

    /** AI 호출 없이 규칙만으로 판정. */
    fun evaluateByRule(
        name: String,
        subtitle: String = "",
        subCategory: String = "",
        rawText: String = ""
    ): Boolean {
        if (isAdultOnly(name, subtitle, rawText)) return false
        // subCategory is searched for child keywords but is not passed to the adult check.
        val text = "$name $subtitle $subCategory $rawText"
        return CHILD_POSITIVE_REGEX.containsMatchIn(text)
    }

    /** AI 판정값(aiIsChild)과 규칙을 조합해 최종 판정. 성인용 키워드는 항상 최우선으로 제외. */
    fun verify(
        aiIsChild: Boolean,
        name: String,
        subtitle: String = "",
        subCategory: String = "",
        rawText: String = ""
    ): Boolean {
        // Order matters. The adult veto comes first, then a rule match forces true, and only then
        // is the AI answer used.
        if (isAdultOnly(name, subtitle, rawText)) return false
        if (evaluateByRule(name, subtitle, subCategory, rawText)) return true
        return aiIsChild
    }
}
