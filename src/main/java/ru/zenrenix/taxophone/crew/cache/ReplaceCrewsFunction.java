/*
 * Map step for loadCrewsSecondary that makes each received list the cache's main list itself and
 * passes it on.
 */
package ru.zenrenix.taxophone.crew.cache;

import java.util.List;

public final class ReplaceCrewsFunction implements io.reactivex.functions.Function {
	public final CrewCache cache;
	public ReplaceCrewsFunction(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object crews) {
		return this.cache.replaceCrewsSync((List)crews);
	}
}
