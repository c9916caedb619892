/*
 * Gives tests one place to act as the Android system for the app's services. A static map keeps
 * one bound instance per service class, which service() fills by binding and then idling the main
 * looper so onServiceConnected can run. runServices() repeatedly takes the next recorded start and
 * hands it to deliver(), which calls onHandleIntent or onStartCommand directly on the test thread.
 * Tests must call reset() before service(), and must clear the started-service queue after
 * binding, so old instances and the binds themselves are not delivered again.
 */
package com.selrelio.jibreen.maha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the part of Android in tests: Robolectric binds the app's services for real
 * (robolectric.bindRealServices) but only records started ones, so this delivers each started
 * intent to its service as the system would: an IntentService runs it on onHandleIntent, a bound
 * service gets onStartCommand on the same instance the screens hold.
 */
final class Host {
	/**
	 * Static, so entries outlive a single test in the same JVM; reset() in each setUp keeps one
	 * test from reusing another's service instances.
	 */
	private static final Map<Class<?>, Service> bound = new HashMap<Class<?>, Service>();

	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs what is queued on the main looper right now, which is where connection callbacks and
	 * broadcast receivers fire.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers every started intent (and the ones they start in turn), then the broadcasts. */
	static void runServices() {
		// Idles first so work posted before this call has queued its service starts.
		idle();
		// Each delivery can queue more starts, which the next pass picks up; after 50 deliveries
		// the test fails instead of looping forever.
		for (int i = 0; i < 50; i++) {
			Intent intent = shadowOf(app()).getNextStartedService();
			if (intent == null) {
				return;
			}
			deliver(intent);
			idle();
		}
		throw new AssertionError("services keep starting each other");
	}

	static void deliver(Intent intent) {
		try {
			// Only explicit intents work here, because getComponent() must be non-null.
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				// Builds a fresh IntentService for each intent and runs its onCreate but not its
				// start, so the work runs synchronously and is done when deliver returns.
				Service service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().get();
				// onHandleIntent is protected, so it is looked up as declared on cls itself and
				// then made accessible.
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else if (intent.getAction() != null) {
				// Robolectric records Host's own binds (no action) as started too: those aren't delivered.
				service(cls).onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures fail the test at this call, including an exception thrown inside
			// onHandleIntent, which arrives wrapped.
			throw new AssertionError(e);
		}
	}

	/** The running instance of a bound service, bound here as a client would when it isn't yet. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<?> cls) {
		// Binds again when nothing is cached or when the cached instance's getApplication()
		// returns null.
		if (!bound.containsKey(cls) || bound.get(cls).getApplication() == null) {
			// The one-slot array lets the anonymous connection pass the instance back; it is
			// filled only once idle() runs the callback.
			final Service[] holder = new Service[1];
			app().bindService(new Intent(app(), cls), new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder binder) {
					// Assumes the service's onBind returns a ServiceBinder.
					holder[0] = ((ServiceBinder) binder).getService();
				}

				public void onServiceDisconnected(ComponentName name) {
				}
			}, Context.BIND_AUTO_CREATE);
			// Without this idle, holder[0] would still be null when it is stored.
			idle();
			bound.put(cls, holder[0]);
		}
		return (T) bound.get(cls);
	}

	/**
	 * Clears only the cache; earlier connections are not unbound here.
	 */
	static void reset() {
		bound.clear();
	}
}
