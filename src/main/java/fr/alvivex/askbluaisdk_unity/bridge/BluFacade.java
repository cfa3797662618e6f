/*
 * Bridges game calls into a remote tuning and analytics service. Each public entry point returns
 * early when the stored off switch is set, records the calling Activity, checks that the Sdk
 * singleton is initialised and ready, and hands off to Sdk. Sdk builds event or request maps,
 * which Transport posts as JSON over HTTPS on AsyncTask threads. Replies flow back into Sdk, which
 * updates the lock, pop and test modes kept by Prefs in the Activity's private SharedPreferences,
 * and marks difficulty or ad requests answered. Difficulty and ad answers follow an ask, poll, get
 * cycle, and every event is also merged into a serialized offline file. init must run first,
 * because every Prefs call reads the shared activity field.
 */
package fr.alvivex.askbluaisdk_unity.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_Diff;
import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_How;
import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_MAWhy;
import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_Mode;
import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_Placement;
import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_Result;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class BluFacade
{
	/**
	 * Last Activity passed to any entry point. Every Prefs helper reads preferences, files and
	 * package info through it, so it must be set before the first Prefs call; each entry point
	 * overwrites it.
	 */
	private static Activity activity;

	/**
	 * Maps the why value to a readable label, used only in debug logs. Unknown values fall back to
	 * OTHER; for example getValue() 2 gives NO ADS.
	 */
	private static String whyLabel(askbluai_MAWhy why)
	{
		String label = "OTHER";
		switch (why.getValue())
		{
			case 0:
				label = "PROGRESS";
				break;
			case 1:
				label = "VIRTUAL CURRENCY";
				break;
			case 2:
				label = "NO ADS";
				break;
			case 3:
				label = "SAVE ME";
				break;
			default:
				break;
		}
		return label;
	}

	/**
	 * Maps placement values 0 to 14 to the labels below and anything else to OTHER; used only in
	 * debug log lines.
	 */
	private static String placementLabel(askbluai_Placement placement)
	{
		String label = "OTHER";
		switch (placement.getValue())
		{
			case 0:
				label = "STARTUP";
				break;
			case 1:
				label = "HOME IN";
				break;
			case 2:
				label = "HOME OUT";
				break;
			case 3:
				label = "STAGE IN";
				break;
			case 4:
				label = "STAGE OUT";
				break;
			case 5:
				label = "MENU IN";
				break;
			case 6:
				label = "MENU OUT";
				break;
			case 7:
				label = "STORE IN";
				break;
			case 8:
				label = "STORE OUT";
				break;
			case 9:
				label = "ACHIEVEMENT IN";
				break;
			case 10:
				label = "ACHIEVEMENT OUT";
				break;
			case 11:
				label = "SETTINGS IN";
				break;
			case 12:
				label = "SETTINGS OUT";
				break;
			case 13:
				label = "IN GAME";
				break;
			case 14:
				label = "PAUSE";
				break;
			default:
				break;
		}
		return label;
	}

	/**
	 * Sends a non-startup start event only when enough time has passed since the tentative start
	 * stamp that sendEvent saved: over 2 seconds in release, or over 2000 ms in debug. For
	 * example, in release with now at 1000 s and a stored 997 s, 3 > 2 and the event goes out; a
	 * stored 999 gives 1 and nothing is sent. Unlike most entry points, this one does not require
	 * ready.
	 */
	public static void onResume( Activity activityResume )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;

		activity = activityResume;
		
		// sendEvent saved the start stamp in milliseconds in debug, so the resume stamp switches
		// unit here to keep the subtraction consistent.
		long resumeStamp = BluFacade.Prefs.nowSeconds();
		long sinceStart = BluFacade.Prefs.getLastStartTempStamp();
		if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
			resumeStamp = BluFacade.Prefs.nowMillis();
		sinceStart = resumeStamp - sinceStart;
		long stampLimit = 2L;
		if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
			stampLimit = 2000L;
		if ( sinceStart > stampLimit )
		{
			if (BluFacade.Sdk.getInstance() != null)
			{
				if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
					Log.d("GAMETUNER_ANDROID_SDK", "gametuner Resume");
				BluFacade.Sdk.reportStart(false);
			}
		}
	}

	/**
	 * Forwards a confirmed purchase with its why value and coefficient as a purchaseConfirmed
	 * event. Before the SDK is ready the call is dropped and only a warning is logged.
	 */
	public static void onPurchaseConfirmed( Activity activityPurchaseConfirmed, askbluai_MAWhy why, float coef )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activityPurchaseConfirmed;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			BluFacade.Sdk.reportPurchaseConfirmed(why.getValue(), coef);
		}
		else
		{
			// The warning is suppressed for a banned key, because a ban keeps ready false and the
			// warning would repeat on every call.
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Reports a tap on an interstitial at the given placement as an interstitialAdTouched event
	 * carrying the placement number.
	 */
	public static void onInterstitialTouched( Activity activityInterstitialTouched, askbluai_Placement placement )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activityInterstitialTouched;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Interstitial Ad Touched (placement=" + placementLabel(placement) + ")");
			BluFacade.Sdk.reportInterstitialTouched(placement.getValue());
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Reports a displayed interstitial with its placement number and coefficient as an
	 * interstitialAdDisplayed event.
	 */
	public static void onInterstitialDisplayed( Activity activityInterstitialDisplayed, askbluai_Placement placement, float coef )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activityInterstitialDisplayed;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Interstitial Ad Displayed (placement=" + placementLabel(placement) + ";coef=" + coef + ")");
			BluFacade.Sdk.reportInterstitialDisplayed(placement.getValue(), coef);
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Normalises the inputs before reporting. helped is clamped to [0,1], so 1.4 becomes 1 and
	 * -0.2 becomes 0; an unrecognised result becomes FAIL and an unrecognised how becomes NORMAL.
	 * The stage tag is not a parameter: it is the one stored by the last stage start, stage resume
	 * or difficulty request.
	 */
	public static void onStageEnded( Activity activityStageEnded, askbluai_Result result, askbluai_How how, float helped )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activityStageEnded;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			if (helped < 0)
				helped = 0;
			if (helped > 1)
				helped = 1;
			if (result != askbluai_Result.SUCCEED && result != askbluai_Result.GIVEUP && result != askbluai_Result.DRAW
					&& result != askbluai_Result.FAIL)
				result = askbluai_Result.FAIL;
			if (how != askbluai_How.CLOSE && how != askbluai_How.LARGE && how != askbluai_How.NORMAL)
				how = askbluai_How.NORMAL;

			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
			{
				String resultTxt = "FAIL";
				if (result == askbluai_Result.SUCCEED)
					resultTxt = "SUCEED";
				if (result == askbluai_Result.GIVEUP)
					resultTxt = "GIVE UP";
				if (result == askbluai_Result.DRAW)
					resultTxt = "DRAW";
				String howTxt = "NORMAL";
				if (how == askbluai_How.CLOSE)
					howTxt = "CLOSE";
				if (how == askbluai_How.LARGE)
					howTxt = "LARGE";
				Log.d("GAMETUNER_ANDROID_SDK",
						"gametuner Stage Ended (stageTag=" + BluFacade.Sdk.stageTag + ";result=" + resultTxt + ";how=" + howTxt + ";helped=" + helped + ")");
			}
			BluFacade.Sdk.reportStageEnded(BluFacade.Sdk.stageTag, result.getValue(), how.getValue(), helped);
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Starts an asynchronous difficulty request for the stage. The answer is later polled with
	 * isDiffReady and consumed with getDiff; requestDiff also stores stageTag for later stage
	 * events.
	 */
	public static void askDiff( Activity activityAskDiff, String stageTag )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activityAskDiff;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Ask TUNER Diff (stageTag=" + stageTag + ")");
			BluFacade.Sdk.requestDiff(stageTag);
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Reports the stage start with its handicap, which reportStageStarted clamps to [0,1]. Only
	 * afterwards is stageTag remembered, so that the stageEnded, stageRespawned and stageSuspended
	 * events carry it.
	 */
	public static void onStageStarted( Activity activityStageStarted, String stageTag, float handicap )
	{
		if (BluFacade.Prefs.isOffMode() )
			return;

		activity = activityStageStarted;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Stage Started (stageTag=" + stageTag + ")");
			BluFacade.Sdk.reportStageStarted(stageTag, handicap);
			BluFacade.Sdk.stageTag = stageTag;
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Stores the Activity and initialises the singleton. Unlike the other entry points, it ignores
	 * the off switch and readiness; initialize returns at once if a device id is already loaded,
	 * so repeated calls do nothing more.
	 */
	public static void init( Activity activityInit, String appKey, boolean newUser, askbluai_Mode mode )
	{
		activity = activityInit;
		
		BluFacade.Sdk.getInstance().initialize(appKey, newUser, mode);
	}

	/**
	 * Returns defaultAdvert when off or not ready. Otherwise getAdResult replaces it with the
	 * server's answer when one arrived, and reports the outcome.
	 */
	public static boolean getAd( Activity activityGetAd, boolean defaultAdvert, float coef )
	{
		boolean advert = defaultAdvert;
		if ( BluFacade.Prefs.isOffMode() )
			return advert;
		
		activity = activityGetAd;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			advert = BluFacade.Sdk.getAdResult(defaultAdvert, coef);
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", advert ? "gametuner Get TUNER Ad: TRUE" : "gametuner Get TUNER Ad: FALSE");
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
		return advert;
	}

	/**
	 * Only saves the suspend time in seconds as the last activity stamp. That stamp is sent as
	 * lastActivityStamp with later events and requests.
	 */
	public static void onSuspend( Activity activitySuspend )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activitySuspend;
		
		if (BluFacade.Sdk.getInstance() != null)
		{
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Suspend");
			BluFacade.Prefs.saveActivityStamp(BluFacade.Prefs.nowSeconds());
		}
	}

	/**
	 * Reports a watched reward video with its why value and coefficient as a rewardVideoWatched
	 * event.
	 */
	public static void onRewardVideoWatched( Activity activityRewardVideoWatched, askbluai_MAWhy why, float coef )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activityRewardVideoWatched;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Reward Video Watched (why=" + whyLabel(why) + ";coef=" + coef + ")");
			BluFacade.Sdk.reportRewardVideoWatched(why.getValue(), coef);
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Starts an asynchronous ad decision request for the placement. The answer is polled with
	 * isAdReady and consumed with getAd.
	 */
	public static void askAd( Activity activityAskAd, askbluai_Placement placement )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activityAskAd;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Ask TUNER Ad (placement=" + placementLabel(placement) + ")");
			BluFacade.Sdk.requestAd(placement);
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Reports a resumed stage with its progress, which is forwarded unclamped. It then stores
	 * stageTag for later stage events.
	 */
	public static void onStageResumed( Activity activityStageResumed, String stageTag, float stageProgress )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activityStageResumed;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Stage Resumed (stageTag=" + stageTag + ";stageProgress=" + stageProgress + ")");
			BluFacade.Sdk.reportStageResumed(stageTag, stageProgress);
			BluFacade.Sdk.stageTag = stageTag;
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Reports a respawn in the current stage, reusing the stage tag stored by the last stage
	 * start, resume or difficulty request.
	 */
	public static void onSaveMeUsed( Activity activitySaveMeUsed )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activitySaveMeUsed;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Save Me Used");
			BluFacade.Sdk.reportStageRespawned(BluFacade.Sdk.stageTag);
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Reports that the current stage was suspended, tagged with the stored stage tag.
	 */
	public static void onStageSuspended( Activity activityStageSuspended )
	{
		if ( BluFacade.Prefs.isOffMode() )
			return;
		
		activity = activityStageSuspended;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Stage Suspended");
			BluFacade.Sdk.reportStageSuspended(BluFacade.Sdk.stageTag);
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
		}
	}

	/**
	 * Polls whether the difficulty request has been answered or has failed. It does not require
	 * ready, and returns false when off or before any request was made.
	 */
	public static boolean isDiffReady( Activity activityIsDiffReady )
	{
		boolean isReady = false;
		if ( BluFacade.Prefs.isOffMode() )
			return isReady;
		
		activity = activityIsDiffReady;
		
		if (BluFacade.Sdk.getInstance() != null)
		{
			isReady = BluFacade.Sdk.isDiffReady();
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
			{
				if (isReady)
					Log.d("GAMETUNER_ANDROID_SDK", "gametuner Request answer is ready");
				else
					Log.d("GAMETUNER_ANDROID_SDK", "gametuner Request answer is not ready");
			}
		}
		return isReady;
	}

	/**
	 * Consumes the difficulty answer, returning REF when off. Otherwise Sdk.getDiff picks the
	 * server answer, the fallback or the test value, and saves it as the last difficulty. When the
	 * SDK is not ready, REF is saved so the next diffChange label compares against REF.
	 */
	public static askbluai_Diff getDiff( Activity activityGetDiff )
	{
		askbluai_Diff returnedValue = askbluai_Diff.REF;
		if (BluFacade.Prefs.isOffMode() )
			return returnedValue;
		
		activity = activityGetDiff;
		
		if (BluFacade.Sdk.getInstance() != null && BluFacade.Sdk.ready)
		{
			returnedValue = BluFacade.Sdk.getDiff();
			String diffTxt;

			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
			{
				diffTxt = "REF";
				if (returnedValue == askbluai_Diff.EASIER)
					diffTxt = "EASIER";
				if (returnedValue == askbluai_Diff.HARDER)
					diffTxt = "HARDER";
				if (returnedValue == askbluai_Diff.DEFAULT)
					diffTxt = "DEFAULT";
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Get TUNER Difficulty: " + diffTxt);
			}
		}
		else
		{
			if (!BluFacade.Prefs.getLockMode(BluFacade.Sdk.testMode).equals("ban"))
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner WARNING: SDK NOT INITIALIZED YET");
			BluFacade.Prefs.saveDiff(askbluai_Diff.REF);
		}
		return returnedValue;
	}

	/**
	 * Polls whether the ad request has been answered or has failed; returns false when off or
	 * before any askAd.
	 */
	public static boolean isAdReady( Activity activityIsAdReady )
	{
		boolean isReady = false;
		if (BluFacade.Prefs.isOffMode() )
			return isReady;
		
		activity = activityIsAdReady;
		
		if (BluFacade.Sdk.getInstance() != null)
		{
			isReady = BluFacade.Sdk.isAdReady();
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
			{
				if (isReady)
					Log.d("GAMETUNER_ANDROID_SDK", "gametuner Advert Request answer is ready");
				else
					Log.d("GAMETUNER_ANDROID_SDK", "gametuner Advert Request answer is not ready");
			}
		}
		return isReady;
	}

	/**
	 * Body of one difficulty or ad request: the request name, a context map, and an ordered,
	 * duplicate-free list of allowed answers. getDiff rejects any server answer that is not in
	 * this list.
	 */
	private static class Payload
	{
		private String name = null;
		Map<String, Object> context = new HashMap<String, Object>();
		ArrayList<String> alternatives = new ArrayList<String>();

		public Map<String, Object> getContext()
		{
			return context;
		}

		public void setName( String name )
		{
			this.name = name;
		}

		/**
		 * Takes the value first and the key second, the reverse of Map.put; for example
		 * putContext("3", "place") stores place=3.
		 */
		public void putContext( String value, String key )
		{
			context.put(key, value);
		}

		public ArrayList<String> getAlternatives()
		{
			return alternatives;
		}

		/**
		 * Keeps insertion order and ignores duplicates, so adding default, easier and harder twice
		 * still leaves three entries.
		 */
		public void addAlternative( String alternative )
		{
			if (!alternatives.contains(alternative))
				alternatives.add(alternative);
		}

		/**
		 * Throws when the list is empty; requestDiff calls it only after adding three
		 * alternatives.
		 */
		public String firstAlternative()
		{
			return alternatives.get(0);
		}

		public boolean hasAlternative( String alternative )
		{
			return alternatives.contains(alternative);
		}

		/**
		 * Resets the name, context and alternatives so the Payload holds no data from the previous
		 * request.
		 */
		public void clear()
		{
			name = null;
			context.clear();
			alternatives.clear();
		}
	}

	/**
	 * Persistent state helpers backed by the current Activity's private SharedPreferences and one
	 * internal file. They hold identifiers, counters, timestamps, the lock and pop modes, and the
	 * offline event store. Per-request keys get the request name appended, except for the
	 * difficulty request, which uses the bare key.
	 */
	private static class Prefs
	{
		private static long getLastStartTimestamp()
		{
			return activity.getPreferences(Context.MODE_PRIVATE).getLong("ASKBLU_LAST_START_TIMESTAMP", 0);
		}

		/**
		 * Requires an active, connected network. When it returns false, events and requests are
		 * still built, but they are not posted.
		 */
		private static boolean isNetworkConnected()
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		}

		private static Map<String, String> ensureInstallRecord()
		{
			SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
			final String savedDeviceId = preferences.getString("ASKBLU_DEVICE_IDENTIFIER", null);
			boolean newInstall = savedDeviceId == null;

			if (newInstall)
			{
				String generatedDeviceId = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = preferences.edit();
				long nowSeconds = BluFacade.Prefs.nowSeconds();

				editor.putLong("ASKBLU_APP_INSTALL_DATE", nowSeconds);
				editor.putString("ASKBLU_DEVICE_IDENTIFIER", generatedDeviceId);
				
				editor.apply();
			}

			Map<String, String> installRecord = new HashMap<String, String>();
			if (newInstall)
			{
				installRecord.put("NEW_INSTALL", "true");
			}
			return installRecord;
		}

		/**
		 * Null until ensureInstallRecord has run once on this device.
		 */
		private static String getDeviceId()
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			return sharedPreferences.getString("ASKBLU_DEVICE_IDENTIFIER", null);
		}

		/**
		 * Returns an empty string if the package lookup fails.
		 */
		private static String getAppVersionName()
		{
			String versionName = "";
			try
			{
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				versionName = packageInfo.versionName;
			}
			catch (PackageManager.NameNotFoundException nameNotFoundException)
			{
				nameNotFoundException.printStackTrace();
			}
			return versionName;
		}

		/**
		 * From API 28 the long version code is read and cast to int; earlier versions use the int
		 * field. Returns 0 if the package lookup fails.
		 */
		@SuppressLint("NewApi")
		private static int getAppVersionCode()
		{
			int versionCode = 0;
			try
			{
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				{
					versionCode = (int) packageInfo.getLongVersionCode();
				}
				else
				{
					versionCode = packageInfo.versionCode;
				}
			}
			catch (PackageManager.NameNotFoundException nameNotFoundException)
			{
				nameNotFoundException.printStackTrace();
			}
			return versionCode;
		}

		private static String getDeviceModel()
		{
			return Build.MODEL;
		}

		private static String getCountryCode()
		{
			return Locale.getDefault().getCountry();
		}

		/**
		 * Returns the current counter and stores it plus one, so ids run 0, 1, 2 across launches.
		 * apply() updates the in-memory value at once, so the next call sees the increment.
		 */
		private static int nextEventId()
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			Integer eventId = sharedPreferences.getInt("ASKBLU_LAST_EVENT_ID", 0);

			Integer nextEventId = eventId + 1;
			SharedPreferences.Editor editor = sharedPreferences.edit();

			editor.putInt("ASKBLU_LAST_EVENT_ID", nextEventId);
			editor.apply();

			return eventId;
		}

		/**
		 * Off only when the stored string is exactly "true"; a missing key means the SDK is on.
		 */
		private static boolean isOffMode()
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			String offMode = sharedPreferences.getString("ASKBLU_OFF_MODE", null);
			return offMode != null && offMode.equals("true");
		}

		/**
		 * Falls back to DEFAULT when no difficulty has been saved yet.
		 */
		private static askbluai_Diff getLastDiff()
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			return askbluai_Diff.fromInteger( sharedPreferences.getInt("ASKBLU_LAST_DIFF", askbluai_Diff.DEFAULT.getValue() ) );
		}

		private static String getOfflineFileName()
		{
			return "BLU_offline_datas.txt";
		}
		@SuppressWarnings("unchecked")
		private static Map<String, Object> loadOfflineEvents()
		{
			String fileName = getOfflineFileName();

			HashMap<String, Object> table = null;

			try (FileInputStream fis = activity.openFileInput(fileName))
			{
				ObjectInputStream is = new ObjectInputStream(fis);
				table = (HashMap<String, Object>) is.readObject();
				is.close();

				for (Map.Entry<String, Object> entry : table.entrySet())
				{
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (table == null)
				table = new HashMap<String, Object>();

			return table;
		}

		/**
		 * Set while flushOfflineEvents merges and writes the file. writeOfflineEvents clears it on
		 * every path, so a scheduled retry can proceed.
		 */
		private static boolean flushing = false;
		/**
		 * Highest event id the server has echoed back, raised by setMaxEventId; it stays -1 until
		 * a response arrives.
		 */
		private static int maxEventId = -1;

		// Merges the queued events into the offline file; retries later while a write is in progress.
		private static synchronized void flushOfflineEvents()
		{
			// When another flush holds the flag, a Timer runs this same method again 250 ms later,
			// so queued events are written on a later pass instead of being lost.
			if (flushing)
			{
				Timer timer = new Timer();
				timer.schedule(new TimerTask()
				{

					@Override
					public void run()
					{
						flushOfflineEvents();
						timer.cancel();
					}

				}, 250L);
			}
			else
			{
				flushing = true;

				// The current file is loaded so that new events are merged with earlier ones
				// instead of overwriting them.
				Map<String, Object> table = loadOfflineEvents();

				// Events the server already acknowledged are dropped from the file.
				String maxEventKey = String.format("%09d", maxEventId);
				// Pruning runs only when the acknowledged id itself is still a key in the file.
				// Then every key whose numeric value is at or below it is removed. For example,
				// maxEventId 7 formats as 000000007; if that key exists, keys 000000003 and
				// 000000007 are removed and 000000008 stays.
				if (table.keySet().contains(maxEventKey))
				{
					Set<Map.Entry<String, Object>> set = table.entrySet();
					Iterator<Map.Entry<String, Object>> it = set.iterator();
					while (it.hasNext())
					{
						Map.Entry<String, Object> entry = it.next();
						String key = entry.getKey();
						int eventId = Integer.parseInt(key);
						if (eventId <= maxEventId)
							it.remove();
					}
				}

				// Pending events are copied into the table under their padded keys. An event with
				// a key already in the table replaces the stored one.
				for (int i = 0; i < pendingEvents.size(); i++)
				{
					table.put(pendingKeys.get(i), new HashMap<String, Object>(pendingEvents.get(i)));
				}
				boolean saved = writeOfflineEvents(table);
				// The pending lists are kept when the write fails, so the next flush writes them
				// again.
				if (saved)
				{
					pendingEvents.clear();
					pendingKeys.clear();
				}
			}
		}

		/**
		 * Removes the offline file entirely; sendEvent calls it when it bans the app because too
		 * many events are stored.
		 */
		private static void deleteOfflineFile()
		{
			String fileName = getOfflineFileName();
			File file = new File(activity.getFilesDir(), fileName);
			file.delete();
		}

		/**
		 * Reads the counter kept by nextRequestId and subtracts one to get the id last sent. For
		 * example, after requests 0 and 1 the stored value is 2 and this returns 1; with no
		 * request yet, the default 1 gives 0.
		 */
		public static int getLastRequestId( String name )
		{
			String key = "ASKBLU_LAST_REQUEST_ID";
			if (!name.equals("askBLU_diff_request"))
				key += name;
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			return sharedPreferences.getInt(key, 1) - 1;
		}

		/**
		 * Labels the move from the last saved difficulty lastDiff to the new one newDiff. From REF
		 * the label is always diffStay. From EASIER, anything but EASIER is diffUp. From HARDER,
		 * anything but HARDER is diffDown. From DEFAULT, HARDER is diffUp, EASIER is diffDown and
		 * anything else is diffStay. For example, last EASIER and new DEFAULT gives diffUp.
		 */
		private static String diffChangeLabel( askbluai_Diff lastDiff, askbluai_Diff newDiff )
		{
			if (lastDiff == askbluai_Diff.REF)
			{
				return "diffStay";
			}
			else if (lastDiff == askbluai_Diff.EASIER)
			{
				if (newDiff == askbluai_Diff.EASIER)
					return "diffStay";
				else
					return "diffUp";
			}
			else if (lastDiff == askbluai_Diff.HARDER)
			{
				if (newDiff == askbluai_Diff.HARDER)
					return "diffStay";
				else
					return "diffDown";
			}
			else
			{
				if (newDiff == askbluai_Diff.HARDER)
					return "diffUp";
				else
					if (newDiff == askbluai_Diff.EASIER)
						return "diffDown";
					else
						return "diffStay";
			}
		}

		/**
		 * Only raises the value, so a late reply carrying an older id cannot lower the pruning
		 * threshold.
		 */
		private static void setMaxEventId( int eventId )
		{
			if (eventId > maxEventId)
				maxEventId = eventId;
		}

		/**
		 * Stores the difficulty last handed to the game; reportDiffAnswer compares the next answer
		 * with it.
		 */
		private static void saveDiff(askbluai_Diff diff)
		{
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ASKBLU_LAST_DIFF", diff.getValue());
			editor.apply();
		}

		/**
		 * Replaces the whole file with the serialized table and returns whether the write
		 * finished.
		 */
		private static boolean writeOfflineEvents( Map<String, Object> table )
		{
			String fileName = getOfflineFileName();

			try
			{
				FileOutputStream fos = activity.openFileOutput(fileName, Context.MODE_PRIVATE);

				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(table);
				os.close();
				fos.close();

				flushing = false;
				return true;
			}
			catch (FileNotFoundException e)
			{
				flushing = false;
				e.printStackTrace();
			}
			catch (EOFException e)
			{
				flushing = false;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				flushing = false;
				e.printStackTrace();
			}
			flushing = false;
			return false;
		}
		/**
		 * Parallel lists of events waiting to be written: index i of pendingKeys is the padded id
		 * of the event at index i of pendingEvents. They are cleared only after a successful
		 * write.
		 */
		private static List<String> pendingKeys = new ArrayList<String>();
		private static List<Map<String, Object>> pendingEvents = new ArrayList<Map<String, Object>>();

		/**
		 * Pads the id to nine digits so that the string keys sort in numeric order (42 becomes
		 * 000000042), then triggers a flush. It always returns true.
		 */
		private static synchronized boolean queueOfflineEvent( Map<String, Object> event, int eventId )
		{
			String eventKey = String.format("%09d", eventId);
			pendingKeys.add(eventKey);
			pendingEvents.add(event);

			flushOfflineEvents();
			return true;

		}

		/**
		 * Sorts the keys and joins them with semicolons. With padded keys this gives ascending id
		 * order, for example 000000002;000000010; an empty table yields an empty string.
		 */
		private static String joinKeys( Map<String, Object> table )
		{
			Set<String> set = table.keySet();
			List<String> list = new ArrayList<String>(set);
			Collections.sort(list);
			String joinedKeys = "";
			for (int i = 0; i < list.size(); i++)
			{
				if (i > 0)
					joinedKeys += ";";
				joinedKeys += list.get(i);
			}
			return joinedKeys;
		}

		// Refuses the event once the offline file holds too many entries.
		private static boolean canQueueOffline( Map<String, Object> event, int eventId )
		{
			Map<String, Object> table = loadOfflineEvents();

			if (table != null)
			{

				// The limit counts entries already stored before this event is added. With 399
				// stored, the event is queued; with 400, it is refused and sendEvent bans the app.
				if (table.keySet().size() >= 400)
					return false;

				queueOfflineEvent(event, eventId);
			}
			return true;
		}

		/**
		 * Returns the stored pop mode, or legacy when none is stored. It is sent as pop with every
		 * event and request, and the value ref makes getDiff and getAd skip their answer reports.
		 */
		private static String getPopMode( boolean testMode )
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			String mode = sharedPreferences.getString("ASKBLU_POP_MODE", null);
			if (mode != null)
			{
				return mode;
			}
			else
				return "legacy";
		}

		/**
		 * Records the millisecond send time of the last request with this name; reportDiffAnswer
		 * and reportAdAnswer subtract it to get bluDelta.
		 */
		private static void setRequestTimestamp( long value, String name )
		{
			String key = "ASKBLU_LAST_REQUEST_TIMESTAMP";
			if (!name.equals("askBLU_diff_request"))
				key += name;
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(key, value);
			editor.apply();
		}

		/**
		 * A missing lock mode means hard. Until a response stores another value, isServiceUsable
		 * returns false, and so does isSendAllowed outside test mode.
		 */
		private static String getLockMode( boolean testMode )
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			String lockMode = sharedPreferences.getString("ASKBLU_LOCK_MODE", null);
			if (lockMode != null)
				return lockMode;
			else
				return "hard";
		}

		/**
		 * Saved on each event, request and suspend, and sent as lastActivityStamp with later
		 * events and requests.
		 */
		private static void saveActivityStamp( long value )
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("ASKBLU_LAST_ACTIVITY_TIMESTAMP", value);
			editor.apply();
		}

		/**
		 * The value -1 marks that no reply has arrived since the last request or report;
		 * handleRequestResponse stores the arrival time in milliseconds.
		 */
		private static void saveResponseTimestamp( long value, String name )
		{
			String key = "ASKBLU_LAST_RESPONSE_TIMESTAMP";
			if (!name.equals("askBLU_diff_request"))
				key += name;
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(key, value);
			editor.apply();
		}

		/**
		 * Millisecond time of the last posted event. Outside debug, sendEvent uses it to skip
		 * posting events sent within 250 ms of the previous one.
		 */
		private static void saveEventStamp( long value )
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("ASKBLU_LAST_EVENT_TIMESTAMP", value);
			editor.apply();
		}

		/**
		 * Tentative start stamp, saved when a start, install or reinstall event is built.
		 * commitStartStamp promotes it once an init response or a failure is processed.
		 */
		private static void saveStartTempStamp( long value )
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("ASKBLU_LAST_START_TEMP_TIMESTAMP", value);
			editor.apply();
		}

		/**
		 * Returns -1 when no request with that name was ever sent.
		 */
		private static long getRequestTimestamp( String name )
		{
			String key = "ASKBLU_LAST_REQUEST_TIMESTAMP";
			if (!name.equals("askBLU_diff_request"))
				key += name;
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			return sharedPreferences.getLong(key, -1);
		}

		private static long getResponseTimestamp( String name )
		{

			String key = "ASKBLU_LAST_RESPONSE_TIMESTAMP";
			if (!name.equals("askBLU_diff_request"))
				key += name;
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			return sharedPreferences.getLong(key, -1);
		}

		/**
		 * Uses the same scheme as nextEventId, but per request name. It returns the stored counter
		 * (0 at first) and stores it plus one, so the difficulty and ad requests count
		 * independently.
		 */
		private static int nextRequestId( String name )
		{
			String key = "ASKBLU_LAST_REQUEST_ID";
			if (!name.equals("askBLU_diff_request"))
				key += name;
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			Integer requestId = sharedPreferences.getInt(key, 0);

			Integer nextId = requestId + 1;
			SharedPreferences.Editor editor = sharedPreferences.edit();

			editor.putInt(key, nextId);
			editor.apply();

			return requestId;
		}

		/**
		 * Remembers which key was banned; checkBan compares the key at the next initialize against
		 * it.
		 */
		private static void saveBanApp( String applicationKey )
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("ASKBLU_BAN_APP", applicationKey);
			editor.apply();
		}

		// A ban only holds for the key it was recorded with.
		private static boolean checkBan( String applicationKey )
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			String previousKey = sharedPreferences.getString("ASKBLU_BAN_APP", null);
			if (previousKey != null)
			{

				// A different key clears the ban and resets the pop mode. The stored lock mode is
				// reset separately, by initialize, when checkApiKey reports a new key.
				if (!previousKey.equals(applicationKey))
				{
					sharedPreferences.edit().remove("ASKBLU_BAN_APP").apply();
					setPopMode("legacy");
				}
				else
					return true;
			}
			return false;
		}

		/**
		 * Values written by this code are legacy and passive, plus whatever the server returns in
		 * pop.
		 */
		private static void setPopMode( String mode )
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("ASKBLU_POP_MODE", mode);
			editor.apply();
		}

		/**
		 * Values written by this code are hard, ban and init_error, plus whatever the server
		 * returns in lock.
		 */
		private static void setLockMode( String mode )
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("ASKBLU_LOCK_MODE", mode);
			editor.apply();
		}

		/**
		 * Anything other than easier, harder or default, including ref, maps to REF.
		 */
		private static askbluai_Diff parseDiff( String diff )
		{
			if (diff.equals("easier"))
				return askbluai_Diff.EASIER;
			else
				if (diff.equals("harder"))
					return askbluai_Diff.HARDER;
				else
					if (diff.equals("default"))
						return askbluai_Diff.DEFAULT;
					else
						return askbluai_Diff.REF;
		}

		// Stores the key and tells whether it replaces a different, previously stored one.
		private static boolean checkApiKey( String apiKey )
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			String storedKey = sharedPreferences.getString("ASKBLU_API_KEY", "");
			boolean newKey = false;
			if (!storedKey.equals(""))
			{
				if (!storedKey.equals(""))
				{
					if (!storedKey.equals(apiKey))
						newKey = true;
				}
			}
			// For example, the first initialize finds nothing stored, writes the key and returns
			// false; a later initialize with another key overwrites it and returns true.
			if (storedKey.equals("") || (!storedKey.equals("") && !storedKey.equals(apiKey)))
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("ASKBLU_API_KEY", apiKey);
				editor.apply();
			}
			return newKey;
		}

		/**
		 * Truncates to whole seconds; release stamps use this unit, while debug uses nowMillis.
		 */
		private static long nowSeconds()
		{
			return System.currentTimeMillis() / 1000L;
		}

		private static long nowMillis()
		{
			return System.currentTimeMillis();
		}

		private static long getLastActivityStamp()
		{
			return activity.getPreferences(Context.MODE_PRIVATE).getLong("ASKBLU_LAST_ACTIVITY_TIMESTAMP", 0);
		}

		private static long getLastEventStamp()
		{
			return activity.getPreferences(Context.MODE_PRIVATE).getLong("ASKBLU_LAST_EVENT_TIMESTAMP", 0);
		}

		private static long getLastStartTempStamp()
		{
			return activity.getPreferences(Context.MODE_PRIVATE).getLong("ASKBLU_LAST_START_TEMP_TIMESTAMP", 0);
		}

		/**
		 * Copies the tentative start stamp into the committed one that is sent as lastStartStamp.
		 * Called when an init response without sameSession arrives, or when a pending init is
		 * rolled back.
		 */
		private static void commitStartStamp()
		{
			SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
			long tempTimestamp = sharedPreferences.getLong("ASKBLU_LAST_START_TEMP_TIMESTAMP", 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("ASKBLU_LAST_START_TIMESTAMP", tempTimestamp);
			editor.apply();
		}
	}

	/**
	 * Posts event and request maps as JSON on AsyncTask background threads and routes parsed
	 * replies back into Sdk. Events and requests go to separate endpoints in release; in debug
	 * both go to the debug endpoint.
	 */
	private static class Transport
	{
		private static Sdk pendingRequest;

		/**
		 * Until start has run, postRequest drops every request; events are posted regardless.
		 */
		private static boolean started;

		/**
		 * initialize calls this once, when it creates the transport, before any request can be
		 * sent.
		 */
		public static void start( String app )
		{
			started = true;
			pendingRequest = null;
		}

		public static void postEvent( String serverUrl, Map<String, Object> event )
		{
			Transport.EventBody obj = new Transport.EventBody(serverUrl, event);
			new Transport.EventSendTask().execute(obj);
		}

		public static void sendEvent( Map<String, Object> event )
		{
			String url = "https://event.gametuner.example";
			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				url = "https://debug.gametuner.example";
			postEvent(url, event);
		}

		/**
		 * Any failed event post, non-200 status or unparsable reply calls rollbackPending, which
		 * undoes a pending pop or commits a pending start stamp.
		 */
		private static void onEventError()
		{
			Sdk.rollbackPending();
		}

		private static void handleEventResponse( JSONObject json )
		{
			Sdk.handleInitResponse(json);
		}

		/**
		 * Marks pending requests failed, so polling reports ready and getDiff and getAd fall back
		 * to their defaults.
		 */
		private static void onRequestError()
		{
			Sdk.markRequestsFailed();
		}

		public static void postRequest( String serverUrl, Map<String, Object> event )
		{
			if (started == false)
				return;

			Transport.RequestBody obj = new Transport.RequestBody(serverUrl, event);
			new Transport.RequestSendTask().execute(obj);
		}

		/**
		 * In release, ad requests get their own endpoint and all other requests share one.
		 */
		public static void sendRequest( Map<String, Object> event )
		{
			String url = "https://req.gametuner.example";

			if (BluFacade.Sdk.mode == askbluai_Mode.DEBUG)
				url = "https://debug.gametuner.example";
			else
			{
				String name = (String) event.get("name");
				if (name != null && name.equals("askBLU_ad_request"))
					url = "https://req-ad.gametuner.example";
			}
			postRequest(url, event);
		}

		private static void handleRequestResponse( JSONObject json )
		{
			Sdk.handleRequestResponse(json);
		}

		private static class EventBody
		{
			String url;
			Map<String, Object> body;

			EventBody( String url, Map<String, Object> body )
			{
				this.url = url;
				this.body = body;
			}
		}

		private static class RequestBody
		{
			String url;
			Map<String, Object> body;

			RequestBody( String url, Map<String, Object> body )
			{
				this.url = url;
				this.body = body;
			}
		}

		/**
		 * Runs the POST on a background thread, so handleEventResponse and rollbackPending also
		 * run on that thread, not the main thread.
		 */
		private static class EventSendTask extends AsyncTask<Transport.EventBody, Void, String>
		{
			protected String doInBackground( Transport.EventBody... objs )
			{

				try
				{
					JSONObject jsonObject = new JSONObject(objs[0].body);
					URL url = new URL(objs[0].url);
					HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.addRequestProperty("Accept", "application/json");
					urlConnection.setRequestProperty("Content-Type", "application/json");

					OutputStream os = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(jsonObject.toString());
					writer.flush();
					writer.close();
					os.close();

					int responseCode = urlConnection.getResponseCode();

					// Only HTTP 200 counts as success. The body is concatenated line by line
					// without separators before it is parsed as one JSON object.
					if (responseCode == HttpsURLConnection.HTTP_OK)
					{
						String line;
						InputStream inputStream = urlConnection.getInputStream();
						InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
						BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
						String result = "";
						while ((line = bufferedReader.readLine()) != null)
						{
							result += line;
						}
						bufferedReader.close();
						try
						{
							JSONObject json = new JSONObject(result);
							Transport.handleEventResponse(json);
						}
						catch (JSONException e)
						{
							Transport.onEventError();
						}
					}
					else
					{
						Transport.onEventError();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					Transport.onEventError();
				}
				return "Task completed";
			}

			protected void onPostExecute( String result )
			{
				onResult(result);
			}

			private void onResult( String result )
			{

			}

		}

		/**
		 * Performs the same exchange as EventSendTask, but with a 10 second connect timeout. A
		 * network error, a non-200 status or an unparsable body marks pending requests failed.
		 */
		private static class RequestSendTask extends AsyncTask<Transport.RequestBody, Void, String>
		{
			protected String doInBackground( Transport.RequestBody... objs )
			{
				try
				{
					JSONObject jsonObject = new JSONObject(objs[0].body);
					URL url = new URL(objs[0].url);
					HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(10000);
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.addRequestProperty("Accept", "application/json");
					urlConnection.setRequestProperty("Content-Type", "application/json");

					OutputStream os = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(jsonObject.toString());
					writer.flush();
					writer.close();
					os.close();

					int responseCode = urlConnection.getResponseCode();

					if (responseCode == HttpsURLConnection.HTTP_OK)
					{
						String line;
						InputStream inputStream = urlConnection.getInputStream();
						InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
						BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
						String result = "";
						while ((line = bufferedReader.readLine()) != null)
						{
							result += line;
						}
						bufferedReader.close();
						try
						{
							JSONObject json = new JSONObject(result);
							Transport.handleRequestResponse(json);
						}
						catch (JSONException e)
						{
							Transport.onRequestError();
						}
					}
					else
					{
						Transport.onRequestError();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					Transport.onRequestError();
				}
				return "Task completed";
			}

			protected void onPostExecute( String result )
			{
				onResult(result);
			}

			private void onResult( String result )
			{

			}
		}

	}

	/**
	 * Holder whose state is all static: the key, mode, readiness, test mode, and one RequestState
	 * each for difficulty and ad requests. getInstance only guarantees the object exists; ready is
	 * set only by an init response.
	 */
	private static class Sdk
	{
		private static Context appContext;
		private static Sdk instance = null;
		private static String appKey;
		private static String deviceId;
		private static askbluai_Mode mode = askbluai_Mode.RELEASE;
		private static boolean newUser = false;
		private static String stageTag;
		/**
		 * True only after an init response carries a lock value other than ban; most entry points
		 * require it.
		 */
		private static boolean ready = false;
		private static Transport transport;
		/**
		 * State of the current difficulty request. Each requestDiff replaces it, so an earlier
		 * request that got no reply is abandoned.
		 */
		private static RequestState diffState;
		private static RequestState adState;

		/**
		 * Set from the init response's testModeAnswer. While true, requests are not sent, answer
		 * reports are skipped, and getDiff returns testModeAnswer's level.
		 */
		private static boolean testMode;
		private static String testModeAnswer;
		/**
		 * True from posting a start, install or reinstall event until its response is handled.
		 * Only then does handleInitResponse read the lock, pop and test settings.
		 */
		private static boolean initPending;
		private static boolean ready2;
		/**
		 * Set when an install event is posted. The next response, or the next non-install event,
		 * resets the pop mode to legacy and reports popUsed.
		 */
		private static boolean popUsed;

		public static Sdk getInstance()
		{
			if (instance == null)
				instance = new Sdk();
			return instance;
		}

		/**
		 * Builds the request body from the common device fields plus a fresh per-name reqId, the
		 * context and the alternatives. Nothing is sent in test mode, when sending is locked, or
		 * before initialize has loaded a device id. The reqId counter advances even when offline,
		 * but pendingReqId and reqId are recorded only when the post happens, so an offline
		 * request is never matched by a reply. In test mode and offline the request is marked
		 * failed at once, so polling reports ready.
		 */
		private static void sendRequest( RequestState state )
		{
			if (isSendAllowed() == false)
				return;
			if (testMode)
			{
				state.failed = true;
				return;
			}
			if (hasDeviceId() == false)
				return;

			Payload request = state.payload;
			Map<String, Object> argumentsMap = new HashMap<String, Object>();
			String name = request.name;
			argumentsMap.put("name", name);
			argumentsMap.put("appKey", appKey);
			argumentsMap.put("deviceId", Prefs.getDeviceId());
			argumentsMap.put("apiVersion", Constants.API_VERSION);
			argumentsMap.put("sdkVersion", "1.5.6");
			argumentsMap.put("os", "android");
			argumentsMap.put("appVersion", Prefs.getAppVersionName());
			argumentsMap.put("androidVersionCode", Prefs.getAppVersionCode());
			long now = Prefs.nowSeconds();

			if (instance.mode == askbluai_Mode.DEBUG)
			{
				now = Prefs.nowMillis();
			}
			argumentsMap.put("currentStamp", now);
			argumentsMap.put("lastActivityStamp", Prefs.getLastActivityStamp());
			argumentsMap.put("lastStartStamp", Prefs.getLastStartTimestamp());
			argumentsMap.put("pop", Prefs.getPopMode(testMode));

			Integer requestId = Prefs.nextRequestId(name);
			argumentsMap.put("reqId", requestId);

			Map<String, Object> context = request.getContext();
			if (context != null && context.size()>0)
			{
				argumentsMap.put("context", context);
			}

			argumentsMap.put("alternatives", request.getAlternatives());

			if (Prefs.isNetworkConnected())
			{
				// pendingReqId lets the reply mark the answer for the get call, and reqId lets it
				// trigger the answerGot report; both start with the same id here.
				state.pendingReqId = requestId;
				state.reqId = requestId;
				Prefs.saveActivityStamp(now);
				// Clearing the previous response time makes an answer report with no reply send
				// -1.
				Prefs.saveResponseTimestamp(-1, name);
				Prefs.setRequestTimestamp(Prefs.nowMillis(), name);
				Transport.sendRequest(argumentsMap);
			}
			else
			{
				state.failed = true;
			}
		}

		/**
		 * Sends answerGot or answerGotAd when a reply matches the last sent reqId. It carries the
		 * elapsed milliseconds since the request and bluDelta, which stays -1 unless
		 * reportDiffAnswer or reportAdAnswer ran for this state before the reply came.
		 */
		private static void onRequestAnswered( RequestState state, long now )
		{
			if (isSendAllowed() == false)
				return;
			if (testMode)
				return;
			if (state == null)
				return;

			Map<String, Object> arguments;

			arguments = new HashMap<String, Object>();

			String requestTag = state.requestTag;
			if (requestTag != null)
				arguments.put("requestTag", requestTag);
			arguments.put("country", Prefs.getCountryCode());
			arguments.put("model", Prefs.getDeviceModel());
			boolean delta = false;

			long oldStamp = Prefs.getRequestTimestamp(requestTag);
			long responseTime = Prefs.nowMillis();
			if (responseTime >= 0)
				responseTime = responseTime - oldStamp;
			arguments.put("responseTime", responseTime);
			long bluDelta = -1;
			if (state.bluDelta != bluDelta)
			{
				delta = true;
				arguments.put("bluDelta", state.bluDelta);
			}
			if (delta == false)
				arguments.put("bluDelta", -1);

			if (requestTag.equals("askBLU_diff_request"))
				sendEvent("answerGot", arguments);
			else if (requestTag.equals("askBLU_ad_request"))
				sendEvent("answerGotAd", arguments);
		}

		/**
		 * Replaces any earlier ad request with a fresh state whose allowed answers are true and
		 * false and whose context holds the placement number. When sending is locked, the state is
		 * marked failed at once, so isAdReady returns true and getAd keeps the default.
		 */
		public static void requestAd( askbluai_Placement place )
		{
			if (instance == null)
				return;

			if (adState != null)
			{
				adState = null;
			}

			adState = new RequestState();
			adState.reset("askBLU_ad_request");
			adState.placement = place;

			Payload payload = adState.payload;
			if (payload == null)
				return;
			String placeStr = String.valueOf(place.getValue());
			payload.putContext(placeStr, "place");
			payload.addAlternative("true");
			payload.addAlternative("false");

			if (isSendAllowed() == false || payload.getAlternatives().size() < 1)
			{
				adState.failed = true;
				return;
			}

			adState.pending = true;
			adState.answered = false;
			adState.failed = false;

			sendRequest(adState);
		}

		/**
		 * Replaces any earlier difficulty request; the allowed answers are default, easier and
		 * harder. diffTag is preset to the first one, default, which getDiff returns when sending
		 * is allowed but no valid answer arrived. A locked send marks the state failed
		 * immediately.
		 */
		public static void requestDiff( String stageTag )
		{
			if (instance == null)
				return;

			if (diffState != null)
			{
				diffState = null;
			}

			diffState = new Sdk.RequestState();
			diffState.reset("askBLU_diff_request");

			Payload payload = diffState.payload;
			if (payload == null)
				return;
			payload.putContext(stageTag, "stageTag");
			Sdk.stageTag = stageTag;
			payload.addAlternative("default");
			payload.addAlternative("easier");
			payload.addAlternative("harder");

			diffState.diffTag = payload.firstAlternative();

			if (isSendAllowed() == false || payload.getAlternatives().size() < 1)
			{
				diffState.failed = true;
				return;
			}
			diffState.pending = true;
			diffState.answered = false;
			diffState.failed = false;
			sendRequest(diffState);
		}

		/**
		 * Reports how a difficulty answer was used: the chosen tag, the last sent reqId (or -1
		 * when getDiff found no pending request), bluDelta, the diffChange label and the reply
		 * delay. It runs before getDiff saves the new difficulty, so getLastDiff still returns the
		 * previous one.
		 */
		private static void reportDiffAnswer( String diffTag, String stageTag, boolean used, String answer )
		{
			if (testMode)
				return;
			if (diffTag == null)
				return;
			if (stageTag == null)
				return;

			if (instance.isServiceUsable() == false)
				return;

			Map<String, Object> map;

			map = new HashMap<String, Object>();

			map.put("answer", diffTag);

			Integer requestId = -1;
			if (used)
				requestId = Prefs.getLastRequestId("askBLU_diff_request");
			else
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Warning: event getBLUDiff found without askBLUDiff request");
			map.put("reqId", requestId);

			map.put("stageTag", stageTag);
			map.put("AIAnswer", answer);
			map.put("country", Prefs.getCountryCode());
			map.put("model", Prefs.getDeviceModel());

			long now = Prefs.nowMillis();
			long oldStamp = Prefs.getRequestTimestamp("askBLU_diff_request");
			// For example, a request sent at 10000 ms and used at 10250 ms gives bluDelta 250,
			// which is at most 300 and triggers the warning below.
			long bluDelta = now - oldStamp;
			map.put("bluDelta", bluDelta);
			if (diffState != null)
				diffState.bluDelta = bluDelta;

			map.put("diffChange", Prefs.diffChangeLabel(Prefs.getLastDiff(), Prefs.parseDiff(diffTag)));

			// The response stamp is read and then reset to -1, so each reply is reported once.
			// With no reply it stays -1; otherwise it becomes the reply delay, so a reply at 10120
			// for a request at 10000 gives 120.
			long responseTime = Prefs.getResponseTimestamp("askBLU_diff_request");
			Prefs.saveResponseTimestamp(-1, "askBLU_diff_request");

			if (responseTime >= 0)
				responseTime = responseTime - oldStamp;

			map.put("responseTime", responseTime);

			if (bluDelta <= 300)
			{
				Log.w("GAMETUNER_ANDROID_SDK", "gametuner Warning: the time may be insufficient between askbluDiff and getbluDiff for request " + stageTag);
			}
			sendEvent("answerUsed", map);
		}

		/**
		 * Builds one event, stores it in the offline file and posts it. It returns through
		 * rollbackPending when the key is banned, or when the service is locked for anything but
		 * start, install or reinstall. Start events pass the lock so that their response can
		 * unlock the service.
		 */
		private static void sendEvent( String name, Map<String, Object> context )
		{
			if (name == null)
				return;
			boolean isStartEvent = isStartEvent(name);
			if (Prefs.getLockMode(testMode).equals("ban"))
			{
				rollbackPending();
				return;
			}
			if (isServiceUsable() == false && isStartEvent == false)
			{
				rollbackPending();
				return;
			}
			if (hasDeviceId() == false)
				return;
			// popUsed is cleared before reportPopUsed, so the nested sendEvent for popUsed does
			// not enter this branch again.
			if (popUsed && isInstallEvent(name) == false)
			{
				Prefs.setPopMode("legacy");
				popUsed = false;
				reportPopUsed();
			}
			long now = Prefs.nowSeconds();
			long nowDebug = Prefs.nowMillis();
			if ( mode == askbluai_Mode.DEBUG )
				now = nowDebug;
			Map<String, Object> argumentsMap = new HashMap<String, Object>();

			argumentsMap.put("name", name);

			argumentsMap.put("appKey", appKey);
			argumentsMap.put("deviceId", Prefs.getDeviceId());
			argumentsMap.put("apiVersion", Constants.API_VERSION);
			argumentsMap.put("sdkVersion", "1.5.6");
			argumentsMap.put("os", "android");
			argumentsMap.put("appVersion", Prefs.getAppVersionName());
			argumentsMap.put("androidVersionCode", Prefs.getAppVersionCode());
			argumentsMap.put("currentStamp", now);
			argumentsMap.put("lastActivityStamp", Prefs.getLastActivityStamp());
			argumentsMap.put("lastStartStamp", Prefs.getLastStartTimestamp());
			argumentsMap.put("pop", Prefs.getPopMode(testMode));

			// The event id is taken even when the event is later refused or not posted, so ids can
			// have gaps.
			int eventId = Prefs.nextEventId();

			argumentsMap.put("eventId", eventId);

			// The file is loaded before this event is queued, so the offline map attached below
			// holds only earlier events.
			Map<String, Object> offline = BluFacade.Prefs.loadOfflineEvents();
			Map<String, Object> queued = new HashMap<String, Object>(argumentsMap);

			if (context != null && context.size() > 0)
				queued.put("context", new HashMap<String, Object>(context));

			// The stored copy omits appKey, deviceId and os, because every posted event already
			// carries them.
			queued.remove("appKey");
			queued.remove("deviceId");
			queued.remove("os");

			// Too many events stored offline: the app gets locked out.
			if (BluFacade.Prefs.canQueueOffline(queued, eventId) == false)
			{
				BluFacade.Prefs.saveBanApp(appKey);
				BluFacade.Prefs.setLockMode("ban");
				BluFacade.Prefs.setPopMode("legacy");
				BluFacade.Prefs.deleteOfflineFile();
				rollbackPending();
				return;
			}
			// Stored events travel inside this event's context, with keyList giving their sorted
			// ids. The eventId echoed by the server then lets flushOfflineEvents drop the
			// acknowledged ones.
			if (offline != null && offline.keySet().size() > 0)
			{
				if (context == null)
					context = new HashMap<String, Object>();
				String keyList = BluFacade.Prefs.joinKeys(offline);
				context.put("keyList", keyList);
				context.put("offline", offline);
			}

			if (context != null && context.size() > 0)
				argumentsMap.put("context", context);

			BluFacade.Prefs.saveActivityStamp(now);

			// Start events save a tentative start stamp, which onResume compares against to avoid
			// sending start twice.
			if (isStartEvent)
				BluFacade.Prefs.saveStartTempStamp(now);

			if (Prefs.isNetworkConnected())
			{
				// initPending makes the reply to this post be handled as the init response; an
				// install event also sets popUsed.
				if (isStartEvent == true)
				{
					initPending = true;
					if (isInstallEvent(name))
						popUsed = true;
				}

				long previousStamp = Prefs.getLastEventStamp();
				double deltaMs = Math.abs(previousStamp - nowDebug);
				// Outside debug, an event within 250 ms of the previous post is not posted, but it
				// stays in the offline file and travels with a later event. For example, a
				// previous post at 5000 ms and now at 5100 gives 100, so nothing is posted; a
				// stored 0 always posts.
				if (mode == askbluai_Mode.DEBUG || previousStamp == 0 || deltaMs >= 250.0)
				{
					Prefs.saveEventStamp(nowDebug);
					Transport.sendEvent(argumentsMap);
				}
			}
			else
				if (isInstallEvent(name))
				{
					Prefs.setPopMode("legacy");
					popUsed = false;
					reportPopUsed();
				}
		}

		/**
		 * Reports the ad decision, mirroring reportDiffAnswer. It sends the answer string, the
		 * last reqId or -1, the placement, coef, bluDelta and the reply delay. When the ad was
		 * shown, the event counter advances once more, which skips one event id.
		 */
		private static void reportAdAnswer( String adString, boolean adShown, askbluai_Placement placement, float coef, boolean used, String answer )
		{
			if (testMode)
				return;
			if (adString == null)
				return;
			if (instance.isServiceUsable() == false)
				return;

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("answer", adString);

			Integer requestId = -1;
			if (used)
				requestId = Prefs.getLastRequestId("askBLU_ad_request");
			else
				Log.d("GAMETUNER_ANDROID_SDK", "gametuner Warning: event getBLUAd found without askBLUAd request");
			map.put("reqId", requestId);
			map.put("AIAnswer", answer);
			map.put("country", Prefs.getCountryCode());
			map.put("model", Prefs.getDeviceModel());
			map.put("place", placement.getValue());
			map.put("coef", coef);
			long now = Prefs.nowMillis();
			long oldStamp = Prefs.getRequestTimestamp("askBLU_ad_request");
			long bluDelta = now - oldStamp;
			map.put("bluDelta", bluDelta);
			if (adState != null)
				adState.bluDelta = bluDelta;

			long responseTime = Prefs.getResponseTimestamp("askBLU_ad_request");
			Prefs.saveResponseTimestamp(-1, "askBLU_ad_request");

			if (responseTime >= 0)
				responseTime = responseTime - oldStamp;

			map.put("responseTime", responseTime);

			if (bluDelta <= 300)
			{
				Log.w("GAMETUNER_ANDROID_SDK", "gametuner Warning: the time may be insufficient between askbluAd and getbluAd");
			}

			sendEvent("answerUsedAd", map);
			if (adShown)
				Prefs.nextEventId();
		}

		/**
		 * Consumes the ad answer. With no usable answer (locked, unanswered or failed), it keeps
		 * defaultAdvert and reports AIAnswer false; a server answer of local also keeps the
		 * default. In ref pop mode, a true result is reported only as a displayed interstitial;
		 * otherwise the decision goes out as answerUsedAd.
		 */
		public static boolean getAdResult( boolean defaultAdvert, float coef )
		{
			if (instance == null)
				return defaultAdvert;
			if (adState == null)
				return defaultAdvert;

			boolean adFound = adState.pending;
			adState.pending = false;
			adState.pendingReqId = 0;

			boolean value = defaultAdvert;
			String strValue;
			String aiAnswer;

			if (value)
				strValue = "true";
			else
				strValue = "false";
			// For example, with defaultAdvert false and a reply of "true", strValue becomes true,
			// value becomes true and AIAnswer is reported as true.
			if ((isSendAllowed() == false) || adState.answered == false || adState.payload == null || adState.failed)
			{
				aiAnswer = "false";
			}
			else
			{
				aiAnswer = "true";
				strValue = adState.answer;
				if (strValue != null && strValue.equals("local"))
				{
					if (value)
						strValue = "true";
					else
						strValue = "false";
				}
			}

			// The answer fields are cleared before reporting, so a repeated getAd without a new
			// askAd falls back to the default. The placement is kept for the reports below.
			adState.answered = false;
			adState.answer = null;
			adState.diffTag = null;
			adState.failed = false;

			if (testMode)
			{
				strValue = testModeAnswer;
			}

			if (strValue != null && strValue.equals("true"))
				value = true;
			else if (strValue != null && strValue.equals("false"))
				value = false;

			if (Prefs.getPopMode(testMode).equals("ref"))
			{
				if (value )
					reportInterstitialDisplayed(adState.placement.getValue(), coef);
			}
			else
			{
				reportAdAnswer(strValue, value, adState.placement, coef, adFound, strValue == null ? "false" : aiAnswer);
			}

			// Dropping the payload sends later getAd calls down the fallback path until the next
			// askAd.
			if (adState.payload != null)
			{
				adState.payload.clear();
				adState.payload = null;
			}
			return value;
		}

		private static void reportInterstitialTouched( int placementValue )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("place", placementValue);

			sendEvent("interstitialAdTouched", arguments);
		}

		private static void reportStageEnded( String stageTag, int result, int how, float helped )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("stageTag", stageTag);
			arguments.put("result", result);
			arguments.put("how", how);
			arguments.put("helped", helped);
			sendEvent("stageEnded", arguments);
		}

		/**
		 * Runs once per process, because the instance's deviceId marks it as done. It creates the
		 * install record, starts the transport and resets all session flags. It resets the pop and
		 * lock modes when the key changed, then either sets the lock to ban for a banned key or
		 * sends install or start, whose response sets ready.
		 */
		private static void initialize( String apiKey, boolean isNewUser, askbluai_Mode newMode )
		{
			if (instance == null)
				instance = new Sdk();
			if (instance != null)
			{
				if (instance.deviceId != null)
				{
					return;
				}
				// Any mode other than DEBUG or RELEASE falls back to RELEASE.
				if (newMode != askbluai_Mode.DEBUG && newMode != askbluai_Mode.RELEASE)
					newMode = askbluai_Mode.RELEASE;

				// This must run before getDeviceId below, because it creates the id on the first
				// run.
				Map<String, String> installRecord = Prefs.ensureInstallRecord();

				if (instance.transport == null)
				{
					instance.transport = new Transport();
					instance.transport.start(apiKey);
					instance.transport.pendingRequest = instance;
				}
				instance.appKey = apiKey;
				instance.mode = newMode;
				instance.stageTag = null;
				instance.initPending = false;
				instance.ready2 = false;
				instance.popUsed = false;
				instance.testMode = false;
				instance.testModeAnswer = "default";
				instance.newUser = isNewUser;

				if (instance.ready == false)
					instance.ready = false;

				// A key that differs from the stored one resets the pop mode to legacy and the
				// lock to hard, so the new key stays locked until its own init response.
				boolean newKey = Prefs.checkApiKey(apiKey);
				if (newKey)
				{
					Prefs.setPopMode("legacy");
					Prefs.setLockMode("hard");
				}

				instance.deviceId = Prefs.getDeviceId();

				Log.d("GAMETUNER_ANDROID_SDK", "gametuner RELEASE BUILD");
				if (instance.mode == askbluai_Mode.DEBUG)
				{
					Log.d("GAMETUNER_ANDROID_SDK", "WARNING: gametuner DEBUG MODE ENABLED!");
				}

				// A banned key sends nothing, so ready stays false and every entry point takes its
				// not-initialised path.
				boolean banApp = Prefs.checkBan(apiKey);
				if (banApp)
				{
					Prefs.setLockMode("ban");
				}
				else
				{
					if (installRecord.containsKey("NEW_INSTALL"))
					{
						reportInstall(newUser);
					}
					else
					{
						reportStart(true);
					}
				}
			}
		}

		/**
		 * Sets the pop mode to passive for a new user and to legacy otherwise, before sending the
		 * install event. sendEvent then sets popUsed once the install is posted.
		 */
		private static void reportInstall( boolean newUser )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			String userString;
			if (newUser == true)
			{
				Prefs.setPopMode("passive");
				userString = "Y";
			}
			else
			{
				Prefs.setPopMode("legacy");
				userString = "N";
			}
			arguments.put("newUser", userString);
			arguments.put("country", Prefs.getCountryCode());
			sendEvent("install", arguments);
		}

		/**
		 * Returns true once the difficulty request was answered or failed; both flags are cleared
		 * again by getDiff.
		 */
		public static boolean isDiffReady()
		{
			if (instance == null)
				return false;
			if (Sdk.diffState == null)
				return false;
			return Sdk.diffState.answered || Sdk.diffState.failed;
		}

		/**
		 * Returns the server's answer when it arrived, is one of the allowed alternatives, and
		 * sending is allowed; otherwise it returns the preset fallback, default. Test mode
		 * overrides the choice with testModeAnswer, and a locked send forces ref, which maps to
		 * REF. The result is saved as the last difficulty; unknown strings become REF.
		 */
		public static askbluai_Diff getDiff()
		{
			if (instance == null)
			{
				Prefs.saveDiff(askbluai_Diff.REF);
				return askbluai_Diff.REF;
			}
			if (Sdk.diffState == null)
			{
				Prefs.saveDiff(askbluai_Diff.REF);
				return askbluai_Diff.REF;
			}

			boolean wasPending = Sdk.diffState.pending;
			Sdk.diffState.pending = false;
			Sdk.diffState.pendingReqId = 0;

			String diffString = null;

			String answerString;

			// For example, a reply of "harder" returns HARDER, while a reply of "extreme" fails
			// hasAlternative and falls back to default with AIAnswer false.
			if ((isSendAllowed() == false) || Sdk.diffState.answered == false || Sdk.diffState.payload == null || Sdk.diffState.payload.hasAlternative(Sdk.diffState.answer) == false || Sdk.diffState.failed)
			{
				diffString = Sdk.diffState.diffTag;
				answerString = "false";
			}
			else
			{
				diffString = Sdk.diffState.answer;
				answerString = "true";
			}

			// A second getDiff without a new askDiff finds diffTag null. It picks default when
			// sending is allowed and reports with reqId -1, because pending was cleared.
			Sdk.diffState.answered = false;
			Sdk.diffState.answer = null;
			Sdk.diffState.diffTag = null;
			Sdk.diffState.failed = false;

			if (testMode)
			{
				diffString = testModeAnswer;
			}
			else
			{
				if (isSendAllowed() == false)
				{
					diffString = "ref";
				}

				// In ref pop mode no answer report is sent at all.
				if (!Prefs.getPopMode(testMode).equals("ref"))
				{
					if (diffString != null)
						reportDiffAnswer(diffString, stageTag, wasPending, answerString);
					else
						if (isSendAllowed())
						{
							diffString = "default";
							reportDiffAnswer(diffString, stageTag, wasPending, answerString);
						}
						else
						{
							reportDiffAnswer("ref", stageTag, wasPending, answerString);
						}
				}
			}

			if (Sdk.diffState.payload != null)
			{
				Sdk.diffState.payload.clear();
				Sdk.diffState.payload = null;
			}
			if (diffString != null)
			{
				if (diffString.equals("easier"))
				{
					Prefs.saveDiff(askbluai_Diff.EASIER);
					return askbluai_Diff.EASIER;
				}
				if (diffString.equals("harder"))
				{
					Prefs.saveDiff(askbluai_Diff.HARDER);
					return askbluai_Diff.HARDER;
				}
				if (diffString.equals("default"))
				{
					Prefs.saveDiff(askbluai_Diff.DEFAULT);
					return askbluai_Diff.DEFAULT;
				}
			}

			Prefs.saveDiff(askbluai_Diff.REF);
			return askbluai_Diff.REF;
		}

		/**
		 * Clamps handicap to [0,1], so 1.5 is sent as 1 and -0.3 as 0.
		 */
		private static void reportStageStarted( String stageTag, float handicap )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("stageTag", stageTag);
			if (handicap < 0)
				handicap = 0;
			else
				if (handicap > 1)
					handicap = 1;
			arguments.put("handicap", handicap);

			sendEvent("stageStarted", arguments);
		}

		/**
		 * Handles every event response, but applies init settings only while initPending. A
		 * testModeAnswer of default, easier or harder turns test mode on, and any other value
		 * turns it off. Any lock other than ban, even hard, sets ready; a missing lock stores
		 * init_error. pop overrides the pop mode, and a response without sameSession commits the
		 * start stamp.
		 */
		private static void handleInitResponse( JSONObject json )
		{
			try
			{
				if (initPending)
				{
					if (json.has("testModeAnswer"))
					{
						String test = json.getString("testModeAnswer");

						if (test.equals("default") || test.equals("easier")
								|| test.equals("harder"))
						{
							testMode = true;
							testModeAnswer = test;
						}
						else
							testMode = false;
					}

					String lockMode = "init_error";
					if (json.has("lock"))
					{
						lockMode = json.getString("lock");
						if (lockMode.equals("ban"))
						{
							Prefs.saveBanApp(appKey);
							ready = false;
							Log.d("GAMETUNER_ANDROID_SDK", "gametuner initialization failed, please, check your API key.");
						}
						else
						{
							if (json.has("sameSession") == false)
								Log.d("GAMETUNER_ANDROID_SDK", mode == askbluai_Mode.DEBUG ? "gametuner initialization succeeded with key " + appKey
										+ ", sdk version 1.5.6, app version " + Prefs.getAppVersionName() : "gametuner initialization succeeded.");

							ready = true;
						}
					}
					else
					{
						ready = false;
						Log.d("GAMETUNER_ANDROID_SDK", "gametuner initialization failed, please, check your API key.");
					}
					Prefs.setLockMode(lockMode);

					if (json.has("pop"))
					{
						Prefs.setPopMode(json.getString("pop"));
					}

					if (json.has("sameSession") == false)
					{
						Prefs.commitStartStamp();
					}

					initPending = false;
				}
				// The echoed eventId becomes the threshold that flushOfflineEvents uses to drop
				// stored events.
				if (json.has("eventId"))
				{
					Prefs.setMaxEventId(json.getInt("eventId"));
				}
				// Any response ends a pending pop: the flag is cleared before popUsed is reported,
				// so the nested event does not repeat it.
				if (popUsed)
				{
					popUsed = false;
					reportPopUsed();
				}
			}
			catch (JSONException e)
			{
			}
		}

		/**
		 * init is true for the startup call from initialize and false for resumes; newUser is sent
		 * only in debug.
		 */
		private static void reportStart( boolean startup )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			String initValue;

			if (startup == true)
			{
				initValue = "true";
			}
			else
			{
				initValue = "false";
			}
			arguments.put("init", initValue);

			if (instance.mode == askbluai_Mode.DEBUG)
			{
				String newUserString = "N";
				if (newUser == true)
					newUserString = "Y";
				arguments.put("newUser", newUserString);
			}

			sendEvent("start", arguments);
		}

		private static void reportPurchaseConfirmed( int why, float coef )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("why", why);
			arguments.put("coef", coef);

			sendEvent("purchaseConfirmed", arguments);
		}

		private static void reportStageResumed( String stageTag, float stageProgress )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("stageTag", stageTag);
			arguments.put("stageProgress", stageProgress);

			sendEvent("stageResumed", arguments);
		}

		/**
		 * Routes a request reply by its name to the matching state. A reqId equal to the last sent
		 * id triggers the answerGot report. One equal to pendingReqId while still pending marks
		 * the state answered and stores the answer and its arrival time. A reply for a replaced
		 * request carries an older reqId and matches neither.
		 */
		private static void handleRequestResponse( JSONObject json )
		{
			try
			{
				RequestState state = null;
				if (json.has("name") && json.getString("name").equals("askBLU_diff_request"))
				{
					state = Sdk.diffState;
				}
				else if (json.has("name") && json.getString("name").equals("askBLU_ad_request"))
				{
					state = Sdk.adState;
				}

				if (state == null)
					return;

				if (state.reqId != -1 && json.has("reqId") && json.getInt("reqId") == state.reqId)
				{
					Sdk.onRequestAnswered(state, Prefs.nowMillis());
				}
				if (state.pending && state.pendingReqId != -1 && json.has("reqId") && json.getInt("reqId") == state.pendingReqId)
				{

					state.answered = true;
					if (json.has("answer"))
					{
						state.answer = json.getString("answer");
					}
					Prefs.saveResponseTimestamp(Prefs.nowMillis(), state.payload.name);
				}
			}
			catch (JSONException e)
			{
			}
		}

		public static boolean isAdReady()
		{
			if (instance == null)
				return false;
			if (Sdk.adState == null)
				return false;
			return Sdk.adState.answered || Sdk.adState.failed;
		}

		private static void reportRewardVideoWatched( int why, float coef )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("why", why);
			arguments.put("coef", coef);

			sendEvent("rewardVideoWatched", arguments);
		}

		/**
		 * Start events bypass the service lock in sendEvent and set initPending when posted.
		 */
		private static boolean isStartEvent( String eventName )
		{
			return eventName.equals("start") || eventName.equals("install") || eventName.equals("reinstall");
		}

		private static void reportInterstitialDisplayed( int placementValue, float coef )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("place", placementValue);
			arguments.put("coef", coef);

			sendEvent("interstitialAdDisplayed", arguments);
		}

		/**
		 * Install events set popUsed when posted, and do not clear a pending pop when sent.
		 */
		private static boolean isInstallEvent( String eventName )
		{
			return eventName.equals("install") || eventName.equals("reinstall");
		}

		private static void reportStageRespawned( String stageTag )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("stageTag", stageTag);

			sendEvent("stageRespawned", arguments);
		}

		private static void reportStageSuspended( String stageTag )
		{
			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("stageTag", stageTag);

			sendEvent("stageSuspended", arguments);
		}

		/**
		 * True once initialize has stored a device id; events and requests are dropped before
		 * that.
		 */
		private static boolean hasDeviceId()
		{
			if (instance.deviceId == null)
				return false;
			else
				return true;
		}

		/**
		 * Events other than start events need a lock mode outside hard, ban and init_error, so
		 * soft still allows events.
		 */
		private static boolean isServiceUsable()
		{
			String lockMode = Prefs.getLockMode(testMode);
			if (lockMode.equals("hard") || lockMode.equals("ban") || lockMode.equals("init_error"))
				return false;
			else
				return true;
		}

		/**
		 * Requests and server answers need a lock mode outside soft, hard, ban and init_error, so
		 * soft allows events but not requests; test mode allows everything.
		 */
		private static boolean isSendAllowed()
		{
			if (testMode)
				return true;
			boolean result = true;
			String lockMode = Prefs.getLockMode(testMode);
			if (lockMode.equals("soft") || lockMode.equals("hard") || lockMode.equals("ban") || lockMode.equals("init_error"))
				result = false;
			return result;
		}

		/**
		 * Sent with no context, as the last step whenever a pop flag is given up.
		 */
		private static void reportPopUsed()
		{
			sendEvent("popUsed", null);
		}

		/**
		 * Lifecycle of one difficulty or ad request. It is pending from the send until the get
		 * call, and answered or failed once a reply or an error arrives. pendingReqId and reqId
		 * match replies, and bluDelta records the delay from ask to use for the answerGot report.
		 */
		private static class RequestState
		{
			String requestTag;
			String diffTag;
			boolean answered;
			boolean failed;
			String answer;
			Payload payload;
			boolean pending;
			int pendingReqId;
			private int reqId;
			private askbluai_Placement placement;
			private long bluDelta;

			private RequestState()
			{
				requestTag = null;
				diffTag = null;
				answered = false;
				failed = false;
				pending = false;
				pendingReqId = -1;
				reqId = -1;
				answer = null;
				payload = null;
				placement = askbluai_Placement.OTHER;
				bluDelta = -1;
			}

			/**
			 * Reinitialises every field and builds a new Payload named after the tag. That name is
			 * sent with the request and echoed back, which lets handleRequestResponse find this
			 * state.
			 */
			public void reset( String requestTag )
			{
				this.requestTag = requestTag;
				this.diffTag = null;
				this.answered = false;
				this.failed = false;
				this.pending = false;
				this.pendingReqId = -1;
				this.reqId = -1;
				this.answer = null;
				this.placement = askbluai_Placement.OTHER;
				this.bluDelta = -1;
				if (this.payload != null)
				{
					this.payload.clear();
					this.payload = null;
				}
				payload = new Payload();
				payload.setName(requestTag);
			}
		}

		/**
		 * Undoes session flags when an event cannot be sent or its reply fails. A pending pop
		 * returns to legacy and is reported, after its flag is cleared so that the nested event
		 * does not loop. A pending init commits the tentative start stamp and clears initPending.
		 */
		private static void rollbackPending()
		{
			if (Sdk.popUsed)
			{
				Prefs.setPopMode("legacy");
				Sdk.popUsed = false;
				reportPopUsed();
			}
			if (Sdk.initPending)
			{
				Prefs.commitStartStamp();
				Sdk.initPending = false;
			}
		}

		/**
		 * Only states still pending are failed, so a request already consumed by its get call is
		 * left unchanged.
		 */
		private static void markRequestsFailed()
		{
			if (Sdk.diffState != null && Sdk.diffState.pending)
				Sdk.diffState.failed = true;
			if (Sdk.adState != null && Sdk.adState.pending)
				Sdk.adState.failed = true;
		}

	}

}
