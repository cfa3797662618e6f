package fr.alvivex.askbluaisdk_unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_Diff;
import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_How;
import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_MAWhy;
import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_Mode;
import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_Placement;
import fr.alvivex.askbluaisdk_unity.askbluai_PublicSettings.askbluai_Result;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The rules that the jobs rest on: start-up replies, fallbacks, pop modes, event timing, the
 * offline limit and the decoding of Unity's integers.
 */
public class RulesTest extends ServiceCase
{
	/**
	 * The lock the library stored, such as "open", "ban", "hard" or "init_error"; null when none
	 * was stored.
	 */
	private String storedLock()
	{
		return activity.getPreferences(Context.MODE_PRIVATE).getString("ASKBLU_LOCK_MODE", null);
	}

	/**
	 * The entry points of a library that is not ready keep the game's defaults and send nothing.
	 */
	private void assertNotReady() throws Exception
	{
		// Counts bodies before and after a drain, so not even a late post may follow; getBLUAd
		// must return the given true and getBLUDiff REF.
		int before = service.received().size();
		assertTrue(libaskbluai.getBLUAd(activity, true, 1f));
		libaskbluai.askBLUDiff(activity, "s");
		assertFalse(libaskbluai.hasDiffAnswer(activity));
		assertEquals(askbluai_Diff.REF, libaskbluai.getBLUDiff(activity));
		libaskbluai.stageStarted(activity, "s", 0.5f);
		drain();
		assertEquals(before, service.received().size());
	}

	@Test
	public void bannedKeySendsNothingUntilAnotherKey() throws Exception
	{
		service.lock = "ban";
		init("key-ban", true, DEBUG);
		assertNotReady();

		// After a restart with the same key, the stored ban stops even the start-up post.
		service.reset();
		newProcess();
		init("key-ban", true, DEBUG);
		assertTrue(service.received().isEmpty());
		assertEquals("ban", storedLock());

		newProcess();
		// A different key posts its start and then its events again.
		init("key-other", true, DEBUG);
		assertEquals(1, sent("start").size());
		libaskbluai.stageStarted(activity, "s", 0.5f);
		assertEquals(1, sent("stageStarted").size());
	}

	@Test
	public void replyWithoutLockLeavesTheLibraryNotReady() throws Exception
	{
		service.lock = null;
		init("key-nolock", true, DEBUG);
		// A reply without lock is stored as "init_error", which leaves the library not ready.
		assertEquals("init_error", storedLock());
		assertNotReady();
	}

	@Test
	public void softLockLetsEventsGoButNotRequests() throws Exception
	{
		service.lock = "soft";
		init("key-soft", true, DEBUG);
		libaskbluai.stageStarted(activity, "s", 0.5f);
		assertEquals(1, sent("stageStarted").size());

		// Under "soft" no request is posted, yet an answer is at hand at once: REF, reported as
		// "ref" in answerUsed.
		libaskbluai.askBLUDiff(activity, "s");
		assertTrue(libaskbluai.hasDiffAnswer(activity));
		assertEquals(askbluai_Diff.REF, libaskbluai.getBLUDiff(activity));
		assertTrue(sent("askBLU_diff_request").isEmpty());
		assertEquals("ref", context("answerUsed").getString("answer"));
	}

	@Test
	public void newKeyResetsTheLockToHardUntilItsOwnReply() throws Exception
	{
		init("key-a", true, DEBUG);
		assertEquals("open", storedLock());

		// A 500 reply has an empty body, so the same key keeps its stored "open"; the new key's
		// start also gets 500 and its lock stays "hard" until a reply for it arrives.
		service.status = 500;
		newProcess();
		init("key-a", true, DEBUG);
		assertEquals("open", storedLock());

		newProcess();
		init("key-b", true, DEBUG);
		assertEquals(2, sent("start").size());
		assertEquals("hard", storedLock());
	}

	@Test
	public void testModeAnswerReplacesRequests() throws Exception
	{
		// A test-mode answer is returned as is, with neither a request nor an answerUsed posted.
		service.testModeAnswer = "harder";
		init("key-test", true, DEBUG);
		libaskbluai.askBLUDiff(activity, "s");
		assertTrue(libaskbluai.hasDiffAnswer(activity));
		assertEquals(askbluai_Diff.HARDER, libaskbluai.getBLUDiff(activity));
		assertTrue(sent("askBLU_diff_request").isEmpty());
		assertTrue(sent("answerUsed").isEmpty());
	}

	@Test
	public void popRefReportsADisplayedInterstitialInsteadOfAnswers() throws Exception
	{
		// With pop "ref" the ad answer is true despite the default false, an
		// interstitialAdDisplayed for place 6 is posted with pop "ref" in place of answerUsedAd,
		// and the difficulty is DEFAULT with no answerUsed.
		service.pop = "ref";
		init("key-pop", true, DEBUG);
		libaskbluai.askBLUAd(activity, 6);
		drain();
		assertTrue(libaskbluai.hasAdAnswer(activity));
		assertTrue(libaskbluai.getBLUAd(activity, false, 2f));
		JSONObject displayed = last("interstitialAdDisplayed");
		assertEquals("ref", displayed.getString("pop"));
		assertEquals(6, displayed.getJSONObject("context").getInt("place"));
		assertTrue(sent("answerUsedAd").isEmpty());

		libaskbluai.askBLUDiff(activity, "s");
		drain();
		assertTrue(libaskbluai.hasDiffAnswer(activity));
		assertEquals(askbluai_Diff.DEFAULT, libaskbluai.getBLUDiff(activity));
		assertTrue(sent("answerUsed").isEmpty());
	}

	@Test
	public void sameSessionKeepsTheLastStartStamp() throws Exception
	{
		// sameSession true makes later events send 0 as lastStartStamp.
		service.sameSession = true;
		init("key-same", true, DEBUG);
		libaskbluai.stageStarted(activity, "s", 0.5f);
		assertEquals(0, last("stageStarted").getLong("lastStartStamp"));
	}

	@Test
	public void difficultyFallsBackToDefaultWithoutAUsableAnswer() throws Exception
	{
		init("key-fallback", true, DEBUG);
		// Five ways to lose the answer: one not among the alternatives, status 503, a body that is
		// not JSON, a proxy that refuses, no active network; each gives DEFAULT with AIAnswer
		// "false", and the stage tag names the case so answerUsed is matched to it.
		String[] cases = { "answer", "status", "json", "unreachable", "offline" };
		String port = System.getProperty("https.proxyPort");
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = manager.getActiveNetworkInfo();
		ShadowConnectivityManager network = Shadows.shadowOf(manager);
		for (String fault : cases)
		{
			service.answer = fault.equals("answer") ? "extreme" : null;
			service.status = fault.equals("status") ? 503 : 200;
			service.notJson = fault.equals("json");
			// Nothing listens on port 1, so the post fails to connect.
			System.setProperty("https.proxyPort", fault.equals("unreachable") ? "1" : port);
			network.setActiveNetworkInfo(fault.equals("offline") ? null : connected);
			libaskbluai.askBLUDiff(activity, fault);
			drain();
			System.setProperty("https.proxyPort", port);
			network.setActiveNetworkInfo(connected);
			assertTrue(fault, libaskbluai.hasDiffAnswer(activity));
			assertEquals(fault, askbluai_Diff.DEFAULT, libaskbluai.getBLUDiff(activity));
			JSONObject used = context("answerUsed");
			assertEquals(fault, used.getString("stageTag"));
			assertEquals("default", used.getString("answer"));
			assertEquals("false", used.getString("AIAnswer"));
		}
	}

	@Test
	public void diffChangeComparesWithTheLastDifficulty() throws Exception
	{
		init("key-change", true, DEBUG);
		// diffChange compares each answer with the one before: easier first is diffDown, then
		// harder diffUp, harder again diffStay, default after harder diffDown.
		String[][] steps = { { "easier", "diffDown" }, { "harder", "diffUp" }, { "harder", "diffStay" }, { "default", "diffDown" } };
		for (String[] step : steps)
		{
			service.answer = step[0];
			libaskbluai.askBLUDiff(activity, "s");
			drain();
			libaskbluai.getBLUDiff(activity);
			assertEquals(step[0], step[1], context("answerUsed").getString("diffChange"));
		}
	}

	@Test
	public void localAdAnswerKeepsTheGameDefault() throws Exception
	{
		// The answer "local" leaves the choice to the game: getBLUAd returns the default it was
		// given, and answerUsedAd still reports AIAnswer "true".
		service.answer = "local";
		init("key-local", true, DEBUG);
		for (boolean gameDefault : new boolean[] { true, false })
		{
			libaskbluai.askBLUAd(activity, 2);
			drain();
			assertEquals(gameDefault, libaskbluai.getBLUAd(activity, gameDefault, 1f));
			JSONObject used = context("answerUsedAd");
			assertEquals(String.valueOf(gameDefault), used.getString("answer"));
			assertEquals("true", used.getString("AIAnswer"));
		}
	}

	@Test
	public void releaseHoldsBackAnEventWithin250MsAndSendsItLater() throws Exception
	{
		// In release mode stageSuspended comes within 250 ms of stageStarted and is held back; its
		// eventId is one more, so a start with eventId 12 gives the held key "000000013".
		init("key-250", true, RELEASE);
		waitMillis(250);
		libaskbluai.stageStarted(activity, "s", 0.5f);
		libaskbluai.stageSuspended(activity);
		String heldKey = String.format("%09d", last("stageStarted").getInt("eventId") + 1);
		assertTrue(sent("stageSuspended").isEmpty());

		// After 250 ms the next event, stageRespawned from saveMeUsed, carries the held event
		// under that key in offline.
		waitMillis(250);
		libaskbluai.saveMeUsed(activity);
		JSONObject held = context("stageRespawned").getJSONObject("offline").getJSONObject(heldKey);
		assertEquals("stageSuspended", held.getString("name"));
	}

	@Test
	public void fourHundredStoredEventsBanTheKey() throws Exception
	{
		init("key-full", true, RELEASE);
		// Status 500 leaves every event unacknowledged, so the offline file grows; the loop stops
		// once the file is gone, bounded at 500 calls, and the lock is then "ban".
		service.status = 500;
		File stored = new File(activity.getFilesDir(), "BLU_offline_datas.txt");
		for (int i = 0; i < 500 && stored.exists(); i++)
			libaskbluai.interstitialAdTouched(activity, 1);
		assertFalse(stored.exists());
		assertEquals("ban", storedLock());

		// Even after a reset and a restart with the same key, the ban posts nothing.
		service.reset();
		waitMillis(250);
		libaskbluai.interstitialAdTouched(activity, 1);
		newProcess();
		init("key-full", true, RELEASE);
		assertTrue(service.received().isEmpty());
	}

	@Test
	public void unknownIntegersFromUnityDecodeToTheirFallbacks()
	{
		// Out-of-range integers fall back to OTHER for places and reasons, RELEASE, NORMAL,
		// DEFAULT and FAIL; 14 is still a valid place, PAUSE.
		assertEquals(askbluai_Placement.OTHER, askbluai_Placement.fromInteger(99));
		assertEquals(askbluai_Placement.OTHER, askbluai_Placement.fromInteger(-1));
		assertEquals(askbluai_Placement.PAUSE, askbluai_Placement.fromInteger(14));
		assertEquals(askbluai_MAWhy.OTHER, askbluai_MAWhy.fromInteger(9));
		assertEquals(askbluai_Mode.RELEASE, askbluai_Mode.fromInteger(5));
		assertEquals(askbluai_How.NORMAL, askbluai_How.fromInteger(3));
		assertEquals(askbluai_Diff.DEFAULT, askbluai_Diff.fromInteger(9));
		assertEquals(askbluai_Result.FAIL, askbluai_Result.fromInteger(7));
	}
}
