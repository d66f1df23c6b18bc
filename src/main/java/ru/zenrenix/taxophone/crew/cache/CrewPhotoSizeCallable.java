/*
 * Deferred work for loadCrewPhoto: when called, it loads the crew's car photo at the given pixel
 * width and height through CrewLoader, then returns the same crew so the Single emits it.
 */
package ru.zenrenix.taxophone.crew.cache;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.crewloading.CrewLoader;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public final class CrewPhotoSizeCallable implements Callable {
	public final Crew crew;
	public final int width;
	public final int height;

	public CrewPhotoSizeCallable(Crew crew, int w, int h) {
		this.crew = crew;
		this.width = w;
		this.height = h;
	}

	@Override
	public final Object call() throws Exception {
		Crew crew = this.crew;
		CrewLoader.loadCarPhoto(crew, this.width, this.height);
		return crew;
	}
}
