/*
 * Map step for loadCrewsRemote that merges each received crew list into the cache's main list and
 * passes the same list on.
 */
package ru.zenrenix.taxophone.crew.cache;

import java.util.List;

public final class AddAllCrewsFunction implements io.reactivex.functions.Function {
	public final CrewCache cache;
	public AddAllCrewsFunction(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object crews) {
		return this.cache.addAllCrews((List)crews);
	}
}
