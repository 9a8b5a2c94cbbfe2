/*
 * Forwards each logging call, unchanged, to the matching static LoggerOem method through one
 * shared instance. instance() creates that instance lazily on first use, and setInstance replaces
 * it. Passing null to setInstance makes the next instance() call build a new Logger. Logger keeps
 * no state of its own beyond the shared reference.
 */
package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.oem.impl.LoggerOem;

class Logger {
	
	private static Logger _instance = null;	
	
	/**
	 * @return An instance of Logger.
	 */
	public static Logger instance() {
		if (_instance == null) {
			_instance = new Logger();	
		}
		return _instance;
	}	
	
	/**
	 * Package-visible, so only code in this package can swap the shared logger. The replacement is
	 * returned by every later instance() call until it is replaced again.
	 */
	static void setInstance(Logger instance) {
		_instance = instance;
	}
	
	
	/**
	 * Private, so new loggers come only from instance() within this class.
	 */
	private Logger() {
	}	


	/** 
	 * @see com.ixnotec.dragon.toolkit.oem.impl.LoggerOem#verbose(Object, String)
	 */
	public void verbose(Object context, String message) {
		LoggerOem.verbose(context, message);
	}

	/** 
	 * @see com.ixnotec.dragon.toolkit.oem.impl.LoggerOem#debug(Object, String)
	 */
	public void debug(Object context, String message) {
		LoggerOem.debug(context, message);
	}
	
	/** 
	 * @see com.ixnotec.dragon.toolkit.oem.impl.LoggerOem#info(Object, String)
	 */
	public void info(Object context, String message) {
		LoggerOem.info(context, message);
	}	

	/** 
	 * @see com.ixnotec.dragon.toolkit.oem.impl.LoggerOem#warn(Object, String)
	 */
	public void warn(Object context, String message) {
		LoggerOem.warn(context, message);
	}	

	/** 
	 * @see com.ixnotec.dragon.toolkit.oem.impl.LoggerOem#error(Object, String)
	 */
	public void error(Object context, String message) {
		LoggerOem.error(context, message);
	}	

	/** 
	 * @see com.ixnotec.dragon.toolkit.oem.impl.LoggerOem#error(Object, String, Throwable)
	 */
	public void error(Object context, String message, Throwable e) {
		LoggerOem.error(context, message, e);
	}	
	
	/** 
	 * @see com.ixnotec.dragon.toolkit.oem.impl.LoggerOem#fatal(Object, String)
	 */
	public void fatal(Object context, String message) {
		LoggerOem.fatal(context, message);		
	}	


	/** 
	 * @see com.ixnotec.dragon.toolkit.oem.impl.LoggerOem#fatal(Object, String, Throwable)
	 */
	public void fatal(Object context, String message, Throwable e) {
		LoggerOem.fatal(context, message, e);		
	}
}
