/* Stand-in for the maker's service frame class com.adventnet.mfw.bean.BeanUtil: hands out the shared
 * services by name ("Persistence", "TableViewManager", "Scheduler"). Each bean is made once, from the class that
 * CLASSES names for it: through its static getInstance() when it has one, else its no-argument constructor. */
package com.adventnet.mfw.bean;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BeanUtil {

	private static final Map<String, String> CLASSES = new HashMap<String, String>();
	private static final Map<String, Object> BEANS = new HashMap<String, Object>();

	static {
		CLASSES.put("Persistence", "com.adventnet.persistence.Persistence");
		CLASSES.put("TableViewManager", "com.adventnet.customview.CustomViewManager");
		CLASSES.put("Scheduler", "com.adventnet.taskengine.Scheduler");
	}

	public static synchronized Object lookup(String name) throws Exception {
		Object bean = BEANS.get(name);
		if (bean == null) {
			String className = CLASSES.get(name);
			if (className == null) {
				throw new IllegalArgumentException("No bean named " + name);
			}
			Class<?> beanClass = Class.forName(className);
			Method getInstance = null;
			try {
				getInstance = beanClass.getMethod("getInstance");
			} catch (NoSuchMethodException e) {
				// made with its constructor below
			}
			bean = (getInstance != null) ? getInstance.invoke(null) : beanClass.getDeclaredConstructor().newInstance();
			BEANS.put(name, bean);
		}
		return bean;
	}
}
