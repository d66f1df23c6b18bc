/*
 * Map step for loadCrews that merges the received crew list into the main list and returns it
 * unchanged.
 */
package ru.zenrenix.taxophone.crew.cache;

import java.util.List;

public final class SetCrewsFunction implements io.reactivex.functions.Function {
	public final CrewCache cache;

	public SetCrewsFunction(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object crews) {
		return this.cache.appendCrewsSync((List)crews);
	}
}
