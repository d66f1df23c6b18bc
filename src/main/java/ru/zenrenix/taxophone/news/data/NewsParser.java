package ru.zenrenix.taxophone.news.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.core.news.model.NewsItem;

/**
 * Builds NewsItem from server JSON or from a string map.
 */
public class NewsParser {

    private NewsItem parseItem(JsonObject obj, String tmKey) {
        NewsItem item = null;
        // Formats are created per call rather than shared, since SimpleDateFormat is not safe
        // across threads. create_time has 14 digits, year to second, and valid_date has 8, year to
        // day.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        try {
            JsonElement validDateJson = obj.get("valid_date");
            // A missing or malformed required field lands in the catch and the item is returned as
            // null. Only valid_date may be absent.
            item = new NewsItem(obj.get("id").getAsLong(),
                    obj.get("header").getAsString(),
                    obj.get("body").getAsString(),
                    dateTimeFormat.parse(obj.get("create_time").getAsString()),
                    tmKey,
                    obj.get("is_action").getAsBoolean(),
                    obj.get("picture_url").getAsString(),
                    validDateJson != null && !validDateJson.isJsonNull() ? dateFormat.parse(validDateJson.getAsString()) : null);
        } catch (JsonParseException | IllegalStateException | ParseException | java.lang.NullPointerException e) {
            Logger.getInstance().logException(e);
        }

        return item;
    }

    /**
     * Only the exact text "true" gives true. "TRUE", "1" or null give false.
     */
    private boolean parseBoolean(String b) {
        return b != null && b.equals(Boolean.TRUE.toString());
    }

    /**
     * Checks presence only, so a key mapped to null passes.
     */
    private boolean hasRequiredKeys(Map<String, String> data) {
        String[] keys = {"news_id", "header", "tm_key"};
        for (String key : keys) {
            if (!data.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when obj is null or data.news is missing or malformed. Entries that fail to
     * parse are skipped, so the list can be shorter than the array.
     */
    public List<NewsItem> parseNewsList(JsonObject obj, String tmKey) {
        if (obj == null) return null;
        List<NewsItem> list = null;
        try {
            List<NewsItem> parsed = new ArrayList<>();
            NewsItem item;
            JsonArray arr = obj.get("data").getAsJsonObject().get("news").getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                item = parseItem(arr.get(i).getAsJsonObject(), tmKey);
                if (item != null) {
                    parsed.add(item);
                }
            }
            list = parsed;
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            Logger.getInstance().logException(e);
        }

        return list;
    }

    /**
     * Returns null unless news_id, header and tm_key are present, news_id is non-empty and
     * create_time parses. A present but unparsable valid_date also gives null.
     */
    public NewsItem parseNewsItem(Map<String, String> data) {
        NewsItem newsItem = null;
        if (hasRequiredKeys(data)) {
            String id = data.get("news_id");
            if (id != null && !id.isEmpty()) {
                String header = data.get("header");
                String body = data.get("body");
                String isAction = data.get("is_action");
                String pictureUrl = data.get("picture_url");
                Date createDate;
                Date validDate = null;
                String createDateStr = data.get("create_time");
                if (createDateStr == null || createDateStr.isEmpty()) return null;
                String validDateStr = data.get("valid_date");
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    createDate = dateFormat.parse(createDateStr);
                } catch (ParseException e) {
                    return null;
                }

                if (validDateStr != null && !validDateStr.isEmpty()) {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        validDate = dateFormat.parse(validDateStr);
                    } catch (ParseException e) {
                        return null;
                    }
                }

                String tmKey = data.get("tm_key");
                // A non-numeric news_id throws NumberFormatException here, and it is not caught.
                newsItem = new NewsItem(Long.valueOf(id), header, body, createDate, tmKey, parseBoolean(isAction), pictureUrl, validDate);
            }
        }
        return newsItem;
    }

}
