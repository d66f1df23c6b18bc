/*
 * Map step for loadCrewsFromServer, and so for startUpdates, that merges each received crew list
 * into the main list and passes it on.
 */
package ru.zenrenix.taxophone.crew.cache;

import java.util.List;

public final class AddCrewsFunction implements io.reactivex.functions.Function {
	public final CrewCache cache;
	public AddCrewsFunction(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object crews) {
		return this.cache.appendCrewsCopy((List)crews);
	}
}
