package fr.alvivex.askbluaisdk_unity;

import android.app.Activity;

import fr.alvivex.askbluaisdk_unity.bridge.BluFacade;

/**
 * Externally callable library
 */
public final class libaskbluai {

    private static final String TAG = "ASKBLUAI_JAVA INTERFACE";

    // ======================================
    //      Static methods called from C#
    // ======================================

    /// <summary>
    /// Initializes the library.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    /// <param name="key">
    /// Used key.
    /// </param>
    /// <param name="_rndUser">
    /// Random user flag.
    /// </param>
    /// <param name="_mode">
    /// Mode value, converted to askbluai_Mode.
    /// </param>
    public static void initWithKey(Activity activity, String key, boolean _rndUser, int _mode)
    {
        // These static signatures are looked up by name from C#. Renaming a method or changing a
        // parameter type breaks the call at run time, not at build time. The mode integer is
        // decoded here, and anything but 1 becomes RELEASE.
        BluFacade.init(activity, key, _rndUser, askbluai_PublicSettings.askbluai_Mode.fromInteger(_mode));
    }

    // ======================================
    //             Ask a task
    // ======================================

    /// <summary>
    /// Request an advertisement.
    /// </summary>
    /// <param name="Activity">
    /// Unity Activity.
    /// </param>
    /// <param name="_place">
    /// Placement.
    /// </param>
    public static void askBLUAd(Activity activity, int _place)
    {
        // The placement integer is decoded here. Anything outside 0..14 reaches the facade as
        // OTHER.
        BluFacade.askAd(activity, askbluai_PublicSettings.askbluai_Placement.fromInteger(_place));
    }

    /// <summary>
    /// Tells whether an ad answer is available.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    public static boolean hasAdAnswer(Activity activity)
    {
        // This is a pass-through. Readiness is decided entirely by BluFacade.
        return BluFacade.isAdReady(activity);
    }

    /// <summary>
    /// Get an ad request answer.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    public static boolean getBLUAd(Activity activity, boolean _buffer, float _delay)
    {
        // _buffer and _delay are forwarded without conversion or range checks.
        return BluFacade.getAd(activity, _buffer, _delay);
    }


    /// <summary>
    /// Request a difficulty evaluation.
    /// </summary>
    /// <param name="Activity">
    /// Unity Activity.
    /// </param>
    /// <param name="_stgName">
    /// Stage name.
    /// </param>
    public static void askBLUDiff( Activity activity, String _stgName)
    {
        BluFacade.askDiff(activity, _stgName);
    }

    /// <summary>
    /// Tells whether a difficulty answer is available.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    public static boolean hasDiffAnswer(Activity activity)
    {
        return BluFacade.isDiffReady(activity);
    }

    /// <summary>
    /// Get a difficulty request answer.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    /// <returns>
    /// The difficulty answer.
    /// </returns>
    public static askbluai_PublicSettings.askbluai_Diff getBLUDiff(Activity activity)
    {
        // Unlike the other methods, this returns the enum object itself rather than an int.
        // getValue gives the number used on the Unity side.
        return BluFacade.getDiff(activity);
    }


    // ======================================
    //           Give information
    // ======================================

    /// <summary>
    /// Call this when the game is resumed.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    public static void resume(Activity activity)
    {
        BluFacade.onResume(activity);
    }

    /// <summary>
    /// Call this when an interstitial is being displayed.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    /// <param name="_place">
    /// Current placement.
    /// </param>
    /// <param name="_time">
    /// Time the ad is displayed.
    /// </param>
    public static void interstitialAdDisplayed(Activity activity, int _place, float _time)
    {
        // Only the placement is converted. _time is passed on as given.
        BluFacade.onInterstitialDisplayed(activity, askbluai_PublicSettings.askbluai_Placement.fromInteger(_place), _time);
    }

    /// <summary>
    /// Call this when an interstitial has been touched.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    /// <param name="_place">
    /// Current placement.
    /// </param>
    public static void interstitialAdTouched(Activity activity, int _place)
    {
        BluFacade.onInterstitialTouched(activity, askbluai_PublicSettings.askbluai_Placement.fromInteger(_place));
    }

    /// <summary>
    /// Call this when a video has been watched.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    /// <param name="_why">
    /// Reason of transaction.
    /// </param>
    /// <param name="_value">
    /// Gain value.
    /// </param>
    public static void rewardVideoWatched(Activity activity, int _why, float _value)
    {
        // A reason outside 0..3 arrives as OTHER. _value is not checked, so zero or negative gains
        // pass through unchanged.
        BluFacade.onRewardVideoWatched(activity, askbluai_PublicSettings.askbluai_MAWhy.fromInteger(_why), _value);
    }

    /// <summary>
    /// Call this when a purchase has been done.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    /// <param name="_why">
    /// Reason of transaction.
    /// </param>
    /// <param name="_value">
    /// Item value.
    /// </param>
    public static void purchaseConfirmed(Activity activity, int _why, float _value)
    {
        // This has the same conversion as rewardVideoWatched: an unknown reason becomes OTHER, and
        // the item value is forwarded unchanged.
        BluFacade.onPurchaseConfirmed(activity, askbluai_PublicSettings.askbluai_MAWhy.fromInteger(_why), _value);
    }


    /// <summary>
    /// Call this when stage have been started.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    /// <param name="_name">
    /// Stage name.
    /// </param>
    /// <param name="_value">
    /// Stage value.
    /// </param>
    public static void stageStarted(Activity activity, String _name, float _value)
    {
        // _name and _value are forwarded as received, with no check for null or empty names.
        BluFacade.onStageStarted(activity, _name, _value);
    }

    /// <summary>
    /// Call this when stage have been resumed.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    /// <param name="_name">
    /// Stage name.
    /// </param>
    /// <param name="_value">
    /// Stage value.
    /// </param>
    public static void stageResumed(Activity activity, String _name, float _value)
    {
        BluFacade.onStageResumed(activity, _name, _value);
    }

    /// <summary>
    /// Call this when stage have been suspended.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    public static void stageSuspended(Activity activity)
    {
        BluFacade.onStageSuspended(activity);
    }


    /// <summary>
    /// Call this when a save me has been used.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    public static void saveMeUsed(Activity activity)
    {
        BluFacade.onSaveMeUsed(activity);
    }



    /// <summary>
    /// Call this when stage have been ended.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    /// <param name="_result">
    /// Result of the stage.
    /// </param>
    /// <param name="_how">
    /// How the player did the stage.
    /// </param>
    /// <param name="_score">
    /// Score of the stage.
    /// </param>
    public static void stageEnded(Activity activity, int _result, int _how, float _score)
    {
        // Result and how are decoded independently. An unknown result code counts as FAIL and an
        // unknown how as NORMAL, so a bad result integer is recorded as a failed stage.
        BluFacade.onStageEnded(
            activity,
            askbluai_PublicSettings.askbluai_Result.fromInteger(_result),
            askbluai_PublicSettings.askbluai_How.fromInteger(_how),
            _score
        );
    }

    /// <summary>
    /// Call this when the game is suspended.
    /// </summary>
    /// <param name="Activity">
    /// Current Unity activity.
    /// </param>
    public static void suspend(Activity activity)
    {
        BluFacade.onSuspend(activity);
    }
}
