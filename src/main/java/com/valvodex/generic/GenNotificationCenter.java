/*
 * Name-based publish/subscribe. Observers register for a name and, optionally, a sender, and
 * postNotification calls the matching ones. Posts from any thread are re-posted to the main
 * looper, so every observer runs on the main thread. The registration list is guarded by the
 * center's lock, but observers are called outside that lock, so an observer may add or remove
 * registrations while it is being notified.
 */
package com.valvodex.generic;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Map;

/**
 * Named notifications between the app's parts. Observers are called on the main thread: a
 * notification posted from another thread is handed to it.
 */
public class GenNotificationCenter {

	public interface Observer {
		void onNotification(Notification notification);
	}

	public static class Notification {
		private final String name;
		private final Map<String, Object> userInfo;

		public Notification(String name, Map<String, Object> userInfo) {
			this.name = name;
			this.userInfo = userInfo;
		}

		public String getName() {
			return name;
		}

		public Map<String, Object> getUserInfo() {
			return userInfo;
		}
	}

	/**
	 * One entry per addObserver call, so the same observer registered twice is called twice.
	 */
	private static class Registration {
		String name;
		Object sender;
		Observer observer;
	}

	private static final GenNotificationCenter sharedCenter = new GenNotificationCenter();
	private final ArrayList<Registration> registrations = new ArrayList<Registration>();

	public static GenNotificationCenter getSharedCenter() {
		return sharedCenter;
	}

	/**
	 * A null sender observes the name from every sender.
	 */
	public synchronized void addObserver(String name, Object sender, Observer observer) {
		Registration registration = new Registration();
		registration.name = name;
		registration.sender = sender;
		registration.observer = observer;
		registrations.add(registration);
	}

	public synchronized void removeObserver(Observer observer) {
		// Matches by identity and drops every registration of that observer, under all names.
		registrations.removeIf(registration -> registration.observer == observer);
	}

	public void postNotification(String name, Object sender, Map<String, Object> userInfo) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Re-enters this method on the main thread with the same arguments, so the matching
			// happens there.
			new Handler(Looper.getMainLooper()).post(() -> postNotification(name, sender, userInfo));
			return;
		}
		Notification notification = new Notification(name, userInfo);
		// Observers are copied under the lock and called after it is released, so a callback that
		// changes registrations does not disturb this loop.
		ArrayList<Observer> observers = new ArrayList<Observer>();
		synchronized (this) {
			for (Registration registration : registrations) {
				// The sender matches by identity; a registration with a null sender matches every
				// sender.
				if (registration.name.equals(name) && (registration.sender == null || registration.sender == sender)) {
					observers.add(registration.observer);
				}
			}
		}
		for (Observer observer : observers) {
			observer.onNotification(notification);
		}
	}
}
