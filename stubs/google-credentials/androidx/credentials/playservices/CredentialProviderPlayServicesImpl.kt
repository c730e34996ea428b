// Stand-in for Google's credential provider behind androidx.credentials (androidx.credentials:
// credentials-play-services-auth with Google Play services), which can't be had here. Credential Manager finds
// it the way it finds that provider: the manifest's CredentialProviderMetadataHolder service carries meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY naming this class. Sign-in is a service that is not rebuilt:
// a GetGoogleIdOption is answered at once (no UI, no network) for one fixed test Google user with a
// GoogleIdTokenCredential whose ID token is an unsigned JWT ({"alg":"none"}) carrying iss, aud (the option's
// serverClientId), sub, email, name, nonce (the option's nonce), iat and exp: the token the backend stand-in
// (stubs/server) accepts.
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions
            .firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.let { it as? GetGoogleIdOption ?: GetGoogleIdOption.createFrom(it.requestData) }
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("No credentials available")) }
            return
        }
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.serverClientId)
            .put("sub", TEST_USER_ID)
            .put("email", TEST_USER_EMAIL)
            .put("name", TEST_USER_NAME)
            .put("iat", now)
            .put("exp", now + 3600)
        option.nonce?.let { claims.put("nonce", it) }
        val idToken = base64Url(JSONObject().put("alg", "none").put("typ", "JWT").toString()) +
            "." + base64Url(claims.toString()) + "."
        val credential = GoogleIdTokenCredential.Builder()
            .setId(TEST_USER_EMAIL)
            .setIdToken(idToken)
            .setDisplayName(TEST_USER_NAME)
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Not supported by the stand-in provider")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun base64Url(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private companion object {
        const val TEST_USER_ID = "100000000000000000001"
        const val TEST_USER_EMAIL = "google.tester@example.com"
        const val TEST_USER_NAME = "구글 테스터"
    }
}
