package fr.alvivex.askbluaisdk_unity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import fr.alvivex.askbluaisdk_unity.bridge.BluFacade;

import gametuner.StandInService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Shared set-up of the tests: one stand-in service for the sandbox, a new Activity, and the
 * facade's static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceCase
{
	protected static final int RELEASE = 0;
	protected static final int DEBUG = 1;

	protected static StandInService service;
	protected Activity activity;

	@Before
	public void startFresh() throws Exception
	{
		if (service == null)
			service = new StandInService().start();
		drain();
		newProcess();
		service.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Clears the facade's static state, as when the game starts again; the stored preferences and
	 * file stay.
	 */
	protected static void newProcess() throws Exception
	{
		for (String holder : new String[] { "Sdk", "Prefs", "Transport" })
		{
			for (Field field : Class.forName(BluFacade.class.getName() + "$" + holder).getDeclaredFields())
			{
				if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
					continue;
				field.setAccessible(true);
				Class<?> type = field.getType();
				field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(-1)
						: type == List.class ? new ArrayList<Object>() : null);
			}
		}
	}

	/**
	 * Waits, with a bound, until every post in flight and every post that their replies start has
	 * reached the stand-in and been handled.
	 */
	protected static void drain() throws InterruptedException
	{
		int before;
		int after = -1;
		do
		{
			before = after;
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			assertTrue("posts still running", done.await(30, TimeUnit.SECONDS));
			after = service.received().size();
		}
		while (after != before);
		// The tasks' empty onPostExecute calls wait on the main looper.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	protected void init( String key, boolean newUser, int mode ) throws Exception
	{
		libaskbluai.initWithKey(activity, key, newUser, mode);
		drain();
	}

	/**
	 * The received bodies with this name, after what is in flight has arrived.
	 */
	protected static List<StandInService.Received> sent( String name ) throws Exception
	{
		drain();
		List<StandInService.Received> found = new ArrayList<StandInService.Received>();
		for (StandInService.Received received : service.received())
		{
			if (name.equals(received.body.optString("name")))
				found.add(received);
		}
		return found;
	}

	protected static JSONObject last( String name ) throws Exception
	{
		List<StandInService.Received> found = sent(name);
		if (found.isEmpty())
			fail("the stand-in received no " + name);
		return found.get(found.size() - 1).body;
	}

	protected static JSONObject context( String name ) throws Exception
	{
		return last(name).getJSONObject("context");
	}

	/**
	 * Waits until the given real time has passed, polling the clock.
	 */
	protected static void waitMillis( long millis ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() <= end)
			Thread.sleep(10);
	}
}
