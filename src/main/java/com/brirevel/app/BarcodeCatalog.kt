/*
 * Resolves a scanned barcode to a product record by checking user-learned entries first and then a
 * fixed built-in table. Learned entries live in a private SharedPreferences file keyed by the
 * trimmed barcode, with each value a pipe-delimited text record. The record format that learn
 * writes is the one find parses back. When no Context is given, find can only consult the built-in
 * table.
 */
package com.brirevel.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Stateless singleton, so the preferences file is the only state shared between find and learn.
 */
object BarcodeCatalog {
    /**
     * Keyed by barcode through associateBy, so lookups are constant-time; if two entries shared a
     * barcode, the later one in the list would win.
     */
    private val builtin = listOf(
        // 라면
        BarcodeProduct("8801043014785", "농심 신라면", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801043014822", "농심 신라면 컵", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801043002621", "농심 짜파게티", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801043003000", "농심 안성탕면", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801043015249", "농심 너구리 얼큰한맛", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801043015720", "농심 육개장 사발면", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801045520116", "오뚜기 진라면 매운맛", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801045520123", "오뚜기 진라면 순한맛", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801045520420", "오뚜기 진라면 컵", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801073110501", "삼양 불닭볶음면", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801073100502", "삼양 삼양라면", Category.FOOD, Storage.PANTRY, "라면"),
        BarcodeProduct("8801128010311", "팔도 비빔면", Category.FOOD, Storage.PANTRY, "라면"),
        // 즉석밥 / 햇반
        BarcodeProduct("8801007052945", "CJ 햇반 210g", Category.FOOD, Storage.PANTRY, "밥/햇반"),
        BarcodeProduct("8801007052952", "CJ 햇반 발아현미밥", Category.FOOD, Storage.PANTRY, "밥/햇반"),
        BarcodeProduct("8801045311011", "오뚜기 맛있는 오뚜기밥 210g", Category.FOOD, Storage.PANTRY, "밥/햇반"),
        // 참치
        BarcodeProduct("8801047161829", "동원 라이트스탠다드 참치 150g", Category.FOOD, Storage.PANTRY, "참치캔"),
        BarcodeProduct("8801047162826", "동원 고추참치 150g", Category.FOOD, Storage.PANTRY, "참치캔"),
        // 스팸
        BarcodeProduct("8801007168707", "CJ 스팸 클래식 200g", Category.FOOD, Storage.PANTRY, "햄/스팸"),
        // 케찹 / 마요
        BarcodeProduct("8801045210017", "오뚜기 토마토 케챂 500g", Category.FOOD, Storage.PANTRY, "케찹"),
        BarcodeProduct("8801045220016", "오뚜기 골드 마요네즈 500g", Category.FOOD, Storage.PANTRY, "마요네즈"),
        // 간장
        BarcodeProduct("8801075000107", "샘표 진간장 금F3", Category.FOOD, Storage.PANTRY, "간장"),
        // 우유
        BarcodeProduct("8801115111014", "서울우유 나100% 1000ml", Category.FOOD, Storage.FRIDGE, "우유"),
        BarcodeProduct("8801115114145", "서울우유 나100% 200ml", Category.FOOD, Storage.FRIDGE, "우유"),
        BarcodeProduct("8801121010110", "매일유업 매일우유 오리지널 900ml", Category.FOOD, Storage.FRIDGE, "우유"),
        BarcodeProduct("8801121045129", "상하목장 유기농 우유 900ml", Category.FOOD, Storage.FRIDGE, "우유"),
        BarcodeProduct("8801155730220", "빙그레 바나나맛우유 240ml", Category.FOOD, Storage.FRIDGE, "우유"),
        BarcodeProduct("8801155730237", "빙그레 딸기맛우유 240ml", Category.FOOD, Storage.FRIDGE, "우유"),
        // 요거트 / 치즈
        BarcodeProduct("8801155110114", "빙그레 요플레 오리지널", Category.FOOD, Storage.FRIDGE, "요거트"),
        BarcodeProduct("8801115132019", "서울우유 체다 슬라이스 치즈", Category.FOOD, Storage.FRIDGE, "치즈"),
        BarcodeProduct("8801047215010", "동원 덴마크 드링킹 요구르트 플레인", Category.FOOD, Storage.FRIDGE, "요거트"),
        BarcodeProduct("8801117181015", "남양 맛있는우유 GT 900ml", Category.FOOD, Storage.FRIDGE, "우유"),
        // 두부 / 김치
        BarcodeProduct("8801024949114", "풀무원 국산콩 부침두부 300g", Category.FOOD, Storage.FRIDGE, "두부"),
        BarcodeProduct("8801024949213", "풀무원 국산콩 찌개두부 300g", Category.FOOD, Storage.FRIDGE, "두부"),
        BarcodeProduct("8801007328903", "CJ 행복한콩 모닝두부", Category.FOOD, Storage.FRIDGE, "두부"),
        BarcodeProduct("8801007325018", "CJ 비비고 썰은 배추김치 500g", Category.FOOD, Storage.FRIDGE, "김치"),
        // 냉동식품
        BarcodeProduct("8801024147015", "풀무원 얇은피 꽉찬속 고기만두", Category.FOOD, Storage.FREEZER, "기타 식품"),
        BarcodeProduct("8801007567807", "CJ 비비고 왕교자 420g", Category.FOOD, Storage.FREEZER, "기타 식품"),
        // 생수 / 음료
        BarcodeProduct("8801094017200", "제주 삼다수 2L", Category.FOOD, Storage.PANTRY, "음료/주스"),
        BarcodeProduct("8801094017101", "제주 삼다수 500ml", Category.FOOD, Storage.PANTRY, "음료/주스"),
        BarcodeProduct("8801056012013", "롯데 칠성사이다 500ml", Category.FOOD, Storage.PANTRY, "음료/주스"),
        BarcodeProduct("8801094013400", "코카콜라 500ml PET", Category.FOOD, Storage.PANTRY, "음료/주스"),
        BarcodeProduct("8801094013103", "코카콜라 250ml 캔", Category.FOOD, Storage.PANTRY, "음료/주스"),
        BarcodeProduct("8801094083205", "코카콜라 제로 500ml PET", Category.FOOD, Storage.PANTRY, "음료/주스"),
        BarcodeProduct("8801056175015", "펩시 제로 슈거 라임 500ml", Category.FOOD, Storage.PANTRY, "음료/주스"),
        BarcodeProduct("8801097160019", "동아오츠카 포카리스웨트 500ml", Category.FOOD, Storage.PANTRY, "음료/주스"),
        BarcodeProduct("8801056154010", "롯데 옥수수수염차 500ml", Category.FOOD, Storage.PANTRY, "커피/차"),
        BarcodeProduct("8801382123512", "동서 맥심 모카골드 마일드 100T", Category.FOOD, Storage.PANTRY, "커피/차"),
        // 과자 / 간식
        BarcodeProduct("8801043000511", "농심 새우깡 90g", Category.FOOD, Storage.PANTRY, "과자/간식"),
        BarcodeProduct("8801117578013", "오리온 초코파이 情 12입", Category.FOOD, Storage.PANTRY, "과자/간식"),
        BarcodeProduct("8801117565013", "오리온 포카칩 오리지널", Category.FOOD, Storage.PANTRY, "과자/간식"),
        BarcodeProduct("8801062635411", "롯데 꼬깔콘 고소한맛", Category.FOOD, Storage.PANTRY, "과자/간식"),
        // 의약외품 / 일반의약품 샘플
        BarcodeProduct("8806473010114", "동아제약 판피린큐액", Category.MEDICINE, Storage.PANTRY, "감기약"),
        BarcodeProduct("8806473011319", "동아제약 박카스F 120ml", Category.MEDICINE, Storage.PANTRY, "영양제/비타민"),
        BarcodeProduct("8806473011418", "동아제약 박카스D 100ml", Category.MEDICINE, Storage.PANTRY, "영양제/비타민"),
        BarcodeProduct("8806421008712", "한국얀센 타이레놀정 500mg 10정", Category.MEDICINE, Storage.PANTRY, "진통/해열제"),
        BarcodeProduct("8806421008811", "한국얀센 어린이용 타이레놀정 80mg", Category.MEDICINE, Storage.PANTRY, "진통/해열제"),
        BarcodeProduct("8806519001014", "대웅제약 우루사정 100mg", Category.MEDICINE, Storage.PANTRY, "영양제/비타민"),
        BarcodeProduct("8806433002012", "유한양행 삐콤씨정 100정", Category.MEDICINE, Storage.PANTRY, "영양제/비타민")
    ).associateBy { it.barcode }

    /**
     * Both find and learn go through this, so they always read and write the same private file.
     */
    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("user_barcode_cache", Context.MODE_PRIVATE)

    /**
     * A learned entry shadows a built-in entry with the same barcode, which lets a user correct
     * the bundled data.
     */
    fun find(barcode: String, context: Context? = null): BarcodeProduct? {
        // Trimming here matches the trimming in learn; otherwise a scan with stray whitespace
        // would miss the stored key.
        val clean = barcode.trim()
        if (clean.isBlank()) return null
        // A null context skips the user cache entirely rather than failing.
        val prefs = context?.let { getPrefs(it) }
        // User-learned entries are stored as "name|CATEGORY|STORAGE|subCategory"
        val customData = prefs?.getString(clean, null)
        if (customData != null) {
            val parts = customData.split("|")
            // Records with fewer than three fields are ignored, and the lookup falls through to
            // the built-in table.
            if (parts.size >= 3) {
                // learn writes four fields, so in a longer record the extra "|" belong to the name.
                val nameFieldCount = if (parts.size > 4) parts.size - 3 else 1
                val name = parts.take(nameFieldCount).joinToString("|")
                // Unknown or renamed enum constants fall back to FOOD instead of throwing, so a
                // stale record still loads.
                val category = runCatching { Category.valueOf(parts[nameFieldCount]) }.getOrDefault(Category.FOOD)
                // Same fallback approach for storage, with PANTRY as the default.
                val storage = runCatching { Storage.valueOf(parts[nameFieldCount + 1]) }.getOrDefault(Storage.PANTRY)
                // A three-field record has no subcategory, and getOrNull yields null there; a
                // blank value is treated the same and recomputed from the name and category.
                val sub = parts.getOrNull(nameFieldCount + 2)?.trim().orEmpty().ifBlank { ProductSubCategories.guess(name, category) }
                return BarcodeProduct(clean, name, category, storage, sub)
            }
        }
        // Returns null when the barcode is in neither source.
        return builtin[clean]
    }

    /**
     * Stores or overwrites the user's mapping for a barcode, and find returns it from then on.
     */
    fun learn(context: Context, barcode: String, name: String, category: Category, storage: Storage, subCategory: String = "") {
        val clean = barcode.trim()
        val realName = name.trim()
        // Blank barcodes or names are silently dropped, so nothing is written that find could not
        // use.
        if (clean.isNotBlank() && realName.isNotBlank()) {
            // The subcategory is guessed at save time, so the stored record always carries four
            // fields.
            val sub = subCategory.trim().ifBlank { ProductSubCategories.guess(realName, category) }
            // apply() writes asynchronously, and the in-memory preferences are updated
            // immediately, so a find right after learn already sees the new entry.
            getPrefs(context).edit().putString(
                clean,
                "$realName|${category.name}|${storage.name}|$sub"
            ).apply()
        }
    }
}
