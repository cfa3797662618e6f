/*
 * Plays the part of the Unity game, and nothing more: under Robolectric it builds an Activity,
 * starts the stand-in service of stubs/ and calls libaskbluai as a game's C# does, printing each
 * call with what it returned and each body that the stand-in received with its host. Run it with
 * the README's command; -Dexample.key, -Dexample.mode (0 release, 1 debug) and -Dexample.stages
 * (comma-separated stage names) change its input.
 */
import android.app.Activity;
import android.os.AsyncTask;

import fr.alvivex.askbluaisdk_unity.libaskbluai;

import gametuner.StandInService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	private StandInService service;
	private int printed = 0;

	@Test
	public void play() throws Exception
	{
		String key = System.getProperty("example.key", "example-key");
		int mode = Integer.parseInt(System.getProperty("example.mode", "1"));
		String[] stages = System.getProperty("example.stages", "forest,cave,castle").split(",");

		service = new StandInService().start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		libaskbluai.initWithKey(activity, key, true, mode);
		call("initWithKey(" + key + ", newUser=true, mode=" + mode + ")", null);
		for (String stage : stages)
		{
			// The game asks again while the library is not ready yet: an ask before the start-up
			// reply is dropped.
			boolean answered = false;
			for (int tries = 0; tries < 20 && !answered; tries++)
			{
				libaskbluai.askBLUDiff(activity, stage);
				answered = poll(() -> libaskbluai.hasDiffAnswer(activity));
			}
			call("askBLUDiff(" + stage + ") then hasDiffAnswer", answered);
			call("getBLUDiff", libaskbluai.getBLUDiff(activity));
			libaskbluai.stageStarted(activity, stage, 0.5f);
			call("stageStarted(" + stage + ", 0.5)", null);
			libaskbluai.saveMeUsed(activity);
			call("saveMeUsed", null);
			libaskbluai.stageEnded(activity, 1, 0, 0.25f);
			call("stageEnded(SUCCEED, NORMAL, 0.25)", null);
		}
		libaskbluai.askBLUAd(activity, 4);
		call("askBLUAd(STAGE_OUT) then hasAdAnswer", poll(() -> libaskbluai.hasAdAnswer(activity)));
		call("getBLUAd(false, 1.0)", libaskbluai.getBLUAd(activity, false, 1f));
		libaskbluai.interstitialAdDisplayed(activity, 4, 1f);
		call("interstitialAdDisplayed(STAGE_OUT, 1.0)", null);
		libaskbluai.interstitialAdTouched(activity, 4);
		call("interstitialAdTouched(STAGE_OUT)", null);
		libaskbluai.rewardVideoWatched(activity, 1, 50f);
		call("rewardVideoWatched(VIRTUAL_CURRENCY, 50)", null);
		libaskbluai.purchaseConfirmed(activity, 2, 2.99f);
		call("purchaseConfirmed(NO_ADS, 2.99)", null);
		libaskbluai.suspend(activity);
		call("suspend", null);
		libaskbluai.resume(activity);
		call("resume", null);
	}

	private interface Check
	{
		boolean holds();
	}

	/**
	 * Polls for up to one second, as a game's frames would.
	 */
	private static boolean poll( Check check ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 1000;
		while (!check.holds() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return check.holds();
	}

	/**
	 * Prints the call, then what the stand-in received once the posts started so far are over;
	 * a post that their replies start is printed with the next call.
	 */
	private void call( String what, Object returned ) throws InterruptedException
	{
		System.out.println("> " + what + (returned == null ? "" : " -> " + returned));
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
		List<StandInService.Received> received = service.received();
		for (; printed < received.size(); printed++)
			System.out.println("    " + received.get(printed).host + " " + received.get(printed).body);
	}
}
