/*
 * Supplies a fixed, built-in catalogue of household staples as StapleItem values held in one
 * read-only list on a singleton. Each entry is built positionally from an id, a Korean display
 * name, a StapleCategory, an emoji, a list of alias strings, an integer and a Storage value.
 * Entries are grouped by category in the order SAUCE, FRESH, PANTRY, LIVING.
 */
package com.brirevel.app

/**
 * As a Kotlin object, the list is built once, on first access to DefaultStaples, and every caller
 * shares that same instance.
 */
object DefaultStaples {
    /**
     * Each id's prefix matches its category (s_ for SAUCE, f_ for FRESH, p_ for PANTRY, l_ for
     * LIVING), and no id repeats, so an id picks out exactly one entry. StapleCategory.PANTRY and
     * Storage.PANTRY are separate values: Storage.PANTRY also appears on sauces, on FRESH items
     * such as 양파, and on every LIVING entry. Most alias lists contain the display name itself
     * beside variants; for example, f_egg lists 계란 and 달걀. The integer ranges from 10 (f_tofu) to
     * 730 (salt, sugar, tuna, spam, toilet paper and zipper bags).
     */
    val list: List<StapleItem> = listOf(
        // ── 장류/양념 (SAUCE)
        StapleItem("s_soy", "간장", StapleCategory.SAUCE, "🍶", listOf("간장", "진간장", "국간장", "양조간장"), 365, Storage.PANTRY),
        StapleItem("s_doenjang", "된장", StapleCategory.SAUCE, "🍲", listOf("된장", "재래된장"), 180, Storage.FRIDGE),
        StapleItem("s_gochujang", "고추장", StapleCategory.SAUCE, "🌶️", listOf("고추장", "태양초"), 180, Storage.FRIDGE),
        StapleItem("s_ssamjang", "쌈장", StapleCategory.SAUCE, "🥗", listOf("쌈장"), 120, Storage.FRIDGE),
        StapleItem("s_salt", "소금", StapleCategory.SAUCE, "🧂", listOf("소금", "맛소금", "천일염", "꽃소금"), 730, Storage.PANTRY),
        StapleItem("s_sugar", "설탕", StapleCategory.SAUCE, "🍬", listOf("설탕", "백설탕", "황설탕", "흑설탕"), 730, Storage.PANTRY),
        StapleItem("s_vinegar", "식초", StapleCategory.SAUCE, "🍾", listOf("식초", "사과식초", "양조식초", "현미식초"), 365, Storage.PANTRY),
        StapleItem("s_sesame_oil", "참기름", StapleCategory.SAUCE, "🥫", listOf("참기름", "들기름"), 180, Storage.PANTRY),
        StapleItem("s_cooking_oil", "식용유", StapleCategory.SAUCE, "🛢️", listOf("식용유", "카놀라유", "포도씨유", "올리브유", "콩기름", "해바라기유"), 365, Storage.PANTRY),

        // ── 조미료 / 가루류 (SAUCE)
        StapleItem("s_chili_powder", "고춧가루", StapleCategory.SAUCE, "🌶️", listOf("고춧가루", "고추가루"), 180, Storage.FRIDGE),
        StapleItem("s_ketchup", "케첩", StapleCategory.SAUCE, "🍅", listOf("케첩", "케찹", "케챂", "토마토케첩", "토마토케챂", "ketchup"), 180, Storage.FRIDGE),
        StapleItem("s_mayo", "마요네즈", StapleCategory.SAUCE, "🥪", listOf("마요네즈", "마요네스"), 120, Storage.FRIDGE),
        StapleItem("s_pepper", "후추", StapleCategory.SAUCE, "🧂", listOf("후추", "순후추", "통후추", "흑후추"), 365, Storage.PANTRY),
        StapleItem("s_minced_garlic", "다진마늘", StapleCategory.SAUCE, "🧄", listOf("다진마늘", "간마늘"), 30, Storage.FRIDGE),

        // ── 신선식품 (FRESH)
        StapleItem("f_egg", "계란", StapleCategory.FRESH, "🥚", listOf("계란", "달걀", "유정란", "무항생제란"), 21, Storage.FRIDGE),
        StapleItem("f_milk", "우유", StapleCategory.FRESH, "🥛", listOf("우유", "저지방우유", "멸균우유"), 14, Storage.FRIDGE),
        StapleItem("f_tofu", "두부", StapleCategory.FRESH, "🧊", listOf("두부", "찌개용두부", "부침용두부", "순두부"), 10, Storage.FRIDGE),
        StapleItem("f_onion", "양파", StapleCategory.FRESH, "🧅", listOf("양파", "햇양파", "적양파"), 21, Storage.PANTRY),
        StapleItem("f_green_onion", "대파", StapleCategory.FRESH, "🥬", listOf("대파", "쪽파", "실파", "파"), 14, Storage.FRIDGE),
        StapleItem("f_garlic", "깐마늘", StapleCategory.FRESH, "🧄", listOf("마늘", "통마늘", "깐마늘"), 30, Storage.FRIDGE),
        StapleItem("f_kimchi", "김치", StapleCategory.FRESH, "🥬", listOf("김치", "배추김치", "깍두기", "열무김치", "총각김치"), 60, Storage.FRIDGE),
        StapleItem("f_rice", "쌀 · 즉석밥", StapleCategory.FRESH, "🍚", listOf("쌀", "햇반", "오뚜기밥", "즉석밥", "잡곡"), 180, Storage.PANTRY),

        // ── 가공식품/통조림 (PANTRY)
        StapleItem("p_ramen", "라면", StapleCategory.PANTRY, "🍜", listOf("라면", "신라면", "진라면", "짜파게티", "안성탕면", "불닭"), 150, Storage.PANTRY),
        StapleItem("p_tuna", "참치캔", StapleCategory.PANTRY, "🐟", listOf("참치캔", "참치", "동원참치"), 730, Storage.PANTRY),
        StapleItem("p_spam", "스팸 · 햄", StapleCategory.PANTRY, "🥩", listOf("스팸", "리챔", "런천미트", "통조림햄", "햄"), 730, Storage.PANTRY),
        StapleItem("p_seaweed", "조미김", StapleCategory.PANTRY, "🍙", listOf("김", "조미김", "재래김", "도시락김"), 180, Storage.PANTRY),

        // ── 생활용품 (LIVING)
        StapleItem("l_dish_soap", "주방세제", StapleCategory.LIVING, "🧼", listOf("주방세제", "퐁퐁", "트리오", "주방비누"), 365, Storage.PANTRY),
        StapleItem("l_laundry_soap", "세탁세제", StapleCategory.LIVING, "🧺", listOf("세탁세제", "액체세제", "세탁비누", "섬유유연제"), 365, Storage.PANTRY),
        StapleItem("l_toilet_paper", "롤화장지", StapleCategory.LIVING, "🧻", listOf("화장지", "휴지", "롤티슈", "두루마리"), 730, Storage.PANTRY),
        StapleItem("l_wet_wipes", "물티슈", StapleCategory.LIVING, "🧴", listOf("물티슈", "클렌징티슈"), 180, Storage.PANTRY),
        StapleItem("l_zipper_bag", "지퍼백 · 위생팩", StapleCategory.LIVING, "🛍️", listOf("지퍼백", "크린백", "위생백", "롤백"), 730, Storage.PANTRY)
    )
}
