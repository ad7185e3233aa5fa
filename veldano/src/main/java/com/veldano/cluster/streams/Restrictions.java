/*
 * Carries an enforcement flag and region names, set only through build; the regions array is
 * stored as passed, not copied.
 */
package com.veldano.cluster.streams;

/**
 * Where a provisioned stream may be served.
 */
public class Restrictions {

	private boolean enforced;

	private String[] regions;

	public static Restrictions build(boolean enforced, String[] regions) {
		Restrictions restrictions = new Restrictions();
		restrictions.enforced = enforced;
		restrictions.regions = regions;
		return restrictions;
	}

}
