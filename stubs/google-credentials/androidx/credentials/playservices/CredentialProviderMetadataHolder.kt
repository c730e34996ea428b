// Stand-in for Google's credential provider behind androidx.credentials (credentials-play-services-auth): the
// service that only carries, in the manifest, the meta-data through which Credential Manager finds
// CredentialProviderPlayServicesImpl. It is never bound.
package androidx.credentials.playservices

import android.app.Service
import android.content.Intent
import android.os.IBinder

class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
