/*
 * Seeds the active scope's local repository with nine sample products whose dates are offsets from
 * today, so the demo always mixes items due within days with ones lasting years.
 */
package com.brirevel.app

import java.time.LocalDate

/**
 * 체험용 데이터를 로컬 데이터베이스에 채운다.
 */
internal class DemoDataLoader(private val viewModel: AppViewModel) {

    suspend fun run() {
        // Every expiry is relative to this date; for example, the tofu is due the next day and the
        // third tuna 873 days later, with the three tuna rows showing one product at staged dates.
        val today = LocalDate.now()
        // When no profile is present, orEmpty supplies the owner id in place of null, so every row
        // still gets a non-null owner.
        val userId = AccountSession.profile(viewModel.getApplication())?.id.orEmpty()

        // 모든 행에 user_id를 붙인다.
        val demoItems = listOf(
            Product("demo-milk", "매일 우유", expiry = today.plusDays(2),
                note = "체험용 데이터", ownerUserId = userId),
            Product("demo-tofu", "국산콩 두부", expiry = today.plusDays(1),
                note = "체험용 데이터", ownerUserId = userId),
            Product("demo-eggs", "무항생제 달걀", expiry = today.plusDays(7),
                note = "체험용 데이터", ownerUserId = userId, quantity = 6),
            Product("demo-rice", "즉석밥", expiry = today.plusDays(90),
                note = "체험용 데이터", ownerUserId = userId, quantity = 3, storage = Storage.PANTRY),
            Product("demo-tuna-1", "동원참치 라이트스탠다드", expiry = today.plusDays(18),
                note = "체험용 (1차 소비 권장 기한)", ownerUserId = userId, category = Category.FOOD,
                storage = Storage.PANTRY),
            Product("demo-tuna-2", "동원참치 라이트스탠다드", expiry = today.plusDays(575),
                note = "체험용 (2차 보관 기한)", ownerUserId = userId, category = Category.FOOD,
                storage = Storage.PANTRY),
            Product("demo-tuna-3", "동원참치 라이트스탠다드", expiry = today.plusDays(873),
                note = "체험용 (3차 보관 기한)", ownerUserId = userId, category = Category.FOOD,
                storage = Storage.PANTRY),
            Product("demo-kimchi", "포기 김치", expiry = today.plusDays(12),
                note = "체험용 데이터", ownerUserId = userId),
            Product("demo-medicine", "상비약", expiry = today.plusDays(120), note = "체험용 데이터",
                ownerUserId = userId, category = Category.MEDICINE, storage = Storage.PANTRY,
                dateKind = DateKind.EXPIRY)
        )
        // Ids are fixed, so a second run saves the same ids again rather than creating new ones.
        viewModel.withRepo { repository ->
            demoItems.forEach { repository.save(it) }
        }
    }
}
