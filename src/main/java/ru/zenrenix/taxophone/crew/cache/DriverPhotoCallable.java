/*
 * Deferred work for loadDriverPhoto: when called, it loads the driver photo at the given pixel
 * size, then returns the crew for the Single to emit.
 */
package ru.zenrenix.taxophone.crew.cache;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.crewloading.CrewLoader;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public final class DriverPhotoCallable implements Callable {
	public final Crew crew;
	public final int size;
	public DriverPhotoCallable(Crew crew, int size) {
		this.crew = crew;
		this.size = size;
	}

	@Override
	public final Object call() throws Exception {
		Crew crew = this.crew;
		CrewLoader.loadDriverPhoto(crew, size);
		return crew;
	}
}
