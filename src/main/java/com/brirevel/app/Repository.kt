/*
 * Stores products, custom recipes and saved recipe ids in one SQLite database per account scope,
 * with the file name taken from AccountSession.databaseName. New databases get the full version-7
 * schema in onCreate, and older ones are migrated step by step in onUpgrade. Product rows map to
 * and from Product through all and toContentValues. Every product write asks ExpiryWidgetUpdater
 * for a refresh, and the delete paths also remove photo files, but only those under
 * filesDir/photos.
 */
package com.brirevel.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.time.LocalDate

class Repository(context: Context, scope: String = AccountSession.scope(context)) : SQLiteOpenHelper(context.applicationContext, AccountSession.databaseName(scope), null, 7) {
    private val app = context.applicationContext
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE products (id TEXT PRIMARY KEY, name TEXT NOT NULL, category TEXT NOT NULL,
            storage TEXT NOT NULL, expiry TEXT NOT NULL, dateKind TEXT NOT NULL, quantity INTEGER NOT NULL,
            note TEXT NOT NULL, frontPhoto TEXT NOT NULL, datePhoto TEXT NOT NULL, status TEXT NOT NULL,
            isPrivate INTEGER NOT NULL DEFAULT 0,
            createdAt INTEGER NOT NULL DEFAULT 0,
            subCategory TEXT NOT NULL DEFAULT '',
            ownerUserId TEXT NOT NULL DEFAULT '',
            isChild INTEGER NOT NULL DEFAULT 0)""")
        db.execSQL("CREATE INDEX expiry_status ON products(status, expiry)")
        db.execSQL("""CREATE TABLE IF NOT EXISTS custom_recipes (id TEXT PRIMARY KEY, name TEXT NOT NULL,
            emoji TEXT NOT NULL, minutes INTEGER NOT NULL, ingredients TEXT NOT NULL, steps TEXT NOT NULL, created_at INTEGER NOT NULL)""")
        db.execSQL("CREATE TABLE IF NOT EXISTS saved_recipes (recipe_id TEXT PRIMARY KEY, saved_at INTEGER NOT NULL)")
    }
    /**
     * Each step runs when the old version is below its number, so a version-4 database gets steps
     * 5, 6 and 7 in order; a new step needs its own guard and a bump of the version passed to the
     * constructor.
     */
    override fun onUpgrade(db: SQLiteDatabase, o: Int, n: Int) {
        if (o < 2) {
            db.execSQL("""CREATE TABLE IF NOT EXISTS custom_recipes (id TEXT PRIMARY KEY, name TEXT NOT NULL,
                emoji TEXT NOT NULL, minutes INTEGER NOT NULL, ingredients TEXT NOT NULL, steps TEXT NOT NULL, created_at INTEGER NOT NULL)""")
            db.execSQL("CREATE TABLE IF NOT EXISTS saved_recipes (recipe_id TEXT PRIMARY KEY, saved_at INTEGER NOT NULL)")
        }
        if (o < 3) db.execSQL("ALTER TABLE products ADD COLUMN isPrivate INTEGER NOT NULL DEFAULT 0")
        if (o < 4) db.execSQL("ALTER TABLE products ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0")
        if (o < 5) db.execSQL("ALTER TABLE products ADD COLUMN subCategory TEXT NOT NULL DEFAULT ''")
        if (o < 6) {
            db.execSQL("ALTER TABLE products ADD COLUMN ownerUserId TEXT NOT NULL DEFAULT ''")
            // Clears the private flag on every existing row during this migration, and the readers
            // and writers below keep it at 0.
            db.execSQL("UPDATE products SET isPrivate = 0")
        }
        if (o < 7) db.execSQL("ALTER TABLE products ADD COLUMN isChild INTEGER NOT NULL DEFAULT 0")
    }
    /**
     * Rows come back sorted by expiry text, which matches date order because LocalDate.toString
     * writes yyyy-MM-dd.
     */
    fun all() = readableDatabase.query("products", null, null, null, null, null, "expiry ASC").use { c ->
        buildList { while (c.moveToNext()) {
            // Required columns throw if missing; the opt helpers below fall back to "", 0 or false
            // so rows from older schemas still load.
            fun s(k: String) = c.getString(c.getColumnIndexOrThrow(k))
            fun optS(k: String): String { val i = c.getColumnIndex(k); return if (i >= 0) c.getString(i) ?: "" else "" }
            fun flag(k: String): Boolean { val i = c.getColumnIndex(k); return i >= 0 && c.getInt(i) != 0 }
            fun optL(k: String): Long { val i = c.getColumnIndex(k); return if (i >= 0) c.getLong(i) else 0L }
            // Unknown enum names or unparsable dates throw here and abort the whole read;
            // isPrivate is always false whatever is stored.
            add(Product(s("id"),s("name"),Category.valueOf(s("category")),Storage.valueOf(s("storage")),LocalDate.parse(s("expiry")),DateKind.valueOf(s("dateKind")),c.getInt(c.getColumnIndexOrThrow("quantity")),s("note"),s("frontPhoto"),s("datePhoto"),ItemStatus.valueOf(s("status")), isPrivate = false, createdAt = optL("createdAt"), subCategory = optS("subCategory"), ownerUserId = optS("ownerUserId"), isChild = flag("isChild")))
        } }
    }
    private fun toContentValues(p: Product) = ContentValues().apply {
        put("id", p.id)
        put("name", p.name)
        put("category", p.category.name)
        put("storage", p.storage.name)
        put("expiry", p.expiry.toString())
        put("dateKind", p.dateKind.name)
        put("quantity", p.quantity)
        put("note", p.note)
        put("frontPhoto", p.frontPhoto)
        put("datePhoto", p.datePhoto)
        put("status", p.status.name)
        // The private flag is always written as 0, matching the read side.
        put("isPrivate", 0)
        put("createdAt", p.createdAt)
        put("subCategory", p.subCategory)
        put("ownerUserId", p.ownerUserId)
        put("isChild", if (p.isChild) 1 else 0)
    }

    fun save(p: Product) {
        // CONFLICT_REPLACE overwrites any row with the same id; a -1 result makes check throw, and
        // the widget is then not refreshed.
        check(writableDatabase.insertWithOnConflict("products", null, toContentValues(p), SQLiteDatabase.CONFLICT_REPLACE) != -1L)
        ExpiryWidgetUpdater.requestUpdate(app)
    }

    /** Inserts products in one transaction. Any failure rolls back the whole batch. */
    fun saveAll(products: List<Product>) {
        // An empty list opens no database and triggers no widget refresh.
        if (products.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (p in products) {
                val rowId = db.insertWithOnConflict("products", null, toContentValues(p), SQLiteDatabase.CONFLICT_REPLACE)
                // Throwing here skips setTransactionSuccessful, so endTransaction rolls back every
                // insert in the batch.
                check(rowId != -1L)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        ExpiryWidgetUpdater.requestUpdate(app)
    }
    /**
     * Photo files go only if their canonical path lies inside filesDir/photos; the appended
     * separator stops a sibling such as photos2 from matching, and blank paths are skipped.
     */
    fun delete(p: Product, retainPhotos: Boolean = false) { writableDatabase.delete("products","id = ?",arrayOf(p.id)); if (!retainPhotos) listOf(p.frontPhoto,p.datePhoto).filter{it.isNotBlank()}.forEach { val f=File(it); if (f.canonicalPath.startsWith(File(app.filesDir,"photos").canonicalPath+File.separator)) f.delete() }; ExpiryWidgetUpdater.requestUpdate(app) }

    /** Atomically replaces all products, then deletes photos no longer referenced. */
    fun replaceAll(products: List<Product>) {
        // Read before the transaction so the photo paths of rows about to be deleted are still
        // known.
        val oldPhotos = all()
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("products", null, null)
            for (product in products) {
                val rowId = db.insertWithOnConflict("products", null, toContentValues(product), SQLiteDatabase.CONFLICT_REPLACE)
                check(rowId != -1L)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Files are removed only after the commit; if old rows used a.jpg and b.jpg and the new
        // list uses b.jpg, only a.jpg is deleted.
        val kept = products.flatMap { listOf(it.frontPhoto, it.datePhoto) }.toSet()
        oldPhotos.flatMap { listOf(it.frontPhoto, it.datePhoto) }
            .filter { it.isNotBlank() && it !in kept }
            .forEach { path -> val file = File(path); if (file.canonicalPath.startsWith(File(app.filesDir, "photos").canonicalPath + File.separator)) file.delete() }
        ExpiryWidgetUpdater.requestUpdate(app)
    }
}
