/*
 * Reads OCR text from product labels and turns it into an Analysis: a product category, a storage
 * place, a display name, a subtitle, a date kind and a sorted list of expiry dates. analyze is the
 * entry point. It joins the front and date texts, classifies them with keyword regexes, and builds
 * the name from brand, product and generic keyword hits on the cleaned front lines. It gets dates
 * from extractDatesFromText, which calls dates line by line, and dates always runs
 * cleanOcrArtifacts before matching. The object holds no mutable state: the date regexes are
 * fields, and every other regex is rebuilt on each call.
 */
package com.brirevel.app

import java.time.LocalDate

object LabelParser {
    /**
     * Four-digit year from 2000 to 2099, then month and day. Separators can be a dot, slash,
     * hyphen, space or the Korean year/month markers, and an optional day marker, "까지" or dot may
     * follow. For example "2026년 3월 1일" gives the groups 2026, 3 and 1. The digit lookarounds stop
     * a match inside a longer number.
     */
    private val longDate = Regex("""(?<!\d)(20\d{2})\s*[./년\s-]\s*(\d{1,2})\s*[./월\s-]\s*(\d{1,2})\s*(?:일|까지|\.)?(?!\d)""")
    /**
     * Two-digit year from 24 to 35, which dates turns into 2024 to 2035. The lookbehind keeps it
     * off the "26" inside "2026.03.01", because a digit comes just before it.
     */
    private val shortDate = Regex("""(?<!\d)(2[4-9]|3[0-5])\s*[./년\s-]\s*(\d{1,2})\s*[./월\s-]\s*(\d{1,2})\s*(?:일|까지|\.)?(?!\d)""")
    /**
     * Only whitespace between the parts, so "26 3 1" becomes 2026-03-01.
     */
    private val spaceDate = Regex("""(?<!\d)(2[4-9]|3[0-5])\s+(\d{1,2})\s+(\d{1,2})(?!\d)""")
    /**
     * Eight-digit YYYYMMDD such as "20260301". The month and day are range-checked only later, in
     * dates.
     */
    private val compactDate = Regex("""(?<!\d)(20\d{2})(\d{2})(\d{2})(?!\d)""")
    /**
     * Six-digit YYMMDD such as "260301". The month and day ranges are already enforced inside the
     * pattern.
     */
    private val compact6Date = Regex("""(?<!\d)(2[4-9]|3[0-5])(0[1-9]|1[0-2])(0[1-9]|[12]\d|3[01])(?!\d)""")
    /**
     * Six-digit DDMMYY. The day alternatives leave out 24 to 29, so a six-digit run starting with
     * those values can only be read as YYMMDD by compact6Date.
     */
    private val compact6DmyDate = Regex("""(?<!\d)(0[1-9]|1\d|2[0-3]|3[01])(0[1-9]|1[0-2])(2[4-9]|3[0-5])(?!\d)""")
    /**
     * DD.MM.YY where the backreference \2 forces both separators to be the same character. Group 2
     * is that separator, which is why dates reads the month from group 3 and the year from group
     * 4. Separators are also excluded around the match, so it never matches a slice of a longer
     * dotted date.
     */
    private val dmyShortDate = Regex("""(?<![\d./-])(0?[1-9]|1\d|2[0-3]|3[01])([./-])(0?[1-9]|1[0-2])\2(2[4-9]|3[0-5])(?![\d./-])""")
    /**
     * DD.MM.YYYY with one repeated separator, for example "01/03/2026" giving 2026-03-01.
     */
    private val dmyLongDate = Regex("""(?<![\d./-])(0?[1-9]|[12]\d|3[01])([./-])(0?[1-9]|1[0-2])\2(20\d{2})(?![\d./-])""")
    /**
     * "1 3 26" becomes 2026-03-01. The day range has no 24 to 29, so "26 3 1" is left to
     * spaceDate.
     */
    private val dmySpaceDate = Regex("""(?<!\d)(0?[1-9]|1\d|2[0-3]|3[01])\s+(0?[1-9]|1[0-2])\s+(2[4-9]|3[0-5])(?!\d)""")

    // 연도 끝자리가 빠진 7자리 날짜 (연도 앞 세 자리 + 월 + 일)
    private val tube7Date = Regex("""(?:EXP\s*|까지\s*)?(?<!\d)(20[23])(0[1-9]|1[0-2])(0[1-9]|[12]\d|3[01])(?:\s*까지)?(?![\d])""")

    /**
     * Applies a fixed chain of regex rewrites, and each one reads the output of the one before.
     * Moving a step therefore changes what the later lookarounds see. All substitutions need
     * neighbouring digits, separators or fixed keywords, so free text is mostly left alone.
     */
    fun cleanOcrArtifacts(text: String): String {
        var cleaned = text
        // 1. 영문 월 치환 패턴 (MAR 01 2026 -> 2026.03.01)
        val monthMap = mapOf(
            "JAN" to "01", "FEB" to "02", "MAR" to "03", "APR" to "04", "MAY" to "05", "JUN" to "06",
            "JUL" to "07", "AUG" to "08", "SEP" to "09", "OCT" to "10", "NOV" to "11", "DEC" to "12"
        )
        // Day, then English month, then year, in any letter case. The uppercase() call makes the
        // map lookup match the keys. A two-digit year gets "20" in front, so "1 mar 26" becomes
        // "2026.03.01", which longDate then reads.
        cleaned = Regex("""\b(0?[1-9]|[12]\d|3[01])[\s./-]+(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)[\s./,-]+(20\d{2}|2[4-9]|3[0-5])\b""", RegexOption.IGNORE_CASE).replace(cleaned) { match ->
            val d = match.groupValues[1].padStart(2, '0')
            val m = monthMap[match.groupValues[2].uppercase()] ?: "01"
            val y = if (match.groupValues[3].length == 2) "20" + match.groupValues[3] else match.groupValues[3]
            "$y.$m.$d"
        }
        // Month-first form: "MAR 1 2026" becomes "2026.03.01".
        cleaned = Regex("""\b(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)[\s./-]+(0?[1-9]|[12]\d|3[01])[\s./,-]+(20\d{2}|2[4-9]|3[0-5])\b""", RegexOption.IGNORE_CASE).replace(cleaned) { match ->
            val m = monthMap[match.groupValues[1].uppercase()] ?: "01"
            val d = match.groupValues[2].padStart(2, '0')
            val y = if (match.groupValues[3].length == 2) "20" + match.groupValues[3] else match.groupValues[3]
            "$y.$m.$d"
        }
        // Year-first form, which accepts only a four-digit year: "2026 MAR 1" becomes
        // "2026.03.01".
        cleaned = Regex("""\b(20\d{2})[\s./-]+(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)[\s./-]+(0?[1-9]|[12]\d|3[01])\b""", RegexOption.IGNORE_CASE).replace(cleaned) { match ->
            val y = match.groupValues[1]
            val m = monthMap[match.groupValues[2].uppercase()] ?: "01"
            val d = match.groupValues[3].padStart(2, '0')
            "$y.$m.$d"
        }
        
        // 2. 숫자 사이의 교/고/Z -> 2
        // 앞 글자는 숫자나 구분자여야 함.
        cleaned = Regex("""(?<=[\d./\s-])[교고Zz](?=\d)""").replace(cleaned, "2")
        // 4~9로 시작하는 2자리 년도의 앞에 붙은 교고Z 처리
        cleaned = Regex("""(?<![가-힣a-zA-Z\d])[교고Zz](?=[4-9]\s*[./\s-]\s*\d)""").replace(cleaned, "2")
        // Compact form of the rule above: "Z60301" becomes "260301", so compact6Date can match it.
        cleaned = Regex("""(?<![가-힣a-zA-Z\d])[교고Zz](?=[4-9]\d{4}(?!\d))""").replace(cleaned, "2")

        // 3. 숫자 사이의 O/ㅇ -> 0 (2O26, 03ㅇ01, 03-O1 등)
        cleaned = Regex("""(?<=[\d./\s-])[Ooㅇ](?=[\dgqBsS])""").replace(cleaned, "0")
        // 5자리 숫자 앞에 붙은 O/ㅇ 처리
        cleaned = Regex("""(?<![가-힣a-zA-Z\d])[Ooㅇ](?=[1-9]\d{4}(?!\d))""").replace(cleaned, "0")
        // An O after a nonzero digit and before a separator or end of text: "1O.03" becomes
        // "10.03".
        cleaned = Regex("""(?<=[1-9])[Ooㅇ](?=[./\s-]|$)""").replace(cleaned, "0")
        // An O standing alone between separators or spaces, for example "03 O 01", becomes 0.
        cleaned = Regex("""(?<=[./\s-])[Ooㅇ](?=[./\s-]|$)""").replace(cleaned, "0")
        
        // 4. g/q -> 9 (0g -> 09 등)
        cleaned = Regex("""(?<=[\dOo./\s-])[gq](?=[./\s-]|$)""").replace(cleaned, "9")
        // A g or q right after a separator and before a digit becomes 9: ".q1" becomes ".91".
        cleaned = Regex("""(?<=[./\s-])[gq](?=\d)""").replace(cleaned, "9")

        // 5. l/I/| -> 1 (0l -> 01 등)
        cleaned = Regex("""(?<=[\d./-])[lI|!](?=[\d./-]|$)""").replace(cleaned, "1")
        
        // 6. B/S -> 8/5
        cleaned = Regex("""(?<=202)[Bb](?=[./\s-]|\d)""").replace(cleaned, "8")
        // B after a separator and a zero, closed by another separator: ".0B." becomes ".08.".
        cleaned = Regex("""(?<=[./\s-]0)[Bb](?=[./\s-])""").replace(cleaned, "8")
        // S after a separator and a zero: "-0S-" becomes "-05-".
        cleaned = Regex("""(?<=[./\s-]0)[Ss](?=[./\s-])""").replace(cleaned, "5")
        // S after a separator and a 1 or 2 becomes 5, so ".1S" becomes ".15" and ".2S" becomes
        // ".25".
        cleaned = Regex("""(?<=[./\s-][12])[Ss](?=[./\s-]|$)""").replace(cleaned, "5")
        
        // 7. 년 뒤의 월을 '원'으로 읽은 경우 치환
        cleaned = Regex("""(?<=\d\s?년\s?\d{1,2})\s*원(?=\s*\d{1,2})""").replace(cleaned, "월")

        // 8. 자주 잘못 읽히는 EXP 표기와 '까지' 정규화
        cleaned = Regex("""(?<![가-힣a-zA-Z])(?:EYEP|ENB|EXR|EYP|EVP|FXP)(?=[\s\d])""", RegexOption.IGNORE_CASE).replace(cleaned, "EXP ")
        // "까" followed by a misread vertical stroke or bracket becomes "까지".
        cleaned = Regex("""까[I|l1!\]]""").replace(cleaned, "까지")
        // A bare "지" right after a digit is widened to "까지": "2026.03.01지" becomes "2026.03.01까지".
        // A correct "01까지" is left unchanged, because there the "지" follows "까".
        cleaned = Regex("""(?<=\d)지(?![가-힣a-zA-Z])""").replace(cleaned, "까지")

        return cleaned
    }

    /**
     * Runs every pattern on its own over the whole cleaned text, so one printed date can be found
     * several times. distinct only merges equal values. Readings that differ both stay: "300326"
     * yields 2030-03-26 from compact6Date and 2026-03-30 from compact6DmyDate. today matters only
     * for tube7Date.
     */
    fun dates(text: String, today: LocalDate = LocalDate.now()): List<LocalDate> {
        val preprocessed = cleanOcrArtifacts(text)
        val out = mutableListOf<LocalDate>()
        
        longDate.findAll(preprocessed).forEach {
            // The check below only tests 1 to 31. A date such as "2026.02.30" passes it,
            // LocalDate.of throws, and runCatching quietly drops that one match.
            runCatching { 
                val y = it.groupValues[1].toInt()
                val m = it.groupValues[2].toInt()
                val d = it.groupValues[3].toInt()
                if (m in 1..12 && d in 1..31) {
                    out.add(LocalDate.of(y, m, d))
                }
            }
        }
        shortDate.findAll(preprocessed).forEach {
            runCatching { 
                // Two-digit years map to 20YY: 26 becomes 2026.
                val y = it.groupValues[1].toInt() + 2000
                val m = it.groupValues[2].toInt()
                val d = it.groupValues[3].toInt()
                if (m in 1..12 && d in 1..31) {
                    out.add(LocalDate.of(y, m, d))
                }
            }
        }
        spaceDate.findAll(preprocessed).forEach {
            runCatching {
                val y = it.groupValues[1].toInt() + 2000
                val m = it.groupValues[2].toInt()
                val d = it.groupValues[3].toInt()
                if (m in 1..12 && d in 1..31) {
                    out.add(LocalDate.of(y, m, d))
                }
            }
        }
        // The month is not limited by the pattern, so "20261301" gets this far and is rejected by
        // the month range check.
        compactDate.findAll(preprocessed).forEach {
            runCatching { 
                val y = it.groupValues[1].toInt()
                val m = it.groupValues[2].toInt()
                val d = it.groupValues[3].toInt()
                if (m in 1..12 && d in 1..31) {
                    out.add(LocalDate.of(y, m, d))
                }
            }
        }
        compact6Date.findAll(preprocessed).forEach {
            runCatching { 
                val y = it.groupValues[1].toInt() + 2000
                val m = it.groupValues[2].toInt()
                val d = it.groupValues[3].toInt()
                if (m in 1..12 && d in 1..31) {
                    out.add(LocalDate.of(y, m, d))
                }
            }
        }
        // Day comes first here, so the groups are read in reverse order compared with
        // compact6Date.
        compact6DmyDate.findAll(preprocessed).forEach {
            runCatching { 
                val d = it.groupValues[1].toInt()
                val m = it.groupValues[2].toInt()
                val y = it.groupValues[3].toInt() + 2000
                if (m in 1..12 && d in 1..31) {
                    out.add(LocalDate.of(y, m, d))
                }
            }
        }
        // Group 2 is the repeated separator, so the month and year come from groups 3 and 4.
        dmyShortDate.findAll(preprocessed).forEach {
            runCatching { 
                val d = it.groupValues[1].toInt()
                val m = it.groupValues[3].toInt()
                val y = it.groupValues[4].toInt() + 2000
                if (m in 1..12 && d in 1..31) {
                    out.add(LocalDate.of(y, m, d))
                }
            }
        }
        dmyLongDate.findAll(preprocessed).forEach {
            runCatching { 
                val d = it.groupValues[1].toInt()
                val m = it.groupValues[3].toInt()
                val y = it.groupValues[4].toInt()
                if (m in 1..12 && d in 1..31) {
                    out.add(LocalDate.of(y, m, d))
                }
            }
        }
        dmySpaceDate.findAll(preprocessed).forEach {
            runCatching {
                val d = it.groupValues[1].toInt()
                val m = it.groupValues[2].toInt()
                val y = it.groupValues[3].toInt() + 2000
                if (m in 1..12 && d in 1..31) {
                    out.add(LocalDate.of(y, m, d))
                }
            }
        }
        // Seven digits such as "2030301": the "203" prefix fixes the decade 2030 to 2039, and
        // "0301" gives March 1. The missing last digit of the year is derived from today.
        tube7Date.findAll(preprocessed).forEach {
            runCatching {
                val prefixDigits = it.groupValues[1].toInt()
                val minYear = prefixDigits * 10
                val maxYear = minYear + 9
                val m = it.groupValues[2].toInt()
                val d = it.groupValues[3].toInt()
                if (m in 1..12 && d in 1..31) {
                    // 연도 끝자리가 없으므로 오늘 기준 3년 뒤를 해당 10년 범위 안으로 맞춰 연도로 사용
                    val baseYear = today.year + 3
                    // Worked case with today in 2025: the base is 2028. For prefix 202 the range
                    // is 2020 to 2029, so the year is 2028. For prefix 203 the range is 2030 to
                    // 2039, so 2028 is raised to 2030.
                    val safeYear = baseYear.coerceIn(minYear, maxYear)
                    out.add(LocalDate.of(safeYear, m, d))
                }
            }
        }
        // Sorted ascending, so callers that want the earliest date can take the first element.
        return out.distinct().sorted()
    }

    /** 제조일 표기만 있고 기한 표기가 없는 줄인지 판별 */
    internal fun isMfgOnlyLine(line: String): Boolean {
        // Manufacturer-type compounds such as "제조원" or "제조사" are cut out first, so "제조원: …" alone
        // does not count as a manufacture-date line. Only hasMfg uses this cleaned line; hasExpiry
        // still reads the original line.
        val cleanedLine = line.replace(Regex("제조(?:원|사|라인|번호|국)"), "")
        val hasMfg = Regex("""제조일자|제조년월일|제조일|제조\s*[:\d]|MFG|PROD""", RegexOption.IGNORE_CASE).containsMatchIn(cleanedLine)
        // Any expiry marker, including "까지" or BEST, in any letter case, turns a manufacture line
        // into a normal line. A line holding both kinds of date is then used as an expiry line.
        val hasExpiry = Regex("""소비기한|유통기한|사용기한|품질유지|EXP|까지|BEST""", RegexOption.IGNORE_CASE).containsMatchIn(line)
        return hasMfg && !hasExpiry
    }

    /**
     * Falls back in order: marked lines with their neighbours, then any non-manufacture line, then
     * manufacture date plus a stated period, then the raw manufacture dates when every line is a
     * manufacture line. Returns empty if all of these fail.
     */
    fun extractDatesFromText(text: String): List<LocalDate> {
        // lines() splits on \n, \r\n and \r. A trailing newline yields one last empty line.
        val lines = text.lines()
        // This marker list has neither BEST nor the bare "품질유지", so lines with only those words do
        // not open a window here.
        val markedLineIndexes = lines.indices.filter { i ->
            lines[i].contains(Regex("소비기한|유통기한|사용기한|품질유지기한|EXP|까지", RegexOption.IGNORE_CASE))
        }

        // 소비기한/유통기한/품질유지 등이 있는 특정 라인만 좁혀서 날짜 추출 시도 (순수 제조일 라인은 제외)
        val markedDates = markedLineIndexes.flatMap { i ->
            (-1..2).flatMap { offset ->
                val l = lines.getOrNull(i + offset) ?: ""
                // Each marker looks at one line before and two after (offsets -1 to 2). Offsets
                // outside the text become "" and produce no dates. Adjacent markers share lines,
                // and distinct below merges the repeats. Manufacture-only lines inside a window
                // are skipped, so their dates are not taken as expiry dates.
                if (isMfgOnlyLine(l)) {
                    emptyList()
                } else {
                    dates(l)
                }
            }
        }.distinct().sorted()
        if (markedDates.isNotEmpty()) return markedDates

        // 소비기한 키워드를 놓쳤지만, 제조일이 아닌 정상적인 날짜 라인이 있다면 이것을 소비기한으로 인식
        val nonMfgLines = lines.filterNot { isMfgOnlyLine(it) }
        // Second fallback: every line that is not manufacture-only, including lines with no
        // keyword at all.
        val nonMfgDates = nonMfgLines.flatMap { line -> dates(line) }.distinct().sorted()
        if (nonMfgDates.isNotEmpty()) return nonMfgDates

        // 정상 유통기한 라인이 하나도 없는 경우: 제조일 키워드 탐색 + 소비기한 가산(+N개월, +D일)/년(+Y년) 계산
        val mfgLines = lines.filter { isMfgOnlyLine(it) }
        // Reached only when no non-manufacture line produced a date. The dates come from
        // manufacture lines and are shifted below by any stated shelf-life period.
        val mfgDates = mfgLines.flatMap { line -> dates(line) }.distinct().sorted()
        if (mfgDates.isNotEmpty()) {
            // Only one unit is used, chosen in the fixed order months, years, days, not by
            // position in the text. If the months value is out of range, years and days are not
            // tried and no period is added.
            val monthsMatch = Regex("""제조일(?:자|로부터)?\s*(?:로부터\s*)?(\d{1,2})\s*개월""").find(text)
            val yearsMatch = Regex("""제조일(?:자|로부터)?\s*(?:로부터\s*)?(\d{1,2})\s*년""").find(text)
            // The (?!자) lookahead keeps "…일자" after the number from being read as a day count. The
            // ranges below reject numbers that are really year or date parts, such as "25년".
            val daysMatch = Regex("""제조일(?:자|로부터)?\s*(?:로부터\s*)?(\d{1,3})\s*일(?!자)""").find(text)

            // 먼저 발견된 단위(개월 > 년 > 일)만 사용
            if (monthsMatch != null) {
                // Example: "제조일로부터 12개월" with a manufacture date of 2025-01-15 gives 2026-01-15.
                // plusMonths clamps to the month's last day, so 2025-01-31 plus 1 month is
                // 2025-02-28.
                val monthsToAdd = monthsMatch.groupValues[1].toLongOrNull() ?: 0L
                // A count outside 1 to 60 returns nothing here. Control then falls to the
                // all-manufacture check below.
                if (monthsToAdd in 1L..60L) {
                    return mfgDates.map { it.plusMonths(monthsToAdd) }
                }
            } else if (yearsMatch != null) {
                val yearsToAdd = yearsMatch.groupValues[1].toLongOrNull() ?: 0L
                if (yearsToAdd in 1L..5L) {
                    return mfgDates.map { it.plusYears(yearsToAdd) }
                }
            } else if (daysMatch != null) {
                val daysToAdd = daysMatch.groupValues[1].toLongOrNull() ?: 0L
                if (daysToAdd in 1L..365L) {
                    return mfgDates.map { it.plusDays(daysToAdd) }
                }
            }
        }

        // 모든 라인이 제조일 정보만 있는 경우 제조일을 그대로 사용
        if (lines.all { isMfgOnlyLine(it) }) {
            // Reached only when no non-manufacture line held a date and no stated period applied.
            // Runs over the whole text, so patterns that allow \s can also match across line breaks.
            return dates(text).distinct().sorted()
        }

        // An empty line is not a manufacture line. So any blank line, including the one left by a
        // trailing newline, blocks the raw-manufacture-date fallback above, and the method ends
        // here empty.
        return emptyList()
    }

    /**
     * dateText is optional. When given, it is used for dates first, while the name is taken only
     * from front.
     */
    fun analyze(front: String, dateText: String = ""): Analysis {
        // The joined text is used for category, storage, subtitle, date kind and the child check,
        // and is returned as rawText. It is the original text, not the cleaned one.
        val allText = if (dateText.isBlank()) front else "$front\n$dateText"

        // Plain substring alternatives: any hit anywhere in the text counts. The lookaheads after
        // "정제" and "파스" exclude the words that continue with "수" and "타".
        val medKeywords = Regex("""의약품|일반의약품|전문의약품|의약외품|건강기능식품|복용|투약|용법|효능|정제(?!수)|캡슐|시럽|현탁액|연고|파스(?!타)|패치|소독|소독액|밴드|해열|진통|소염|감기|기침|가래|코감기|목감기|소화제|위장약|지사제|정장제|변비|비타민|영양제|루테인|오메가3|유산균|프로바이오틱스|밀크씨슬|인공눈물|점안액|챔프|챔큐|타이레놀|부루펜|이지엔|콜대원|판피린|판콜|베아제|훼스탈|활명수|후시딘|마데카솔|박카스|텐텐|비타500|케토톱|안티푸라민|이가탄|인사돌|게보린|펜잘|탁센|모드콜|화이투벤|노스카나|락토핏|얼라이브|센트룸|우루사|삐콤씨|아로나민|임팩타민|동아제약|대원제약|종근당|유한양행|대웅제약|한미약품|녹십자|보령|광동|일동제약|중외제약|삼진제약|동국제약|부광약품|제약|약품|약국""")
        val cosmeticKeywords = Regex("""화장품|토너|스킨|로션|에멀전|크림|수분크림|영양크림|아이크림|앰플|세럼|에센스|마스크팩|시트팩|클렌징|폼클렌징|클렌징폼|클렌징오일|클렌징워터|선크림|선블록|선스틱|선세럼|립밤|립스틱|립틴트|쿠션|파운데이션|비비크림|미스트|핸드크림|바디로션|바디워시|바디크림|샴푸|린스|트리트먼트|컨디셔너|헤어에센스|이니스프리|라운드랩|토리든|닥터지|마녀공장|아비브|피지오겔|세타필|일리윤|에스트라""")
        val livingKeywords = Regex("""세제|세탁세제|주방세제|세정제|살균제|섬유유연제|탈취제|방향제|제습제|표백제|치약|칫솔|가글|구강청결제|비누|핸드워시|물티슈|롤휴지|미용티슈|키친타올|건전지|호일|랩|위생백|지퍼백|종량제|다우니|피죤|샤프란|유한락스|홈스타|크리넥스|깨끗한나라|페브리즈""")

        // The first matching group wins, so a text with both medicine and cosmetic words is
        // MEDICINE. Anything with no hit defaults to FOOD.
        val category = when {
            medKeywords.containsMatchIn(allText) -> Category.MEDICINE
            cosmeticKeywords.containsMatchIn(allText) -> Category.COSMETIC
            livingKeywords.containsMatchIn(allText) -> Category.OTHER
            else -> Category.FOOD
        }

        // Checks run top-down, so a text mentioning both freezing and refrigeration is FREEZER. A
        // pantry keyword also beats a refrigeration keyword.
        val storage = when {
            // 1. 냉동 우선 체크
            // -18 next to other digits is a date such as 2025-03-18 or a phone number, not a temperature.
            (allText.contains("냉동") || Regex("""(?<!\d)-18(?!\d)""").containsMatchIn(allText)) -> Storage.FREEZER
            
            // 2. 상온 체크
            (allText.contains("실온") || allText.contains("상온") ||
             Regex("""시리얼|그래놀라|과자|스낵|라면|쿠키|초콜릿|캔디|통조림|참치캔|즉석밥|햇반""").containsMatchIn(allText)) -> Storage.PANTRY
             
            // 3. 냉장 체크
            (allText.contains("냉장") || Regex("""0\s*~\s*10\s*℃""").containsMatchIn(allText)) -> Storage.FRIDGE
            
            // 4. 식품 중 냉장 품목 키워드가 있으면 냉장, 아니면 상온
            category == Category.FOOD -> {
                // Reached only for FOOD texts with none of the explicit storage markers above.
                val isRefrigeratedFood = Regex("""우유|두부|요거트|요구르트|치즈|달걀|계란|김치|소고기|돼지고기|삼겹살|닭고기|어묵|콩나물|숙주|샐러드|샌드위치""").containsMatchIn(allText)
                if (isRefrigeratedFood) Storage.FRIDGE else Storage.PANTRY
            }
            
            else -> Storage.PANTRY
        }

        // A line with any of these words is dropped from name candidates. The last alternative
        // removes lines made only of digits, whitespace and ASCII punctuation.
        val junkKeywords = Regex("소비기한|유통기한|사용기한|품질유지|제조|보관|영양정보|영양성분|영양\\s*기준치|원재료|전성분|고객|바코드|조리|전자레인지|끓는\\s*물|스프|주의사항|개봉|알레르기|알러지|품목보고|식품의\\s*유형|유탕면|분리배출|비닐|플라스틱|HACCP|스마트라벨|교환|반품|소비자|상담실|무료전화|080-|1588-|^[\\d\\s\\p{Punct}]+$")
        // Drops lines that start with a quantity and unit, such as "500ml" or "30정".
        val ignoreRegex = Regex("""^\d+(\.\d+)?\s*(g|kg|ml|l|kcal|칼로리|원|개입|입|봉|개|정|포|캡슐|매|구|팩)\b""", RegexOption.IGNORE_CASE)
        // Drops code-like lines ("AB-123", "A1-"), and any line containing a time such as "12:30"
        // or "12:30:45".
        val complexIgnoreRegex = Regex("""(^[A-Z0-9]{1,4}[-_/][A-Z0-9]+)|(\b\d{1,2}:\d{2}(?::\d{2})?\b)|(^[A-Z]\d+[-_])""", RegexOption.IGNORE_CASE)
        
        // Strips bullet and decoration characters from both ends before the length and junk
        // filters run.
        val candidates = front.lineSequence().map { it.trim().replace(Regex("""^[•·*\-_~]+\s*|\s*[•·*\-_~]+$"""), "") }
            .map { 
                // Two known misreadings of one product name are rewritten to the spelling that
                // productKeywords lists.
                if (it.matches(Regex("""^이[름를]립스$"""))) "이클립스" else it 
            }
            .filter { it.length in 2..50 }
            .filterNot { junkKeywords.containsMatchIn(it) }
            .filterNot { ignoreRegex.containsMatchIn(it) }
            .filterNot { complexIgnoreRegex.containsMatchIn(it) }
            .toList()

        // 1. 브랜드 인식 테이블 (우선순위 1)
        val brandKeywords = Regex("""Coca[ -·]?Cola|Coke|코카[ -·]?콜라|(?<!피)코크|Pepsi|펩시|칠성사이다|칠성|Chilsung|스프라이트|Sprite|환타|Fanta|밀키스|Milkis|포카리스웨트|토레타|게토레이|파워에이드|삼다수|백산수|아이시스|(?<![A-Za-z])Post(?![A-Za-z])|포스트|켈로그|동서식품|맥심|카누|에스쁘아|Espoir|PEACOCK|피코크|노브랜드|No\s*Brand|이마트|홈플러스|롯데마트|오늘좋은|곰곰|컬리|Kurly|프레시지|아워홈|(?<![A-Za-z])CU(?![A-Za-z])|GS25|세븐일레븐|상하목장|매일유업|매일|서울우유|파스퇴르|남양유업|남양|연세우유|건국우유|덴마크|일동후디스|오뚜기|농심|삼양|팔도|동원|사조|샘표|대상|청정원|종가|종가집|백설|다담|해찬들|CJ제일제당|CJ|비비고|고메|풀무원|빙그레|롯데|해태|크라운|오리온|하림|마니커|삼립|파리바게뜨|뚜레쥬르|하이트진로|하이트|카스|테라|켈리|클라우드|참이슬|처음처럼|진로|정관장|동아제약|대원제약|종근당|유한양행|일양약품|대웅제약|한미약품|GC녹십자|녹십자|광동제약|보령|동국제약|이니스프리|라운드랩|토리든|닥터지|마녀공장|아비브|피지오겔|세타필|일리윤|에스트라|다우니|피죤|샤프란|유한락스|크리넥스|깨끗한나라""", RegexOption.IGNORE_CASE)
        // Searches only the front text, and takes the leftmost hit. At the same position the
        // earlier alternative wins, so the longer "칠성사이다" beats "칠성". The when block maps English
        // and variant spellings onto one Korean form.
        val brandMatch = brandKeywords.find(front)?.value?.let { brand ->
            when {
                brand.equals("PEACOCK", true) -> "피코크"
                brand.equals("No Brand", true) -> "노브랜드"
                brand.equals("Kurly", true) -> "컬리"
                brand.matches(Regex("^(?:Coca[ -·]?Cola|Coke|코카[ -·]?콜라|코크)$", RegexOption.IGNORE_CASE)) -> "코카콜라"
                brand.matches(Regex("^(?:Pepsi|펩시)$", RegexOption.IGNORE_CASE)) -> "펩시"
                brand.matches(Regex("^(?:Sprite|스프라이트)$", RegexOption.IGNORE_CASE)) -> "스프라이트"
                brand.matches(Regex("^(?:Fanta|환타)$", RegexOption.IGNORE_CASE)) -> "환타"
                brand.matches(Regex("^(?:Chilsung|칠성사이다|칠성)$", RegexOption.IGNORE_CASE)) -> "칠성사이다"
                else -> brand
            }
        }

        // 2. 상세 제품 키워드 추출 (우선순위 2)
        val productKeywords = Regex("""Coca[ -·]?Cola|Coke|코카[ -·]?콜라|(?<!피)코크|Pepsi|펩시|칠성사이다|스프라이트|환타|밀키스|포카리스웨트|삼다수|신라면|진라면|짜파게티|너구리|불닭볶음면|안성탕면|삼양라면|팔도비빔면|육개장\s*사발면|비비고\s*왕교자|햇반|오뚜기밥|스팸|리챔|바나나맛\s*우유|초코파이|새우깡|포카칩|꼬깔콘|챔프|챔큐|타이레놀|부루펜|이지엔|콜대원|판피린|판콜|베아제|훼스탈|활명수|후시딘|마데카솔|박카스|텐텐|비타500|케토톱|안티푸라민|노스카나|게보린|펜잘|탁센|락토핏|우루사|삐콤씨|이클립스|호올스|목캔디|자일리톨""", RegexOption.IGNORE_CASE)
        // The check for the zero variant reads the whole front text, not only the matched word.
        val productMatch = productKeywords.find(front)?.value?.let { product ->
            when {
                product.matches(Regex("^(?:Coca[ -·]?Cola|Coke|코카[ -·]?콜라|코크)$", RegexOption.IGNORE_CASE)) ->
                    if (Regex("""제로|Zero""", RegexOption.IGNORE_CASE).containsMatchIn(front)) "코카콜라 제로" else "코카콜라"
                product.matches(Regex("^(?:Pepsi|펩시)$", RegexOption.IGNORE_CASE)) ->
                    if (Regex("""제로|Zero""", RegexOption.IGNORE_CASE).containsMatchIn(front)) "펩시 제로" else "펩시"
                else -> product
            }
        }
        
        // 3. 일반 식품 키워드 (우선순위 3)
        val foodKeywords = Regex("""그래놀라|시리얼|콘푸로스트|첵스|크랜베리|아몬드|라면|컵라면|사발면|우동|칼국수|국수|소면|파스타|스파게티|짜장|짬뽕|비빔면|쫄면|냉면|우유|두유|두부|순두부|연두부|김치|깍두기|만두|교자|스팸|리챔|런천미트|참치|참치캔|커피|아메리카노|라떼|음료|치즈|모짜렐라|체다|버터|마가린|요거트|요구르트|비요뜨|햇반|오뚜기밥|즉석밥|죽|샌드위치|과자|스낵|초코프레첼|프레첼|초콜릿|초코|쿠키|비스킷|파이|사탕|캔디|젤리|민트|껌|주스|간장|고추장|된장|쌈장|케첩|케찹|케챂|마요네즈|머스타드|소스|드레싱|식용유|올리브유|카놀라유|참기름|들기름|식초|설탕|소금|카레|짜장분말|찌개|갈비탕|삼계탕|추어탕|매운탕|설렁탕|곰탕|육개장|미역국|된장국|사골곰탕|햄|소시지|소세지|비엔나|베이컨|치킨|너겟|돈까스|피자|핫도그|버거|빵|베이글|식빵|모닝빵|도넛|케이크|어묵|오뎅|맛살|크래미|계란|달걀|메추리알|콩나물|숙주|대파|양파|마늘|감자|고구마|당근|고추|상추|배추|버섯|사과|바나나|딸기|포도|토마토|샐러드|김|조미김|도시락김|미역|다시마|맥주|소주|와인|위스키|사케|막걸리|콜라|사이다|생수|탄산수""")

        // 광고 문구 접두어와 끝 조사를 제거한 후보 줄
        val sloganPrefixRegex = Regex("""^(?:진~?한|얼큰한|깊고|새콤달콤|달콤한|달콤짭짤한|달콤|짭짤한|짭짤|바삭한|쫄깃한|담백한|풍부한|정통|시원한|깔끔한|고소한|건강한|신선하고|더\s*맛있는|맛있는|어린이|우리아이|온가족이\s*먹는|100%\s*국내산|국내산)\s+""")
        // Example: "달콤한 초코 쿠키를" loses the prefix and the final particle and becomes "초코 쿠키". Only
        // one trailing character is removed. Results shorter than two characters are dropped.
        val cleanedCandidates = candidates.map { line ->
            val stripped = sloganPrefixRegex.replace(line, "")
            Regex("""[에을를의은는]$""").replace(stripped, "").trim()
        }.filter { it.length >= 2 }

        // A whole cleaned line is preferred. If none qualifies, only the bare keyword found in
        // front is used.
        val foodMatch = cleanedCandidates.firstOrNull { foodKeywords.containsMatchIn(it) } ?: foodKeywords.find(front)?.value

        val medMatch = cleanedCandidates.firstOrNull { medKeywords.containsMatchIn(it) }
        val cosMatch = cleanedCandidates.firstOrNull { cosmeticKeywords.containsMatchIn(it) }
        val livMatch = cleanedCandidates.firstOrNull { livingKeywords.containsMatchIn(it) }

        // 브랜드와 제품 키워드가 함께 있는 줄을 우선 사용
        val fullLineMatch = brandMatch?.let { brand ->
            cleanedCandidates.firstOrNull { line ->
                val rest = line.replace(brand, "").trim()
                // The normalised brand must appear in the line as written. A line showing only an
                // English spelling, such as "PEACOCK …", does not contain "피코크" and is skipped.
                // The remainder must have at least two characters and must not be just "콜라" or
                // "사이다".
                line.contains(brand) && rest.length >= 2 && !rest.matches(Regex("^(?:콜라|사이다)$")) &&
                    (foodKeywords.containsMatchIn(line) || productKeywords.containsMatchIn(line) ||
                        medKeywords.containsMatchIn(line) || cosmeticKeywords.containsMatchIn(line) ||
                        livingKeywords.containsMatchIn(line))
            }
        }

        // 그런 줄이 없으면 브랜드와 제품/카테고리 키워드 매칭을 조합
        val productName = when {
            fullLineMatch != null -> fullLineMatch
            // The brand is put in front only when the product text does not already contain it.
            brandMatch != null && productMatch != null -> if (!productMatch.contains(brandMatch)) "$brandMatch $productMatch" else productMatch
            productMatch != null -> productMatch
            else -> {
                // The brand is removed from the matched line and then put in front once. If the
                // line held only the brand, the line itself is kept.
                val foodWithBrand = if (brandMatch != null && foodMatch != null) {
                    val leftover = foodMatch.replace(brandMatch, "").trim()
                    if (leftover.isNotBlank()) "$brandMatch $leftover" else foodMatch
                } else null

                val medWithBrand = if (brandMatch != null && medMatch != null) {
                    val leftover = medMatch.replace(brandMatch, "").trim()
                    if (leftover.isNotBlank()) "$brandMatch $leftover" else medMatch
                } else null

                val cosWithBrand = if (brandMatch != null && cosMatch != null) {
                    val leftover = cosMatch.replace(brandMatch, "").trim()
                    if (leftover.isNotBlank()) "$brandMatch $leftover" else cosMatch
                } else null

                val livingWithBrand = if (brandMatch != null && livMatch != null) {
                    val leftover = livMatch.replace(brandMatch, "").trim()
                    if (leftover.isNotBlank()) "$brandMatch $leftover" else livMatch
                } else null

                // The order is food, medicine, cosmetic, then living. Brand-combined forms come
                // before bare matches, and the first candidate line is the last resort. The result
                // is "" when there are no candidates at all.
                when {
                    foodWithBrand != null -> foodWithBrand
                    medWithBrand != null -> medWithBrand
                    cosWithBrand != null -> cosWithBrand
                    livingWithBrand != null -> livingWithBrand
                    foodMatch != null -> foodMatch
                    medMatch != null -> medMatch
                    cosMatch != null -> cosMatch
                    livMatch != null -> livMatch
                    brandMatch != null -> brandMatch
                    else -> cleanedCandidates.firstOrNull() ?: candidates.firstOrNull() ?: ""
                }
            }
        }

        // Fixed subtitles, where the first matching rule wins. The text checks use allText, so
        // words found only in dateText also count.
        val subtitle = when {
            productMatch == "코카콜라" || brandMatch == "코카콜라" -> "오리지널 테이스트"
            productMatch == "챔큐" || (allText.contains("어린이") && category == Category.MEDICINE) -> "어린이 종합영양 · 체력저하"
            allText.contains("프레첼") && (allText.contains("초코") || allText.contains("달콤")) -> "달콤짭짤한 초코 코팅 프레첼"
            category == Category.MEDICINE && allText.contains("해열") -> "해열 · 진통 · 소염"
            category == Category.MEDICINE && allText.contains("소화") -> "소화불량 · 위장케어"
            category == Category.COSMETIC && allText.contains("보습") -> "피부 진정 및 고보습"
            category == Category.COSMETIC && (allText.contains("자외선") || allText.contains("SPF")) -> "자외선 차단 선케어"
            else -> ""
        }
        
        // When both words appear, 소비기한 wins and gives USE_BY.
        val expirationKind = when {
            allText.contains("소비기한") -> DateKind.USE_BY
            allText.contains("유통기한") -> DateKind.BEST_BEFORE
            else -> DateKind.EXPIRY
        }
        
        // The front text is searched for dates only when dateText yields none.
        val expirationDates = if (dateText.isNotBlank()) {
            extractDatesFromText(dateText).ifEmpty { extractDatesFromText(front) }
        } else {
            extractDatesFromText(front)
        }

        // Receives the chosen name and the keyword category. Its result is stored as subCategory.
        val inferredSubCategory = ProductSubCategories.guess(productName, category)

        // Gets the name, subtitle, sub-category and joined raw text. Its result is stored as
        // isChild.
        val inferredIsChild = ChildProductClassifier.evaluateByRule(productName, subtitle, inferredSubCategory, allText)

        return Analysis(
            name = productName, 
            category = category, 
            storage = storage, 
            dates = expirationDates, 
            dateKind = expirationKind,
            rawText = allText,
            subtitle = subtitle,
            subCategory = inferredSubCategory,
            isChild = inferredIsChild
        )
    }
}
