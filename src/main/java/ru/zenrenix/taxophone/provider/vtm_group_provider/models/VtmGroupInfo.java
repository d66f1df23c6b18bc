/*
 * Gson model of a titled group: a title, a list of TmKeyInfo entries and an Options block holding
 * an analytics flag and API key.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.zenrenix.taxophone.utils.Titled;

public class VtmGroupInfo implements Titled {

    @SerializedName("title")
    private String title;

    @SerializedName("tm_keys")
    private ArrayList<TmKeyInfo> tmGroups;

    @SerializedName("options")
    private VtmGroupInfo.Options options;

    public Options getOptions() {
        return options;
    }

    public ArrayList<TmKeyInfo> getTmGroups() {
        return tmGroups;
    }

    /**
     * Returns the same list as getTmGroups, not a copy.
     */
    public ArrayList<TmKeyInfo> getSections() {
        return tmGroups;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Keep protects the class from removal or renaming by code shrinking; Gson fills it from the
     * options JSON object.
     */
    @Keep
    public class Options {
        @SerializedName("use_yandex_metrika")
        private boolean useYandexMetric;
        @SerializedName("yandex_metrika_api_key")
        private String yandexMetricApiKey;

        public String getYandexMetricApiKey() {
            return yandexMetricApiKey;
        }

        public boolean isUseYandexMetric() {
            return useYandexMetric;
        }
    }
}
