/*
 * A Binder that returns the service it wraps, cast to whatever type the caller asks for.
 */
package com.selrelio.jibreen.maha;

import android.app.Service;
import android.os.Binder;

/** The binder every service of the app returns from onBind: it hands the bound client the service itself. */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T getService() {
		// The cast is unchecked: asking for the wrong service type fails with ClassCastException
		// at the caller's assignment, not here.
		return (T) service;
	}
}
