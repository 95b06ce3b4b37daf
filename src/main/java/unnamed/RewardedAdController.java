/*
 * Loads and shows rewarded ads for one placement, passing results to a listener and to the
 * engine's log and event calls. scheduleLoad posts a one-second delayed task that moves to the UI
 * thread and calls loadAd only when the current ad is absent or not loaded. loadAd builds a fresh
 * RewardedAd whose load callback sets the loaded and loading flags. checkLoaded re-checks on the
 * UI thread and calls showAd, whose close callback notifies the listener and schedules the next
 * load. The loading and scheduled flags make repeat calls return early while a request or a post
 * is pending.
 */
package unnamed;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdController {
	/**
	 * Replaced on every loadAd call that gets past its first guard; loadAd clears it before its
	 * availability checks, so a failed check leaves it null.
	 */
	public RewardedAd rewardedAd = null;
	public RewardListener listener;
	/**
	 * Set true by onRewardedAdLoaded or by the scheduled task reading isLoaded(); cleared by
	 * loadAd, and by checkLoaded when the ad is no longer loaded.
	 */
	public boolean loaded = false;
	/**
	 * True from just before the request is sent until either load callback runs; while it is true,
	 * scheduleLoad and loadAd return at once.
	 */
	public boolean loading = false;
	/**
	 * Set when a delayed load is posted and cleared inside the task, so repeated calls during the
	 * one-second wait post only one task.
	 */
	public boolean scheduled = false;
	public String adUnitId = "";
	public String placement = "";
	
    public RewardedAdController(String placement, String adUnit, RewardListener listener) {
		this.placement = placement;
    	this.listener = listener;
		adUnitId = adUnit;
    }
	
	/**
	 * Needs both an ad object and a completed load; showAd does nothing when this is false.
	 */
	public boolean isReady() {
		if (rewardedAd == null) return false;
		return loaded;
	}

	public void scheduleLoad() {
		if (loading) return;
		if (GameEngine.instance == null) return;
		if (GameEngine.instance.adManager == null) return;
		if (!AdSupport.isAvailable()) return;
		if (GameEngine.instance.isAdFree()) return;
		if (scheduled) return;
		scheduled = true;

        // logging
        try {
            GameEngine.logInfo("RewardedAd", "post rewarded ad loading [" + adUnitId + "]");

            GameEngine.instance.getActivity().postDelayed(new Runnable() {
                public void run() {
                    // logging
                    try {
                        GameEngine.logInfo("RewardedAd", "forward rewarded ad to ui thread [" + adUnitId + "]");

                        GameEngine.instance.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
									// Cleared first so scheduleLoad can post again even if the
									// check below throws.
									scheduled = false;
									loaded = false;
									// An ad that the SDK still reports as loaded is kept;
									// otherwise loadAd replaces it.
									if (rewardedAd != null) {
										loaded = rewardedAd.isLoaded();
									}

                                    if (!loaded) {
                                        loadAd();
                                    }
                                } catch (Exception e) {
                                    GameEngine.reportException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        GameEngine.reportException(e);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            GameEngine.reportException(e);
        }
	}
	
    /**
     * Creates a RewardedAd for adUnitId and requests it with the ad manager's request; the outcome
     * arrives through the callback defined below.
     */
    public final void loadAd() {
        if (loading) return;

        // logging
        GameEngine.logInfo("RewardedAd", "init loading rewarded ad [" + adUnitId + "]");

        rewardedAd = null;
        loaded = false;
		if (GameEngine.instance == null) return;
		if (GameEngine.instance.adManager == null) return;
		if (!AdSupport.isAvailable()) return;
		if (GameEngine.instance.isAdFree()) return;
		
		rewardedAd = new RewardedAd(GameEngine.instance.getActivity(), adUnitId);

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Codes 0 to 2 get a name and description for the log and the event; any other
                // code except 3 is logged as UNKNOW with NA.
                String errorName = "UNKNOW";
                String errorString = "NA";
                switch (errorCode) {
                    case 0:
                        errorName = "INTERNAL_ERROR";
                        errorString = "Something happened internally; for instance, an invalid response was received from the ad server.";
                        break;
                    case 1:
                        errorName = "INVALID_REQUEST";
                        errorString = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                        break;
                    case 2:
                        errorName = "NETWORK_ERROR";
                        errorString ="The ad request was unsuccessful due to network connectivity.";
                        break;
                    case 3:
                        // Code 3 only clears loading, skipping both the log and the event.
                        loading = false;
                        return;
                }
				// logging
				GameEngine.logInfo("RewardedAd", "rewarded ad failed to load \n"
						+ "Name: " + errorName
						+ "\nCode: " + errorCode
						+ "\nDescription: " + errorString);

                GameEngine.instance.sendEventWithLabel(6, 0, errorName);

				// Clearing loading lets a later scheduleLoad or loadAd try again; this callback
				// does not retry by itself.
				loading = false;
            }

            @Override
            public void onRewardedAdLoaded() {
                // isReady now returns true, because rewardedAd was assigned before the request was
                // sent.
                loaded = true;
                loading = false;
                GameEngine.instance.sendEventWithLabel(6, 0, "LOADED");

                // logging
				GameEngine.logInfo("RewardedAd", "rewarded ad loaded successfully [" + adUnitId + "]");
            }
        };
		
        // Set only after every check has passed, just before the request goes out.
        loading = true;
		// logging
		GameEngine.logInfo("RewardedAd", "start loading rewarded ad [" + adUnitId + "]");

		GameEngine.instance.sendEventWithLabel(6, 0, "REQUEST");

		rewardedAd.loadAd(GameEngine.instance.adManager.createAdRequest(), adLoadCallback);
    }

	/**
	 * Shows the ad on the UI thread if the SDK still reports it loaded, otherwise clears loaded so
	 * isReady returns false; a null rewardedAd throws inside the runnable and is passed to
	 * reportException.
	 */
	public void checkLoaded() { 
		try {
			GameEngine.instance.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (rewardedAd.isLoaded()) {
							showAd();
						} else {
							loaded = false;
						}
					} catch (Exception e) {
						GameEngine.reportException(e);
					}
				}
			});
		} catch (Exception e) {
			GameEngine.reportException(e);
		}
	}

    /**
     * The placement event is sent before show is called, so it is sent even when the ad then fails
     * to show.
     */
    public final void showAd() {
		if (!isReady()) return;
		if (GameEngine.instance == null) return;
		if (GameEngine.instance.activity == null) return;

        // user shown event
		GameEngine.instance.sendEventWithLabel(6, 18, placement);

        // create callback
        RewardedAdCallback adCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                // logging
                GameEngine.logInfo("RewardedAd", "onRewardedAdOpened [" + adUnitId + "]");
            }

            // A shown ad cannot be shown again (see AD_REUSED below), so closing it schedules a
            // replacement.
            @Override
            public void onRewardedAdClosed() {
                // logging
                GameEngine.logInfo("RewardedAd", "onRewardedAdClosed [" + adUnitId + "]");

                // run callback
                try {
                    // Listener errors are reported rather than thrown, so scheduleLoad still runs.
                    listener.onClosed();
                } catch (Exception e) {
                    GameEngine.reportException(e);
                }

                scheduleLoad();
            }

            @Override
            public void onUserEarnedReward(RewardItem reward) {
                // logging
                try {
                    GameEngine.logInfo("RewardedAd", "onRewarded [" + adUnitId + "] Type: " + reward.getType() + " Amount: " + reward.getAmount());

                    // If the listener throws, the rewarded event below is not sent.
                    listener.onRewarded(reward.getType(), reward.getAmount());
                    // user rewarded event
                    GameEngine.instance.sendEventWithLabel(6, 19, placement);
                } catch (Exception e) {
                    GameEngine.reportException(e);
                }

            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                // Show failures are logged and sent as an event like load failures, but they do
                // not schedule a new load.
                String errorName = "UNKNOW";
                String errorString = "NA";
                switch (errorCode) {
                    case 3:
                        errorName = "APP_NOT_FOREGROUND";
                        errorString = "The ad can not be shown when the app is not in foreground.";
                        break;
                    case 1:
                        errorName = "AD_REUSED";
                        errorString = "The rewarded ad has already been shown. " +
                                "RewardedAd objects are one-time use objects and can only be shown once. " +
                                "Instantiate and load a new RewardedAd to display a new ad.";
                        break;
                    case 0:
                        errorName = "INTERNAL_ERROR";
                        errorString = "Something happened internally.";
                        break;
                    case 2:
                        errorName = "NOT_READY";
                        errorString ="The ad has not been successfully loaded.";
                        break;
                }
                // logging
                GameEngine.logInfo("RewardedAd", "rewarded ad failed to show \n"
                        + "Name: " + errorName
                        + "\nCode: " + errorCode
                        + "\nDescription: " + errorString);

                GameEngine.instance.sendEventWithLabel(6, 0, errorName);
            }
        };

        // show ad
        rewardedAd.show(GameEngine.instance.activity, adCallback);
    }
}
