/*
 * Family realtime listener that ignores inventory and activity events, and on a metadata change
 * reloads the family from FamilySession into the Compose state so readers recompose.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

class MetaFamilyListener(
    private val context: Context,
    private val familyState: MutableState<FamilyGroup?>
) : FamilyRealtimeListener {
    override fun onInventoryUpdated() { }
    override fun onFamilyActivity(userName: String, action: String, productName: String) { }
    override fun onFamilyMetaChanged() {
        familyState.value = FamilySession.getFamily(context)
    }
}
