/*
 * Shows a full-screen splash that animates in, holds briefly, animates out and then calls a
 * completion callback. Two boolean states drive the timeline: startAnimation is set on first
 * composition to bring the icon and text in, and exiting is set later to scale and fade the whole
 * screen away. One LaunchedEffect sets these flags in order and then calls the callback.
 * Separately, an infinite transition keeps a glow pulsing and the logo column bobbing for the
 * whole time the screen is shown. The brand text is drawn by BrandSplashContent.brandBlock, which
 * is handed the AnimatedVisibility scope.
 */
package com.brirevel.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * onFinished runs once, about 1640 ms after first composition (1200 ms hold plus 440 ms exit
 * wait). The screen does not remove itself, so the caller has to stop showing it.
 */
@Composable
fun BrandSplashScreen(onFinished: () -> Unit) {
    // Both flags start false, so the first frame uses the starting values (icon at 0.75 scale,
    // content alpha 0) that the animations then move away from.
    val startAnimation = remember { mutableStateOf(false) }
    val exiting = remember { mutableStateOf(false) }

    // A damping ratio of 0.62 is below 1, so the icon overshoots past full size before it settles.
    // Its length comes from the spring, not from a fixed duration.
    val iconScale by animateFloatAsState(
        targetValue = if (startAnimation.value) 1f else 0.75f,
        animationSpec = spring(
            dampingRatio = 0.62f,
            stiffness = 200f
        ),
        label = "iconScale"
    )
    val contentAlpha by animateFloatAsState(
        targetValue = if (startAnimation.value) 1f else 0f,
        animationSpec = tween(450, easing = LinearOutSlowInEasing),
        label = "contentAlpha"
    )
    // The offset moves between -3 and 3 dp over 1800 ms, and the glow scale moves between 0.9 and
    // 1.15 over 1600 ms. Both reverse each cycle, and because their periods differ they drift out
    // of step.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val floatingOffsetY by infiniteTransition.animateFloat(
        initialValue = -3f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "float"
    )
    val glowScale by infiniteTransition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow"
    )
    // The exit scale and exit alpha share the same 420 ms tween, so the screen grows to 105% while
    // it fades to transparent.
    val exitScale by animateFloatAsState(
        targetValue = if (exiting.value) 1.05f else 1f,
        animationSpec = tween(420, easing = FastOutSlowInEasing),
        label = "exitScale"
    )
    val exitAlpha by animateFloatAsState(
        targetValue = if (exiting.value) 0f else 1f,
        animationSpec = tween(420, easing = FastOutSlowInEasing),
        label = "exitAlpha"
    )

    // Keyed on Unit, so the sequence runs once per entry into composition and recomposition does
    // not restart it. If the composable leaves composition first, the coroutine is cancelled and
    // onFinished is never called.
    LaunchedEffect(Unit) {
        startAnimation.value = true
        delay(1200)
        exiting.value = true
        // 440 ms is slightly longer than the 420 ms exit tweens, so the fade finishes before the
        // callback fires.
        delay(440)
        onFinished()
    }

    // Scale and alpha come before background in the chain, so the gradient itself also grows and
    // fades during the exit.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .scale(exitScale)
            .alpha(exitAlpha)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF061811),
                        Color(0xFF0C2E20),
                        Color(0xFF144530)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The glow is drawn behind the logo column because Box stacks its children in order. Its
        // opacity peaks at 45% of contentAlpha.
        Box(
            modifier = Modifier
                .size(320.dp)
                .scale(glowScale)
                .alpha(contentAlpha * 0.45f)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF34D399).copy(alpha = 0.35f),
                            Color(0xFF10B981).copy(alpha = 0.15f),
                            Color.Transparent
                        )
                    ),
                    shape = CircleShape
                )
        )

        // The 40 dp bottom padding makes the centered column taller below its content, which lifts
        // the logo and text upward.
        Column(
            modifier = Modifier
                .offset(y = floatingOffsetY.dp)
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .scale(iconScale)
                    .alpha(contentAlpha),
                contentAlignment = Alignment.Center
            ) {
                // This 118 dp dark box is shifted down by 10 dp and drawn before the 120 dp icon,
                // so it shows as a shadow band under it.
                Box(
                    modifier = Modifier
                        .size(118.dp)
                        .offset(y = 10.dp)
                        .background(
                            color = Color.Black.copy(alpha = 0.35f),
                            shape = RoundedCornerShape(32.dp)
                        )
                )
                Image(
                    painter = painterResource(id = R.drawable.splash_brand_icon),
                    contentDescription = "기한톡 로고",
                    modifier = Modifier
                        .size(120.dp)
                        .clip(RoundedCornerShape(30.dp))
                )
            }

            Spacer(modifier = Modifier.height(28.dp))

            // visible turns on together with startAnimation, but the fade waits 150 ms and then
            // runs for 500 ms, so the text appears after the icon has started moving.
            AnimatedVisibility(
                visible = startAnimation.value,
                enter = fadeIn(animationSpec = tween(500, delayMillis = 150))
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The AnimatedVisibility scope is passed explicitly because the innermost
                        // receiver inside the Row is the RowScope.
                        BrandSplashContent.brandBlock(this@AnimatedVisibility)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }

        // The status pill is anchored at the bottom above the navigation bar inset. It fades in
        // with the content but reaches only 70% of contentAlpha.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 36.dp)
                .alpha(contentAlpha * 0.7f),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .background(
                        color = Color.White.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(20.dp)
                    )
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .background(Color(0xFF34D399), shape = CircleShape)
                )
                Text(
                    text = "신선 보관 엔진 준비 중",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
