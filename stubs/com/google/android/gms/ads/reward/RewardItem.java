// Stand-in for the ad service, which can't be had here: the reward that a watched ad earns.
package com.google.android.gms.ads.reward;

/**
 * An empty class here; in the SDK, RewardItem is an interface with getType and getAmount.
 */
public class RewardItem {
}
