/*
 * Kinds of change: insert-or-update, status change, or deletion.
 */
package com.brirevel.app

enum class MutationType {
    UPSERT,
    STATUS_CHANGE,
    DELETE
}
