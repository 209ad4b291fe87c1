/*
 * Routes named app messages to observer methods by reflection. Observers are kept per message name
 * in a static map guarded by the class lock. postNotification copies the list under that lock,
 * then invokes each observer outside it, in registration order and on the calling thread. A method
 * with no parameters is called bare; any other method is passed the AppMessage. An exception from
 * one observer is logged, and the remaining observers still run.
 */
package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jsonmap.JSONObject;

/**
 * App-wide messages: observers register a method under a message name and are called, on the
 * posting thread, with no argument or with the AppMessage.
 */
public class NotificationCenter {
	public static final Class<?>[] SUPPORTED_PARAM_TYPES = {AppMessage.class};
	public static final Class<?>[] EMPTY_PARAM = {};

	/**
	 * Nothing removes duplicates: a target registered twice for one message is called twice per
	 * post.
	 */
	private static final HashMap<String, List<Observer>> observers = new HashMap<String, List<Observer>>();

	public static class AppMessage {
		public final String name;
		public final JSONObject extra;

		public AppMessage(String name, JSONObject extra) {
			this.name = name;
			this.extra = extra;
		}
	}

	private static class Observer {
		final Object target;
		final Method method;

		Observer(Object target, Method method) {
			this.target = target;
			this.method = method;
		}
	}

	/**
	 * Registers every public method of the object annotated with @NotificationMethod.
	 */
	public static void bind(Object object) {
		// getMethods lists public methods only, inherited ones included, so annotated private or
		// protected methods are never bound.
		for (Method method : object.getClass().getMethods()) {
			NotificationMethod annotation = method.getAnnotation(NotificationMethod.class);
			if (annotation != null) {
				for (String message : annotation.messages()) {
					addObserver(object, method, message);
				}
			}
		}
	}

	public static void addObserver(Object object, String message, String methodName) throws NoSuchMethodException {
		Method method;
		try {
			// An overload taking AppMessage is preferred; the no-argument lookup runs only when
			// that overload is absent, and its NoSuchMethodException reaches the caller.
			method = object.getClass().getMethod(methodName, SUPPORTED_PARAM_TYPES);
		} catch (NoSuchMethodException e) {
			method = object.getClass().getMethod(methodName, EMPTY_PARAM);
		}
		addObserver(object, method, message);
	}

	public static void addObserver(Object object, String message, String methodName, Class<?>[] params) throws NoSuchMethodException {
		addObserver(object, object.getClass().getMethod(methodName, params), message);
	}

	public static synchronized void addObserver(Object object, Method method, String message) {
		List<Observer> list = observers.get(message);
		if (list == null) {
			list = new ArrayList<Observer>();
			observers.put(message, list);
		}
		list.add(new Observer(object, method));
	}

	public static synchronized void removeObserver(Object object) {
		for (List<Observer> list : observers.values()) {
			remove(list, object);
		}
	}

	public static synchronized void removeObserver(Object object, String message) {
		List<Observer> list = observers.get(message);
		if (list != null) {
			remove(list, object);
		}
	}

	private static void remove(List<Observer> list, Object object) {
		for (Iterator<Observer> it = list.iterator(); it.hasNext(); ) {
			// Compares by identity and removes every entry for that target, not just the first
			// one.
			if (it.next().target == object) {
				it.remove();
			}
		}
	}

	public static void postNotification(String message) {
		postNotification(message, new JSONObject());
	}

	public static void postNotification(String message, Object... keyValuePairs) {
		postNotification(message, new JSONObject(keyValuePairs));
	}

	public static void postNotification(String message, JSONObject extra) {
		List<Observer> list;
		synchronized (NotificationCenter.class) {
			List<Observer> registered = observers.get(message);
			if (registered == null) {
				return;
			}
			// The copy lets observers add or remove registrations during delivery without
			// disturbing this loop.
			list = new ArrayList<Observer>(registered);
		}
		// A null extra becomes an empty object, so observers never receive a null extra.
		AppMessage appMessage = new AppMessage(message, extra == null ? new JSONObject() : extra);
		for (Observer observer : list) {
			try {
				// An observer bound through the explicit-params overload with a parameter other
				// than AppMessage fails in invoke, and that failure is logged below.
				if (observer.method.getParameterTypes().length == 0) {
					observer.method.invoke(observer.target);
				} else {
					observer.method.invoke(observer.target, appMessage);
				}
			} catch (Exception e) {
				// Reflection wraps an observer's own exception in InvocationTargetException, so
				// the logged cause sits one level down.
				Logger.error("Observer of " + message + " failed", e);
			}
		}
	}
}
