/*
 * Base for interstitial ad helpers. Subclasses supply the ad state and the act of showing. show()
 * stores a completion action and runs it at most once: at once if the ad is not ready, fails or is
 * still loading, otherwise when the ad is dismissed or closed. Each of these paths tells AdManager
 * the interstitial has finished. Static fields hold one shared receiver for audio state
 * broadcasts. While awaitingAudioItem is set, that receiver saves the current item from the next
 * Paused state.
 */
package com.mivorio.dev245803.app668938;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	private static AudioServiceReceiver audioReceiver;
	static boolean audioActive;
	static boolean awaitingAudioItem;
	static AudioItem savedAudioItem;
	static Context appContext;

	private Runnable pendingAction;
	boolean enabled = true;

	/**
	 * The static receiver acts as a guard, so repeated calls register only one receiver.
	 */
	static void registerAudioReceiver(Context context) {
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterAudioReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			// Cleared even if unregistering threw, so the next registerAudioReceiver registers
			// afresh.
			audioReceiver = null;
		}
	}

	/**
	 * Cleared after running, so later dismiss or close callbacks cannot repeat the action.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract boolean isReadyToShow(Activity activity);

	protected abstract boolean shouldShowAd();
	
	protected abstract int getAdState();
	
	protected abstract boolean showAd(Activity activity);

	protected void onActivityPrepared(Activity activity) {
	}

	/**
	 * Runs the action when the state is SHOWING or CLOSED. AdManager is told in every case.
	 */
	protected final void onAdDismissed() {
		if (getAdState() == InterstitialState.SHOWING)
			runPendingAction();
		else if (getAdState() == InterstitialState.CLOSED)
			runPendingAction();
		AdManager.onInterstitialFinished();
	}

	protected final void onAdClosed() {
		if (getAdState() == InterstitialState.CLOSED)
			runPendingAction();
		AdManager.onInterstitialFinished();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Paused:
							// Only a Paused state captures the item, and only when one was
							// requested. The flag is cleared, so one item is saved per request.
							if (awaitingAudioItem) {
								savedAudioItem = intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
								awaitingAudioItem = false;
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public final boolean show(Activity activity, Runnable actionWhenCompleted) {
		pendingAction = actionWhenCompleted;
		
		// Not ready: the action runs immediately and false is returned without trying to show.
		if (getAdState() == InterstitialState.NOT_READY) {
			runPendingAction();
			AdManager.onInterstitialFinished();
			return false;
		}
		
		boolean result = showAd(activity);
		// If showAd fails or the ad is still loading, the action runs now. Otherwise it waits for
		// onAdDismissed or onAdClosed.
		if (!result || getAdState() == InterstitialState.LOADING) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}
		return result;
	}
}
