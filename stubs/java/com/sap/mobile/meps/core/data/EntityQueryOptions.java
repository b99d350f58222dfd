// Stand-in for the framework's data layer: how one step of a query uses the cache.
package com.sap.mobile.meps.core.data;

public class EntityQueryOptions {
	/** Answer from the cache when it holds the result, and cache it in memory. */
	public static final EntityQueryOptions Default = new EntityQueryOptions(false, true, false);

	final boolean bypassCache;
	final boolean cacheResult;
	final boolean persist;

	/**
	 * @param bypassCache always ask the server, even when the cache holds the result
	 * @param cacheResult keep the result in the memory cache
	 * @param persist also keep it in the persisted cache that survives a restart
	 */
	public EntityQueryOptions(boolean bypassCache, boolean cacheResult, boolean persist) {
		this.bypassCache = bypassCache;
		this.cacheResult = cacheResult;
		this.persist = persist;
	}
}
