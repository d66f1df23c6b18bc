/*
 * Gson fills the protected fields from each crew-type entry of the server's list, matching them by
 * their SerializedName keys. Gson creates the object through the default constructor, so a key the
 * server omits keeps the field's initial value: false for most flags, true for selectable,
 * available and active. Getters expose the fields. Some turn nulls into defaults: name, category
 * and image URL become empty, and a missing group type becomes NORMAL. The transient fields are
 * set only on the client, by subclasses or setters. Two types are equal when their id and group id
 * both match. Static helpers turn Base64 data or drawable resources into bitmaps.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A tariff (crew group) of the company as the server sends it in the crew types list. A type
 * may belong to a super group (superGroupId holds the group id of that super group), and the
 * group type tells whether it is a plain tariff, a super group or a partner page.
 */
public class CrewType {

    /**
     * Gson maps the group_type strings through these SerializedName values. A string it does not
     * recognise leaves the field null, which getGroupProperties then reads as NORMAL.
     */
    public enum CrewGroupProperties {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("super_group")
        SUPER_GROUP,
        @SerializedName("partner")
        PARTNER,
        @SerializedName("frame_partner")
        FRAME_PARTNER
    }

    /**
     * The id is boxed, so an entry without an id stays null; equals and hashCode handle that
     * through Objects.
     */
    @SerializedName("id")
    protected Integer id;

    @SerializedName("crew_group_id")
    protected Integer groupId;

    /**
     * Kept as a string. A null or empty value means no super group, as hasSuperGroup checks.
     */
    @SerializedName("super_group_id")
    protected String superGroupId;

    @SerializedName("group_type")
    protected CrewGroupProperties groupProperties;

    @SerializedName("name")
    protected String name;

    @SerializedName("title")
    protected String title;

    @SerializedName("description")
    protected String description;

    @SerializedName("category")
    protected String category;

    @SerializedName("cars")
    protected String cars;

    /**
     * Zero when absent. isFree reads this together with withoutCost.
     */
    @SerializedName("min_cost")
    protected double minCost;

    @SerializedName("image")
    protected String image;

    @SerializedName("image_url")
    protected String imageUrl;

    @SerializedName("url")
    protected String url;

    @SerializedName("site_url")
    protected String siteUrl;

    @SerializedName("html")
    protected String html;

    @SerializedName("phone")
    protected String phone;

    @SerializedName("phone_info")
    protected String phoneInfo;

    @SerializedName("is_special_transport")
    protected boolean specialTransport;

    @SerializedName("is_cashless")
    protected boolean cashless;

    @SerializedName("is_courier")
    protected boolean courier;

    @SerializedName("is_order_crew_type")
    protected boolean orderCrewType;

    @SerializedName("is_fixed_cost")
    protected boolean fixedCost;

    @SerializedName("is_without_cost")
    protected boolean withoutCost;

    @SerializedName("is_hourly")
    protected boolean hourly;

    @SerializedName("is_scheduled")
    protected boolean scheduled;

    @SerializedName("pre_order_only")
    protected boolean preOrderOnly;

    @SerializedName("arrival_not_required")
    protected boolean arrivalNotRequired;

    @SerializedName("allow_address_edit")
    protected boolean addressEditAllowed;

    @SerializedName("allow_route_edit")
    protected boolean routeEditAllowed;

    @SerializedName("affects_cost")
    protected boolean affectsCost;

    @SerializedName("any_of_group")
    protected boolean anyOfGroup;

    @SerializedName("excluded_from_template")
    protected boolean excludedFromTemplate;

    @SerializedName("search_required")
    protected boolean searchRequired;

    @SerializedName("search_stoppable")
    protected boolean searchStoppable;

    @SerializedName("selectable")
    protected boolean selectable = true;

    @SerializedName("without_tariff")
    protected boolean withoutTariff;

    @SerializedName("absent_in_city")
    protected boolean absentInCity;

    @SerializedName("has_apartments")
    protected boolean apartments;

    @SerializedName("available")
    protected boolean available = true;

    @SerializedName("active")
    protected boolean active = true;

    @SerializedName("is_default")
    protected boolean isDefault;

    @SerializedName("combined")
    protected boolean combined;

    /**
     * The transient fields are skipped by Gson in both directions: a server entry never sets them,
     * and they never reach JSON.
     */
    protected transient boolean fake;

    // Set on the client: the crew groups an aggregate type (such as "all crews") stands for, and
    // the options chosen for a custom type.
    protected transient List<Integer> crewTypeIds = new ArrayList<>();
    protected transient List<Requirement> options = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public String getSuperGroupId() {
        return superGroupId;
    }

    public boolean hasSuperGroup() {
        return !TextUtils.isEmpty(superGroupId);
    }

    /**
     * A type without a group type from the server is a plain tariff.
     */
    public CrewGroupProperties getGroupProperties() {
        // Example: an entry with no group_type, or one Gson could not map, reports NORMAL, so
        // isSuperGroup and isGroupType both return false for it.
        return groupProperties != null ? groupProperties : CrewGroupProperties.NORMAL;
    }

    public boolean isSuperGroup() {
        return getGroupProperties() == CrewGroupProperties.SUPER_GROUP;
    }

    /**
     * Partner groups show the partner's page instead of a tariff.
     */
    public boolean isGroupType() {
        // Both partner kinds count. A super group does not pass this test.
        return getGroupProperties() == CrewGroupProperties.PARTNER
                || getGroupProperties() == CrewGroupProperties.FRAME_PARTNER;
    }

    public String getName() {
        // Never null, so callers can show or compare the name without checks.
        return name != null ? name : "";
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category != null ? category : "";
    }

    public String getCars() {
        return cars;
    }

    public double getMinCost() {
        return minCost;
    }

    /**
     * Returns the same value as getMinCost.
     */
    public double getMinimalCost() {
        return minCost;
    }

    public boolean isFree() {
        // Both conditions must hold. A type with withoutCost set but a min_cost of 150 is not
        // free; the same type with min_cost 0 is.
        return minCost <= 0 && withoutCost;
    }

    public String getImage() {
        return image;
    }

    public String getImageUrl() {
        return imageUrl != null ? imageUrl : "";
    }

    public String getUrl() {
        return url;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getHtml() {
        return html;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneInfo() {
        return phoneInfo;
    }

    public boolean isSpecialTransport() {
        return specialTransport;
    }

    /**
     * A passenger tariff is any tariff that is not special transport.
     */
    public boolean isPassengerType() {
        return !specialTransport;
    }

    public boolean isRegular() {
        // Excludes special transport, super groups and both partner kinds. An entry with no
        // group_type and is_special_transport false is regular.
        return !specialTransport && !isSuperGroup() && !isGroupType();
    }

    public boolean isCashlessType() {
        return cashless;
    }

    public boolean isCourierType() {
        return courier;
    }

    public boolean isOrderCrewType() {
        return orderCrewType;
    }

    /**
     * This getter and the next three all read the same fixedCost flag.
     */
    public boolean isFixedCost() {
        return fixedCost;
    }

    public boolean isFixedPrice() {
        return fixedCost;
    }

    public boolean isPriceExact() {
        return fixedCost;
    }

    public boolean isExactPrice() {
        return fixedCost;
    }

    public boolean isWithoutCost() {
        return withoutCost;
    }

    public boolean isHourly() {
        return hourly;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public boolean isPreOrderOnly() {
        return preOrderOnly;
    }

    public boolean isArrivalNotRequired() {
        return arrivalNotRequired;
    }

    public boolean allowsAddressEdit() {
        return addressEditAllowed;
    }

    public boolean allowsRouteEdit() {
        return routeEditAllowed;
    }

    public boolean affectsCost() {
        return affectsCost;
    }

    public boolean isAnyOfGroup() {
        return anyOfGroup;
    }

    public boolean isExcludedFromTemplate() {
        return excludedFromTemplate;
    }

    public boolean isSearchRequired() {
        return searchRequired;
    }

    public boolean isSearchStoppable() {
        return searchStoppable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isWithoutTariff() {
        return withoutTariff;
    }

    public boolean isAbsentInCity() {
        return absentInCity;
    }

    public boolean hasApartments() {
        return apartments;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isCrewTypeActive() {
        return active;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isCombined() {
        return combined;
    }

    /**
     * True for types made on the client (such as the "all crews" choice), not sent by the server.
     */
    public boolean isFake() {
        return fake;
    }

    /**
     * The crew groups this type stands for. Empty for a plain type.
     */
    public List<Integer> getCrewTypeIds() {
        // Returns the stored list itself, so a caller that changes it changes this type.
        return crewTypeIds;
    }

    public void setCrewTypeIds(List<Integer> ids) {
        // Copies the input, so later changes to the caller's list do not show up here. A null
        // argument gives an empty list.
        crewTypeIds = ids != null ? new ArrayList<>(ids) : new ArrayList<>();
    }

    /**
     * Makes this type stand for the crew groups of the given types.
     */
    public void setCrewTypes(List<CrewType> types) {
        // Collects group ids rather than ids, skipping null types and types with no group id. For
        // example, types with group ids 3, null and 7 give [3, 7].
        List<Integer> ids = new ArrayList<>();
        if (types != null) {
            for (CrewType type : types) {
                if (type != null && type.getGroupId() != null) {
                    ids.add(type.getGroupId());
                }
            }
        }
        // The previous list is replaced, not added to.
        crewTypeIds = ids;
    }

    public void setOptions(List<Requirement> options) {
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<>();
    }

    /**
     * Two types are the same when both id and group id match.
     */
    public boolean equals(CrewType other) {
        // Objects.equals treats two nulls as a match, so two entries that both lack an id and a
        // group id count as equal.
        return other != null && Objects.equals(id, other.id) && Objects.equals(groupId, other.groupId);
    }

    @Override
    public boolean equals(Object obj) {
        // Delegates to the typed overload, so a subclass instance equals any CrewType that has the
        // same id and group id.
        return obj instanceof CrewType && equals((CrewType) obj);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps HashMap and HashSet lookups
        // consistent with equality.
        return Objects.hash(id, groupId);
    }

    /**
     * Decodes a Base64 image from the server. Null or broken data gives null.
     */
    public static Bitmap decodeImage(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // below. Bytes that are valid Base64 but not an image make decodeByteArray return null
            // instead.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The marker bitmap for a map style, which is a drawable resource id.
     */
    public static Bitmap fromStyle(int drawableId) {
        return getIconBitmap(drawableId);
    }

    /**
     * Draws a drawable resource (bitmap or vector) into a bitmap. An unknown id gives null.
     */
    public static Bitmap getIconBitmap(int iconId) {
        Drawable drawable = ContextCompat.getDrawable(TaxophoneApplication.instance(), iconId);
        if (drawable == null) {
            return null;
        }
        // A bitmap drawable already holds a bitmap, and that bitmap is returned directly.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1. Clamping to 1 stops createBitmap from
        // throwing on a zero or negative size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds must come before draw. The default bounds are empty, so without this call
        // nothing would be painted.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
