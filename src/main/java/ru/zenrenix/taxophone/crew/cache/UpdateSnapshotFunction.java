/*
 * Map step for loadCrewsList that merges each received list into the copy-on-write snapshot and
 * passes it on.
 */
package ru.zenrenix.taxophone.crew.cache;

import java.util.List;

public final class UpdateSnapshotFunction implements io.reactivex.functions.Function {
	public final CrewCache cache;

	public UpdateSnapshotFunction(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object crews) {
		return this.cache.updateSnapshot((List)crews);
	}
}
