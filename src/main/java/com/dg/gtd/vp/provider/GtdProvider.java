/*
 * Content provider for the "com.dg.gtd.vp" authority, built on GtdAbstractProvider, that answers
 * false to isTriggerRequired.
 */
package com.dg.gtd.vp.provider;

import com.dg.gtd.android.commons.provider.GtdAbstractProvider;

public class GtdProvider extends GtdAbstractProvider {

	public static final String CONTENT_AUTHORITY = "com.dg.gtd.vp";
	
	@Override
	public String getAuthority() {
		return CONTENT_AUTHORITY;
	}

	@Override
	public boolean isTriggerRequired() {
		return false;
	}
	
}
