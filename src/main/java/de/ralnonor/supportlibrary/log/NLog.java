/*
 * Puts a per-tag level filter in front of android.util.Log. Each logging method calls getLevel for
 * its tag and forwards to Log only when that level passes the method's threshold. Tags without an
 * entry use DEFAULT_LOGLEVEL and, while AUTO_ADD_TAGS_TO_MAP is true, are stored on first use, so
 * getClasses lists the tags seen so far. Uppercase variants just delegate to the lowercase ones.
 */
package de.ralnonor.supportlibrary.log;

import android.util.Log;

import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class NLog
{
	/**
	 * Higher numbers allow more output. i and v need a level above DEBUG, d above WARN, w above
	 * ERROR, and e needs ERROR or higher.
	 */
	public static final int	ERROR				= 0;
	public static final int	WARN				= 1;
	public static final int	DEBUG				= 2;
	public static final int	VERBOSE				= 3;

	public static final int DEFAULT_LOGLEVEL	= VERBOSE;

	@SuppressWarnings("javadoc")
	private static final String			TAG								= NLog.class.getSimpleName();

	/**
	 *  Sich selbst initialisierende Map
	 *  true =  ein unbestimmtes Mapping wird mit dem Default-Level initialisiert
	 */
	public static boolean AUTO_ADD_TAGS_TO_MAP = true;

	/**
	 * The map is sorted, so getClasses returns its tags in sorted order, and concurrent, since
	 * every thread that logs may add its tag.
	 */
	private final static SortedMap<String, Integer> classLevels		= new ConcurrentSkipListMap<String, Integer>();

	/**
	 * Overwrites any earlier level, with no range check. Setting DEBUG (2) keeps d, w and e output
	 * but suppresses i and v.
	 */
	@SuppressWarnings("javadoc")
	public static void setLogLevel(final String className, final int logLevel)
	{
		classLevels.put(className, logLevel);
	}

	@SuppressWarnings("javadoc")
	public static int getLevel(final String className)
	{
		// An unknown tag gets the default both when returned and when stored, so its first and
		// later lookups agree.
		int level = DEFAULT_LOGLEVEL;
		if (classLevels.containsKey(className))
		{
			level = classLevels.get(className);
		}
		else
			if (AUTO_ADD_TAGS_TO_MAP)
			{
				setLogLevel(className, DEFAULT_LOGLEVEL);
			}
		return level;
	}

	@SuppressWarnings("javadoc")
	public static Set<String> getClasses()
	{
		// A ConcurrentSkipListMap key set is a live view in ascending order and reflects tags
		// added later.
		return classLevels.keySet();
	}

	/**
	 * @param className
	 * @param msg
	 */
	public static void i(final String className, final String msg)
	{
		// Passes only at VERBOSE, the single defined level above DEBUG.
		if (getLevel(className) > DEBUG)
		{
			Log.i(className, msg);
		}
	}

	@Deprecated
	public static void I(final String className, final String msg)
	{
		i(className, msg);
	}

	/**
	 * @param className
	 * @param msg
	 */
	public static void v(final String className, final String msg)
	{
		if (getLevel(className) > DEBUG)
		{
			Log.v(className, msg);
		}
	}

	@Deprecated
	public static void V(final String className, final String msg)
	{
		v(className, msg);
	}

	/**
	 * @param className
	 * @param msg
	 */
	public static void d(final String className, final String msg)
	{
		// Passes at DEBUG or VERBOSE.
		if (getLevel(className) > WARN)
		{
			Log.d(className, msg);
		}
	}

	@Deprecated
	public static void D(final String className, final String msg)
	{
		d(className, msg);
	}

	/**
	 * @param className
	 * @param msg
	 */
	public static void w(final String className, final String msg, final Exception ex)
	{
		// Passes at WARN, DEBUG or VERBOSE.
		if (getLevel(className) > ERROR)
		{
			Log.w(className, msg, ex);
		}
	}

	@Deprecated
	public static void W(final String className, final String msg, final Exception ex)
	{
		w(className, msg, ex);
	}

	/**
	 * @param className
	 * @param ex
	 */
	public static void w(final String className, final Throwable ex)
	{
		if (getLevel(className) > ERROR)
		{
			Log.w(className, ex);
		}
	}

	@Deprecated
	public static void W(final String className, final Throwable ex)
	{
		w(className, ex);
	}

	public static void w(final String tag, final String msg)
	{
		if (getLevel(tag) > ERROR)
		{
			Log.w(tag, msg);
		}
	}

	@Deprecated
	public static void W(final String tag, final String msg)
	{
		w(tag, msg);
	}

	/**
	 * @param className
	 * @param msg
	 */
	public static void e(final String className, final String msg, final Throwable ex)
	{
		// Passes for any level of 0 or more, which covers all four defined levels.
		if (getLevel(className) >= ERROR)
		{
			Log.e(className, msg, ex);
		}
	}

	@Deprecated
	public static void E(final String className, final String msg, final Throwable ex)
	{
		e(className, msg, ex);
	}

	/**
	 * @param className
	 * @param msg
	 */
	public static void e(final String className, final String msg)
	{
		if (getLevel(className) >= ERROR)
		{
			Log.e(className, msg);
		}
	}

	@Deprecated
	public static void E(final String className, final String msg)
	{
		e(className, msg);
	}


}
