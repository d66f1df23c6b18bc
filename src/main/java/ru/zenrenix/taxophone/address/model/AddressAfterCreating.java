/*
 * Keeps an order address as it comes back after the order is made: the raw address text, which may
 * carry an extra segment after a "*", the point, and stop data. The constructor taking an
 * AddressBeforeCreating composes the text as street, an optional " /area/" part, house number and
 * an entrance segment. buildDisplayAddress splits off the star segment, looks up a group name
 * through findMatchingGroupName and isSameAddress, and strips that name using the parenthesis or
 * slash patterns. getDisplayTitle falls back to the cleaned title when that yields nothing. A
 * coordinate of exactly 0 is read as missing by hasCoordinates, hasData, isEmpty2 and equals.
 */
package ru.zenrenix.taxophone.address.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;

/** Модель адреса после создания заказа: адрес, координаты, время и длительность остановки. */
public class AddressAfterCreating extends AbstractAddress implements Serializable {

    /** Тип адреса: отправление или прибытие. */
    public enum AddressDirection {DEPARTURE, ARRIVAL}

    /**
     * Raw text in which " *" joins the main address to extra segments such as the entrance;
     * getTitle and getCleanAddress show each " *" as ", ".
     */
    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("lat")
    private double latitude;

    @Expose
    @SerializedName("lon")
    private double longitude;

    @SerializedName("stop_duration")
    private int stopDuration;

    @SerializedName("stop_time_iso8601")
    private String stopTime;

    /**
     * Starts with empty text so that getTitle, equals and removeRegionSuffix get a non-null
     * string; both coordinates stay 0, which counts as no point.
     */
    public AddressAfterCreating() {
        address = "";
    }

    /**
     * Copies only the text and the point; stop duration stays 0 and stop time stays null.
     */
    public AddressAfterCreating(AddressAfterCreating address) {
        this.address = address.address;
        this.latitude = address.latitude;
        this.longitude = address.longitude;
    }

    public AddressAfterCreating(AddressBeforeCreating beforeCreatingAddress) {
        // When the built title is empty, the untouched originalAddress text is used; with a null
        // argument the text stays null and the point stays 0, 0.
        if (!TextUtils.isEmpty((buildTitle(beforeCreatingAddress))))
            address = buildTitle(beforeCreatingAddress);
        else if (beforeCreatingAddress != null) address = beforeCreatingAddress.getOriginalAddress();
        if (beforeCreatingAddress != null) longitude = beforeCreatingAddress.getLongitude();
        if (beforeCreatingAddress != null) latitude = beforeCreatingAddress.getLatitude();
    }

    /** Удаляет завершающую запятую из строки и убирает пробелы. */
    private String trimTrailingComma(String str) {
        // Gives "" for null, empty or one-character input; otherwise one final comma is removed,
        // e.g. "Mira 5," becomes "Mira 5".
        if (TextUtils.isEmpty(str) || str.length() == 1) return "";
        return str.trim().endsWith(",") ? str.substring(0, str.length() - 1).trim() : str;
    }

    /**
     * Проверяет, совпадают ли адреса без учёта пробелов и символов ,./-,
     * либо содержит ли первый адрес второй как отдельное слово.
     */
    public static boolean isSameAddress(String address1, String address2) {
        // First test: the trimmed lengths must be equal, then the texts must match ignoring case
        // once whitespace and . , / - are dropped, e.g. "Mira 5" and "mira-5" both reduce to
        // "mira5" apart from case.
        if ((address1 != null && address2 != null && address1.trim().length() == address2.trim().length())) {
            String a1 = address1.replaceAll("[\\s.,/-]", "");
            String a2 = address2.replaceAll("[\\s.,/-]", "");
            if (!a1.equals("") && !a2.equals("") && a1.equalsIgnoreCase(a2)) return true;
        }
        if (!TextUtils.isEmpty(address1) && !TextUtils.isEmpty(address2) && address1 != null) {
            // Second test: address2 as a whole must equal, ignoring case, one whitespace-separated
            // token of address1 after , ( ) / are removed, so "Mira 5 (Center)" matches "center",
            // but a name containing a space never matches a single token here.
            StringTokenizer address1Tokens = new StringTokenizer(address1.replaceAll("[,()/]", ""));
            while (address1Tokens.hasMoreElements()) {
                if (address1Tokens.nextToken().trim().equalsIgnoreCase(address2)) return true;
            }
        }
        return false;
    }

    /** Строит заголовок для отображения. */
    private String buildTitle(AddressBeforeCreating addressBeforeCreating) {
        if (addressBeforeCreating != null && addressBeforeCreating.getTitle() != null && !addressBeforeCreating.getTitle().isEmpty()) {
            // Group 1 is the shortest prefix followed by a digit that has whitespace before it,
            // group 2 the rest from that digit: "Lenina st, 12a" gives "Lenina st, " and "12a".
            Pattern p = Pattern.compile("^(.+?)(?<=\\s)(\\d+.*)$");
            Matcher matcher = p.matcher(addressBeforeCreating.getTitle());
            StringBuilder addressBuilder = new StringBuilder();
            if (matcher.find() && matcher.group(1) != null && matcher.group(2) != null) {
                String streetName = matcher.group(1) != null ? matcher.group(1).replaceAll(",", "").trim() : "";
                String houseNumber = matcher.group(2) != null ? matcher.group(2).trim() : "";
                // Commas are removed from the street part and the area goes before the house
                // number: with subtitle "Center" the example becomes "Lenina st /Center/, 12a".
                addressBuilder.append(streetName).append(buildAreaSuffix(addressBeforeCreating));
                if (!TextUtils.isEmpty(houseNumber)) addressBuilder.append(", ").append(houseNumber);
            } else if (!TextUtils.isEmpty(addressBeforeCreating.getTitle())) {
                if (addressBeforeCreating.getTitle() != null) addressBuilder.append(addressBeforeCreating.getTitle().trim());
                String region = buildAreaSuffix(addressBeforeCreating);
                addressBuilder.append(region);
            } else return "";
            // The entrance segment always comes last, after the house number or after the whole
            // title.
            String entrance = buildEntrance(addressBeforeCreating);
            addressBuilder.append(entrance);
            return addressBuilder.toString();
        }
        return "";
    }

    /** Убирает лишние пробелы и спецсимволы. */
    private String normalizeSpaces(String str) {
        if (TextUtils.isEmpty(str)) return "";
        // Letters and digits of any script are kept, and every other character except whitespace
        // and .,/- is dropped.
        String temp = str.replaceAll("[^\\p{L}\\p{N}\\s.,/-]", "");
        // Example: "a  ,b - c" becomes "a ,b - c", then "a,b - c", then "a,b-c".
        temp = temp.replaceAll("\\s{2,}", " ");
        temp = temp.replaceAll("\\s+,", ",");
        temp = temp.replaceAll("\\s+\\.", ".");
        return temp.replaceAll("\\s+-\\s+", "-");
    }

    private static boolean hasParenthesisPart(String address) {
        // Matches the whole text only when a parenthesised part has at least one character after
        // it: "Mira 5 (Center), 2" matches, "Mira 5 (Center)" does not.
        Pattern pattern = Pattern.compile("[^(]+\\([^()]+?\\).+", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(address).matches();
    }

    private static boolean hasSlashPart(String address) {
        // Matches text, a slash, more text and a second slash, which is the shape of the " /area/"
        // part that buildTitle adds, e.g. "Lenina /Center/, 12".
        Pattern pattern = Pattern.compile("^[^/]+/[^/]+?/.*", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(address).matches();
    }

    /** Очищает строку адреса: заменяет " *" на ", ", убирает лишние пробелы. */
    private String cleanAddress(String addr) {
        // Reverses toStarSeparated: " *" becomes ", ", runs of whitespace collapse to one space,
        // and null gives "".
        return (addr != null) ? addr.replace(" *", ", ").replaceAll("\\s{2,}", " ").trim() : "";
    }

    private String toStarSeparated(String str) {
        return str.replace(", ", " *");
    }

    public static String getDisplayTitle(AddressAfterCreating address, AddressDirection addressDirection, String partsSeparator) {
        String displayTitle = address.buildDisplayAddress(addressDirection, partsSeparator);
        String matchingGroupTitle = address.findMatchingGroupName();
        // Empty only when a group matched but no group rule produced text, e.g. "Mira 5 (Center)"
        // with group "center" fails the case-sensitive contains check in buildDisplayAddress.
        if (displayTitle.isEmpty()) {
            displayTitle = address.getTitle();
            // The group name is removed ignoring case and quoted so its characters are literal; in
            // the example "Mira 5 (Center)" becomes "Mira 5 ()", which the next step cuts to "Mira
            // 5".
            displayTitle = displayTitle != null && matchingGroupTitle != null && displayTitle.toLowerCase().contains(matchingGroupTitle.toLowerCase()) ? displayTitle.replaceAll("(?iu)" + Pattern.quote(matchingGroupTitle), "").trim() : displayTitle;
            if (displayTitle != null && displayTitle.endsWith("()")) {
                displayTitle = displayTitle.substring(0, (displayTitle.length() - 2)).trim();
            }
        }
        return displayTitle;
    }

    /** Проверка, пустой ли адрес. */
    public boolean isEmpty2() {
        // Empty needs both coordinates at 0 and no title.
        return (latitude == 0.0 && longitude == 0.0) && (getTitle() == null || getTitle().isEmpty());
    }

    /** Проверка, есть ли данные в адресе (если нет - пустой). */
    public boolean hasData() {
        // Data means both coordinates non-zero, or a non-empty title.
        return (latitude != 0.0 && longitude != 0.0) || (getTitle() != null && !getTitle().isEmpty());
    }

    /** Удаляет суффикс вида " * (название)" в конце адреса. */
    public void removeRegionSuffix() {
        // The text must be non-null here. A final " * (letters and spaces)" part, e.g. in "Mira 5
        // * (Center)", is removed to give "Mira 5"; only the end is checked, but the replace drops
        // every such part in the text.
        address = address.trim();
        String regex = "^.*" + "\\s\\*\\s\\([\\p{L}\\s]+\\)" + "$";
        Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(address);
        if (matcher.matches()) {
            address = address.replaceAll("\\s\\*\\s\\([\\p{L}\\s]+\\)", "");
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean hasCoordinates() {
        // A point counts as set when either coordinate is non-zero.
        return latitude != 0 || longitude != 0;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public String getSubtitle() {
        // Always null, so copies made through AddressBeforeCreating(AbstractAddress) get no
        // subtitle from this type.
        return null;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AddressAfterCreating.class != o.getClass()) return false;
        AddressAfterCreating that = (AddressAfterCreating) o;
        // When any of the four coordinates is 0 the text alone decides, and this side's text must
        // be non-null; otherwise only exact coordinate equality counts and the text is ignored.
        if (latitude == 0 || longitude == 0 || that.latitude == 0 || that.longitude == 0) return address.equals(that.address);
        return Double.compare(that.latitude, latitude) == 0 && Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getTitle() {
        return getCleanAddress();
    }

    /** Получает очищенный адрес (убирает "*" и лишние пробелы). */
    public String getCleanAddress() {
        return cleanAddress(address);
    }

    /** Находит название группы, соответствующей адресу. */
    public String findMatchingGroupName() {
        String notEmptyAddress = getCleanAddress();
        if (TextUtils.isEmpty(notEmptyAddress)) return "";
        // The first group whose name passes isSameAddress against the cleaned text wins, so the
        // order GroupManager returns decides between several matches; "" means no match or empty
        // text.
        for (VtmCrew crew : GroupManager.getInstance().getItems(true)) {
            String groupName = crew.getName();
            if (isSameAddress(notEmptyAddress, groupName)) {
                return groupName;
            }
        }
        return "";
    }

    /** Строит отображаемое название адреса. */
    public String buildDisplayAddress(AddressDirection addressDirection, String partsSeparator) {
        // A final " * (...)" part is dropped first so it is never taken as the star segment.
        String address = this.address != null ? this.address.replaceAll("(\\s?\\*\\s\\([^)]+\\))$", "") : null;
        String addressPartAfterAsterisk;
        // Only departures keep the segment from the first "*" on, star included; arrivals show
        // just the main part.
        if (!TextUtils.isEmpty(address) && addressDirection == AddressDirection.DEPARTURE && address.contains("*")) {
            int asteriskIndex = address.indexOf("*");
            if (asteriskIndex != -1) addressPartAfterAsterisk = address.substring(asteriskIndex).trim();
            else addressPartAfterAsterisk = null;
        } else addressPartAfterAsterisk = null;
        String rawCleanAddress = getPrimaryAddress();
        if (TextUtils.isEmpty(rawCleanAddress)) {
            // With no main text the localized empty-address string is returned instead of "".
            return TaxophoneApplication.instance().getString(R.string.orders_activity_empty_address);
        }
        String matchingGroupName = findMatchingGroupName();
        if (!TextUtils.isEmpty(matchingGroupName)) {
            String formatAddress = "";
            // Rules in order: drop parenthesised parts, else drop a "/area/" part with an optional
            // comma after it, else cut by where the group name appears.
            if (hasParenthesisPart(rawCleanAddress)) {
                if (rawCleanAddress != null) formatAddress = rawCleanAddress.replaceAll("\\([^()]+\\)", "").trim();
            } else if (hasSlashPart(rawCleanAddress)) {
                if (rawCleanAddress != null) formatAddress = rawCleanAddress.replaceAll("/[^/]+/,?", "").trim();
            } else if (rawCleanAddress.contains(matchingGroupName)) {
                int index = rawCleanAddress.indexOf(matchingGroupName);
                // Group name after the start: keep the text before it. Group name at the start:
                // keep what lies between the first and last comma, which needs at least two
                // commas; otherwise the result stays "".
                if (index != 0) {
                    formatAddress = rawCleanAddress.substring(0, index).trim();
                } else if (rawCleanAddress.lastIndexOf(",") != rawCleanAddress.indexOf(",")) {
                    formatAddress = rawCleanAddress.substring(rawCleanAddress.indexOf(",") + 1, rawCleanAddress.lastIndexOf(",")).trim();
                }
            }
            if (!TextUtils.isEmpty(addressPartAfterAsterisk)) {
                // If the text already ends with the separator's visible part, only the separator's
                // whitespace is added, so no comma is doubled.
                if (!formatAddress.endsWith(partsSeparator.trim())) {
                    formatAddress = formatAddress + partsSeparator + addressPartAfterAsterisk;
                } else {
                    formatAddress = formatAddress + partsSeparator.replace(partsSeparator.trim(), "") + addressPartAfterAsterisk;
                }
            }
            // normalizeSpaces also drops the "*". Trace with departure, separator ", ", text
            // "Lenina /Center/, 12 *3" and group "Center": main part "Lenina /Center/, 12,", the
            // slash rule leaves "Lenina  12,", "*3" is added after one space, and the result is
            // "Lenina 12, 3".
            return normalizeSpaces(trimTrailingComma(formatAddress));
        }
        if (!TextUtils.isEmpty(addressPartAfterAsterisk)) {
            String formatAddress = rawCleanAddress;
            // Without a group the text is not normalized; the star stays unless the main part
            // already ends with the separator's visible part, in which case stars are removed from
            // the tail.
            if (!rawCleanAddress.endsWith(partsSeparator.trim())) {
                formatAddress = formatAddress + partsSeparator + addressPartAfterAsterisk;
            } else if (addressPartAfterAsterisk != null) {
                addressPartAfterAsterisk= addressPartAfterAsterisk.replace("*", "");
                formatAddress = formatAddress + partsSeparator.replace(partsSeparator.trim(), "") + addressPartAfterAsterisk;
            }
            return formatAddress;
        }
        return rawCleanAddress;
    }

    /**
     * Main part is the text before the first "*", cleaned: a star after a space leaves a trailing
     * comma ("Mira 5 *3" gives "Mira 5,"), a star right after text is removed ("Mira 5*3" gives
     * "Mira 5").
     */
    private String getPrimaryAddress() {
        String rawCleanAddress;
        if (address != null) {
            int asteriskIndex = address.indexOf("*");
            if (asteriskIndex == -1) {
                rawCleanAddress = getCleanAddress();
            } else rawCleanAddress = cleanAddress(address.substring(0, asteriskIndex + 1)).replaceAll("\\*$", "").trim();
        } else rawCleanAddress = getCleanAddress();
        return rawCleanAddress;
    }

    /**
     * Formats the entrance with the localized abbreviation string and turns its ", " into " *", so
     * it is stored as a star segment; no entrance gives "".
     */
    private String buildEntrance(AddressBeforeCreating addressBeforeCreating) {
        String entrance = "";
        if (!TextUtils.isEmpty(addressBeforeCreating.getEntrance())) {
            entrance = TaxophoneApplication.instance().getString(R.string.entrance_abbreviation, addressBeforeCreating.getEntrance());
            entrance = toStarSeparated(entrance);
        }
        return entrance;
    }

    /**
     * Gives " /subtitle/", the shape hasSlashPart later detects, or "" when there is no subtitle.
     */
    private String buildAreaSuffix(AddressBeforeCreating addressBeforeCreating) {
        String region = "";
        if (!TextUtils.isEmpty(addressBeforeCreating.getSubtitle())) {
            region = " /" + addressBeforeCreating.getSubtitle() + "/";
        }
        return region;
    }

    /**
     * Text after the first " *" or, failing that, after the first "*", e.g. "Mira 5 *3" gives "3";
     * "" when there is no star or no text. AddressBeforeCreating reads its entrance from this.
     */
    String getStarSuffix() {
        String starSuffix = "";
        if (address != null) {
            if (address.contains(" *")) {
                starSuffix = address.substring(address.indexOf(" *") + 2);
            } else if (address.contains("*")) {
                starSuffix = address.substring(address.indexOf("*") + 1);
            }
        }
        return starSuffix;
    }

    @Override
    public String toString() {
        return "AddressAfterCreating{tmAddress='" + address + '\'' + ", lat=" + latitude + ", lon=" + longitude + '}';
    }

    public int getStopDuration() {
        return stopDuration;
    }

    public String getStopTime() {
        return stopTime;
    }

    public String getAddress() {
        return address;
    }
}
