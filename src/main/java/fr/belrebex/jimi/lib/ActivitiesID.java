/*
 * Code can read REQUEST_TIMEOUT here without naming R.integer itself.
 */
package fr.belrebex.jimi.lib;

/**
 * Integer resources of the activities.
 */
public abstract class ActivitiesID {
	public static final int REQUEST_TIMEOUT = R.integer.requestTimeout;
}
