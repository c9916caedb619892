/*
 * Callback interface that a CacheStore calls with a uri and its new status.
 */
package com.selrelio.jibreen.maha;

/** Hears the status changes of a CacheStore's items. */
public interface CacheListener {
	void onStatusChanged(String uri, CacheState status);
}
