/*
 * Tells each registered listener that the inventory was updated.
 */
package com.brirevel.app

fun notifyInventoryPulled() {
    for (listener in FamilyRealtimeSync.listeners) listener.onInventoryUpdated()
}
