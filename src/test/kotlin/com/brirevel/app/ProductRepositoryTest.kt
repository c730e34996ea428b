/*
 * Saves two products with every field set through one Repository, reads them back through a second
 * one and compares them by equality. Any field the store drops or changes therefore fails the
 * test.
 */
package com.brirevel.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductRepositoryTest {
    @Test
    fun aSavedProductReadsBackWithEveryField() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val tofu = Product(
            name = "국산콩 두부", category = Category.FOOD, storage = Storage.FRIDGE,
            expiry = LocalDate.of(2026, 3, 15), dateKind = DateKind.USE_BY, quantity = 2, note = "반찬용",
            frontPhoto = "/photos/front.jpg", datePhoto = "/photos/date.jpg", subCategory = "두부",
            ownerUserId = "user-1", isChild = true,
        )
        // copy keeps all of tofu's other fields. milk expires on 2 March, before tofu's 15 March,
        // so it has to be read back first.
        val milk = tofu.copy(id = "milk", name = "매일 우유", expiry = LocalDate.of(2026, 3, 2), isChild = false)

        Repository(context).use { it.saveAll(listOf(tofu, milk)) }

        // Read back through a new connection, soonest expiry first.
        assertEquals(listOf(milk, tofu), Repository(context).use { it.all() })
    }
}
