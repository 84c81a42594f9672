/*
 * Abstract root type for controllers, giving a no-op clear hook that subclasses can override.
 */
package org.quatetix.micorprovider.controller;

abstract public class BaseController {
	public BaseController() {
	}

	/**必须主动调用，清除Controller的缓存*/
	protected void clear(){}
}
