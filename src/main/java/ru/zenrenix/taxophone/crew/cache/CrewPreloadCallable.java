/*
 * Completion value for loadCrewPhotoAndDisplay: returns the stored crew unchanged, so the Single
 * emits it after the photo load returns.
 */
package ru.zenrenix.taxophone.crew.cache;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public final class CrewPreloadCallable implements Callable {
	public final Crew crew;
	public CrewPreloadCallable(Crew crew) {
		this.crew = crew;
	}

	@Override
	public final Object call() throws Exception {
		return this.crew;
	}
}
