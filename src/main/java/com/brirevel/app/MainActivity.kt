/*
 * Hosts the whole Compose UI in one activity and forwards every incoming intent to it. onCreate
 * installs the system splash, creates the update controller, makes both system bars transparent
 * and edge-to-edge, then initializes PriceTracker, AdMobManager and the Kakao and Naver SDKs
 * before setting content. Intents from onCreate and onNewIntent go into a shared state holder plus
 * a counter, and ExpiryApp reads both. The brand splash is drawn over ExpiryApp, and the update
 * check starts only once it finishes, while onResume and onDestroy call the same controller.
 */
package com.brirevel.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.kakao.sdk.common.KakaoSdk
import com.navercorp.nid.NaverIdLoginSDK

class MainActivity : ComponentActivity() {
    /**
     * Holds the most recently delivered intent as Compose state.
     */
    private val intentEvent = mutableStateOf<Intent?>(null)
    /**
     * Goes up on each delivery, so consumers can tell repeated deliveries apart.
     */
    private val intentCounter = mutableIntStateOf(0)
    private lateinit var appUpdateController: AppUpdateController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so the splash screen library can take over the launch
        // window.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        appUpdateController = AppUpdateController(this)

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        )

        PriceTracker.init(this)
        AdMobManager.init(this)
        KakaoSdk.init(this, "YOUR_KAKAO_NATIVE_APP_KEY")
        NaverIdLoginSDK.initialize(this, "YOUR_NAVER_CLIENT_ID", "YOUR_NAVER_CLIENT_SECRET", "기한톡")

        intentEvent.value = intent
        // For the launch intent, the counter goes from 0 to 1.
        intentCounter.intValue++

        setContent {
            // Saved state, so the brand splash is not replayed after rotation or recreation.
            var showSplash by rememberSaveable { mutableStateOf(true) }

            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = green,
                    onPrimary = Color.White,
                    secondaryContainer = lime,
                    background = canvas,
                    onBackground = ink,
                    surface = Color.White,
                    onSurface = ink,
                    outline = Color(0xFFD5DDD3)
                ),
                typography = Typography()
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    ExpiryApp(
                        intentEvent = intentEvent,
                        intentCounter = intentCounter
                    )

                    if (showSplash) {
                        BrandSplashScreen(onFinished = { showSplash = false })
                    } else {
                        // 스플래시가 사라진 뒤에만 업데이트 확인
                        LaunchedEffect(Unit) {
                            // Runs once, when composition first leaves the splash branch.
                            appUpdateController.onStartCheck()
                        }
                        AppUpdateDialogHost(controller = appUpdateController)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This check also runs on the first start, right after onCreate, whether or not the splash
        // has finished.
        appUpdateController.onResumeCheck()
    }

    override fun onDestroy() {
        appUpdateController.onDestroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this one.
        setIntent(intent)
        intentEvent.value = intent
        intentCounter.intValue += 1
    }
}
