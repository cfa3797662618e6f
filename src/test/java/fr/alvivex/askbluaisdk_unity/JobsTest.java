package fr.alvivex.askbluaisdk_unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_Diff;

import gametuner.StandInService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * One test for each job, through libaskbluai as the game calls it.
 */
public class JobsTest extends ServiceCase
{
	@Test
	public void startUpSendsInstallThenStartOnLaterRuns() throws Exception
	{
		// A new user sends install; its reply makes the library ready, which the ad request below
		// shows by actually being posted.
		init("key-1", true, RELEASE);
		StandInService.Received install = sent("install").get(0);
		assertEquals("event.gametuner.example", install.host);
		assertEquals("0.8.166", install.body.getString("appVersion"));
		assertEquals(2966, install.body.getInt("androidVersionCode"));
		assertEquals(1, install.body.getInt("apiVersion"));
		assertEquals("passive", install.body.getString("pop"));
		assertEquals("Y", install.body.getJSONObject("context").getString("newUser"));
		assertTrue(install.body.getJSONObject("context").has("country"));

		// The reply made the library ready: a request now goes out.
		libaskbluai.askBLUAd(activity, 0);
		assertEquals("req-ad.gametuner.example", sent("askBLU_ad_request").get(0).host);

		// newProcess keeps preferences and the stored file, so the next init is a later run; the
		// 250 ms wait passes the window in which release mode holds back an event.
		newProcess();
		waitMillis(250);
		init("key-1", false, RELEASE);
		// A later run's start reuses the install's deviceId and reports the install's currentStamp
		// as lastStartStamp.
		JSONObject start = last("start");
		assertEquals("true", start.getJSONObject("context").getString("init"));
		assertEquals(install.body.getString("deviceId"), start.getString("deviceId"));
		assertEquals(install.body.getLong("currentStamp"), start.getLong("lastStartStamp"));
	}

	@Test
	public void difficultyAnswerComesBackAsTheEnum() throws Exception
	{
		init("key-2", true, DEBUG);
		askbluai_Diff[] expected = { askbluai_Diff.DEFAULT, askbluai_Diff.EASIER };
		for (int i = 0; i < expected.length; i++)
		{
			libaskbluai.askBLUDiff(activity, "stage-" + i);
			JSONObject request = last("askBLU_diff_request");
			assertEquals(i, request.getInt("reqId"));
			assertEquals("[\"default\",\"easier\",\"harder\"]", request.getJSONArray("alternatives").toString());
			assertEquals("stage-" + i, request.getJSONObject("context").getString("stageTag"));
			// last already drained the request and its reply, so the answer is there when
			// hasDiffAnswer is asked.
			assertTrue(libaskbluai.hasDiffAnswer(activity));
			assertEquals(expected[i], libaskbluai.getBLUDiff(activity));

			// getBLUDiff posts answerUsed with the same reqId and the alternative it returned.
			JSONObject used = context("answerUsed");
			assertEquals(i, used.getInt("reqId"));
			assertEquals("true", used.getString("AIAnswer"));
			assertEquals(request.getJSONArray("alternatives").getString(i), used.getString("answer"));
			assertTrue(used.getLong("responseTime") >= 0);
			assertTrue(used.has("bluDelta") && used.has("diffChange"));
		}
		assertEquals(2, sent("answerGot").size());
		assertEquals("askBLU_diff_request", context("answerGot").getString("requestTag"));
	}

	@Test
	public void adAnswerReplacesTheGameDefault() throws Exception
	{
		init("key-3", true, DEBUG);
		libaskbluai.askBLUAd(activity, 3);
		JSONObject request = last("askBLU_ad_request");
		assertEquals("[\"true\",\"false\"]", request.getJSONArray("alternatives").toString());
		// The place is a string in the request context but an integer in answerUsedAd.
		assertEquals("3", request.getJSONObject("context").getString("place"));
		assertTrue(libaskbluai.hasAdAnswer(activity));
		assertTrue(libaskbluai.getBLUAd(activity, false, 2.5f));

		JSONObject used = context("answerUsedAd");
		assertEquals("true", used.getString("answer"));
		assertEquals("true", used.getString("AIAnswer"));
		assertEquals(0, used.getInt("reqId"));
		assertEquals(3, used.getInt("place"));
		assertEquals(2.5, used.getDouble("coef"), 1e-6);
		assertEquals("askBLU_ad_request", context("answerGotAd").getString("requestTag"));
	}

	@Test
	public void resumeSendsStartAfterTheLimitAndSuspendStampsActivity() throws Exception
	{
		init("key-4", true, DEBUG);
		long installed = last("install").getLong("currentStamp");
		// currentStamp is in milliseconds; waiting until 2001 ms after it puts the first resume
		// past the point where resume posts a start.
		waitMillis(installed + 2001 - System.currentTimeMillis());
		libaskbluai.resume(activity);
		libaskbluai.resume(activity);
		// Only one of two back-to-back resumes posts a start, and its init is "false", unlike a
		// start sent by init.
		assertEquals(1, sent("start").size());
		assertEquals("false", context("start").getString("init"));

		// lastActivityStamp is in seconds, so the bounds around suspend are taken in seconds and
		// read back from a later event.
		long before = System.currentTimeMillis() / 1000;
		libaskbluai.suspend(activity);
		long after = System.currentTimeMillis() / 1000;
		libaskbluai.interstitialAdTouched(activity, 1);
		long stamp = last("interstitialAdTouched").getLong("lastActivityStamp");
		assertTrue(stamp >= before && stamp <= after);
	}

	@Test
	public void adAndPurchaseReportsCarryTheirValues() throws Exception
	{
		init("key-5", true, DEBUG);
		libaskbluai.interstitialAdDisplayed(activity, 4, 3.5f);
		libaskbluai.interstitialAdTouched(activity, 5);
		libaskbluai.rewardVideoWatched(activity, 1, 10f);
		libaskbluai.purchaseConfirmed(activity, 2, 4.99f);

		assertEquals(4, context("interstitialAdDisplayed").getInt("place"));
		assertEquals(3.5, context("interstitialAdDisplayed").getDouble("coef"), 1e-6);
		assertEquals(5, context("interstitialAdTouched").getInt("place"));
		assertEquals(1, context("rewardVideoWatched").getInt("why"));
		assertEquals(10, context("rewardVideoWatched").getDouble("coef"), 1e-6);
		assertEquals(2, context("purchaseConfirmed").getInt("why"));
		assertEquals(4.99, context("purchaseConfirmed").getDouble("coef"), 1e-6);
	}

	@Test
	public void stageReportsCarryTheStoredTagAndClampedValues() throws Exception
	{
		init("key-6", true, DEBUG);
		libaskbluai.stageStarted(activity, "s1", 1.7f);
		libaskbluai.stageResumed(activity, "s2", 0.4f);
		libaskbluai.stageSuspended(activity);
		libaskbluai.saveMeUsed(activity);
		libaskbluai.stageEnded(activity, 1, 2, -0.5f);

		// handicap 1.7 comes back as 1.0 and helped -0.5 as 0.0; stageResumed replaces the stored
		// tag with s2, which stageSuspended, stageRespawned (from saveMeUsed) and stageEnded then
		// carry.
		assertEquals("s1", context("stageStarted").getString("stageTag"));
		assertEquals(1.0, context("stageStarted").getDouble("handicap"), 0);
		assertEquals(0.4, context("stageResumed").getDouble("stageProgress"), 1e-6);
		assertEquals("s2", context("stageSuspended").getString("stageTag"));
		assertEquals("s2", context("stageRespawned").getString("stageTag"));
		JSONObject ended = context("stageEnded");
		assertEquals("s2", ended.getString("stageTag"));
		assertEquals(1, ended.getInt("result"));
		assertEquals(2, ended.getInt("how"));
		assertEquals(0.0, ended.getDouble("helped"), 0);
	}

	@Test
	public void storedEventsTravelUntilAcknowledged() throws Exception
	{
		// For an existing user the first report already lists stored keys in keyList, but not its
		// own key, which is its eventId padded to nine digits: eventId 7 gives "000000007".
		init("key-7", false, DEBUG);
		libaskbluai.interstitialAdTouched(activity, 1);
		JSONObject first = last("interstitialAdTouched");
		String firstKey = String.format("%09d", first.getInt("eventId"));
		assertFalse(first.getJSONObject("context").getString("keyList").isEmpty());
		assertFalse(first.getJSONObject("context").getString("keyList").contains(firstKey));

		// The next report lists just the first event's key and carries that event's stored body
		// under offline, without appKey.
		libaskbluai.interstitialAdTouched(activity, 2);
		JSONObject second = context("interstitialAdTouched");
		assertEquals(firstKey, second.getString("keyList"));
		JSONObject stored = second.getJSONObject("offline").getJSONObject(firstKey);
		assertEquals(1, stored.getJSONObject("context").getInt("place"));
		assertFalse(stored.has("appKey"));
	}

	@Test
	public void offSwitchMakesEveryEntryPointReturnAtOnce() throws Exception
	{
		init("key-8", true, DEBUG);
		// Writing ASKBLU_OFF_MODE after init is enough: every following call keeps the game's
		// default (REF, or the true it was given) and posts nothing.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("ASKBLU_OFF_MODE", "true").commit();
		int before = service.received().size();

		libaskbluai.askBLUDiff(activity, "s");
		assertFalse(libaskbluai.hasDiffAnswer(activity));
		assertEquals(askbluai_Diff.REF, libaskbluai.getBLUDiff(activity));
		libaskbluai.askBLUAd(activity, 1);
		assertFalse(libaskbluai.hasAdAnswer(activity));
		assertTrue(libaskbluai.getBLUAd(activity, true, 1f));
		libaskbluai.stageStarted(activity, "s", 0.5f);
		libaskbluai.purchaseConfirmed(activity, 1, 1f);
		libaskbluai.resume(activity);
		drain();
		assertEquals(before, service.received().size());
	}
}
