package ru.zenrenix.taxophone.news;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * Passes a loaded list to NewsRepository.onNewsLoaded. The cast assumes the value is a List of
 * NewsItem.
 */
public final class NewsLoadedMapper implements Function {
    public final NewsRepository repository;

    public NewsLoadedMapper(NewsRepository repository) {
        this.repository = repository;
    }

    @Override
    public final Object apply(Object obj) {
        return this.repository.onNewsLoaded((List) obj);
    }
}
