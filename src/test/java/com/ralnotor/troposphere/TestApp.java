package com.ralnotor.troposphere;

import com.ralnotor.troposphere.ahrqmm.ahrqmmApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The app as each test starts it: the singletons a process would lose are dropped first, so every
 * test runs in a fresh app (Robolectric keeps static state between tests of one JVM).
 */
public class TestApp extends ahrqmmApp {
	@Override
	public void onCreate() {
		try {
			set(BaseApp.class, "instance", this);
			dropRunTimeState();
			set(Class.forName("com.ralnotor.troposphere.utils.DeviceDataManager"), "instance", null);
			set(Class.forName("com.ralnotor.troposphere.utils.Config"), "config", null);
			set(Class.forName("com.ralnotor.troposphere.utils.Utils"), "availableDir", null);
			for (String field : new String[] {"configPatterns", "tablet", "deviceType", "displayMetrics"}) {
				set(Class.forName("com.ralnotor.troposphere.utils.Utils"), field, null);
			}
			for (String parseClass : new String[] {"com.parse.ParsePlugins", "com.parse.ParseCorePlugins"}) {
				Method reset = Class.forName(parseClass).getDeclaredMethod("reset");
				reset.setAccessible(true);
				reset.invoke(getInstance(parseClass));
			}
			renew("com.ralnotor.troposphere.cache.Localstorage", null);
			renew("com.ralnotor.troposphere.cache.WebCacheData", "init");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}

	/**
	 * What a new process no longer has: the Environment and the message observers.
	 */
	static void dropRunTimeState() throws Exception {
		((Map<?, ?>) get("com.ralnotor.troposphere.utils.NotificationCenter", "observers")).clear();
		set(Class.forName("com.ralnotor.troposphere.utils.Environment"), "instance", null);
	}

	/**
	 * A new database helper in the singleton holder, on this test's files.
	 */
	private static void renew(String className, String init) throws Exception {
		Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
		constructor.setAccessible(true);
		Object helper = constructor.newInstance();
		if (init != null) {
			Method method = helper.getClass().getDeclaredMethod(init);
			method.setAccessible(true);
			method.invoke(helper);
		}
		set(Class.forName(className + "$InstanceHolder"), "HELPER", helper);
	}

	private static Object getInstance(String className) throws Exception {
		if (!className.endsWith("CorePlugins")) {
			return null;
		}
		Method getInstance = Class.forName(className).getDeclaredMethod("getInstance");
		getInstance.setAccessible(true);
		return getInstance.invoke(null);
	}

	private static Object get(String className, String name) throws Exception {
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
