/*
 * Offers an execute hook with an empty body, so calling it changes nothing.
 */
package com.xd.sdklib.helper;

public  class XDBackButtonHandle {
	public void execute() {
	}

}
