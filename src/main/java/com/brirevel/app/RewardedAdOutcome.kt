package com.brirevel.app

/**
 * How a rewarded ad shown by AdMobManager.showRewardedAd ended: watched to the reward, closed before
 * the reward, or no ad could be loaded or shown.
 */
enum class RewardedAdOutcome {
    REWARDED,
    DISMISSED_WITHOUT_REWARD,
    UNAVAILABLE,
}
