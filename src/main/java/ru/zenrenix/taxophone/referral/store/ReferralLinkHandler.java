/*
 * Reads app deep links and later resolves the referral code a link carried. handleLink switches on
 * the "t" query value: "p" fills AppNotice, "r" stores the code ("rc") and company key ("vk") and
 * marks the app as opened from a link, and any other non-empty value stores a route in RideState
 * and records the type. checkReferralStatus then runs its checks in a fixed order and returns a
 * status string, clearing or applying the stored link code along the way. buildWrongVtmMessage
 * writes the warning for the company-mismatch case.
 */
package ru.zenrenix.taxophone.referral.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.promocode.AppNotice;
import ru.zenrenix.taxophone.promocode.RideState;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;
import ru.zenrenix.taxophone.referral2.PromoCodeStorage;
import ru.zenrenix.taxophone.referral2.ReferralHelper;

public class ReferralLinkHandler {

    //Private

    private boolean isVtmMatching() {
        String link = PromoCodeStorage.getRefLinkVtm();
        String vtm = GroupManager.getInstance().getActiveSectionName();
        // An exact, case-sensitive match between the link's company key and the name of the active
        // section.
        return link.equals(vtm);
    }

    /**
     * "pid" and "pic" become the caption and subtitle. The coordinates come as "lat,lon":
     * "55.75,37.61" sets both values, while a value with one or three parts, or with a non-number
     * part, leaves both unset. The address text is still stored either way.
     */
    private void handleRouteParams(final Uri intent) {
        String caption = intent.getQueryParameter("pid");
        RideState.getInstance().setCaption(caption);

        String subtitle = intent.getQueryParameter("pic");
        RideState.getInstance().setSubtitle(subtitle);

        AddressBeforeCreating position = new AddressBeforeCreating();
        position.setAddress(intent.getQueryParameter("from_str"));
        String fromCoord = intent.getQueryParameter("from_coord");
        if (fromCoord != null) {
            String[] coords = fromCoord.split(",");
            if (coords.length == 2) {
                try {
                    final Double latitude = Double.valueOf(coords[0]);
                    final Double longitude = Double.valueOf(coords[1]);
                    position.setLatitude(latitude);
                    position.setLongitude(longitude);
                } catch (NumberFormatException ignored) {
                    // Non-numeric parts leave the coordinates unset.
                }
            }
        }
        // Both ends are tagged with source "map" and stored even when they have no coordinates.
        position.setSource("map");
        RideState.getInstance().setPosition(position);

        AddressBeforeCreating destination = new AddressBeforeCreating();
        destination.setAddress(intent.getQueryParameter("to_str"));
        String toCoord = intent.getQueryParameter("to_coord");
        if (toCoord != null) {
            String[] coords = toCoord.split(",");
            if (coords.length == 2) {
                try {
                    final Double latitude = Double.valueOf(coords[0]);
                    final Double longitude = Double.valueOf(coords[1]);
                    destination.setLatitude(latitude);
                    destination.setLongitude(longitude);
                } catch (NumberFormatException ignored) {
                    // Non-numeric parts leave the coordinates unset.
                }
            }
        }
        destination.setSource("map");
        RideState.getInstance().setDestination(destination);

        String groupId = intent.getQueryParameter("gid");
        if (groupId != null) {
            try {
                // "gid" is read as whole minutes, for example "7" gives 7.
                RideState.getInstance().setEtaMinutes(Integer.valueOf(groupId));
            } catch (NumberFormatException ignored) {
                // A non-numeric value is ignored.
            }
        }
    }

    private void handleProfileParams(final Uri intent) {
        String title = intent.getQueryParameter("pid");
        AppNotice.getInstance().setTitle(title);

        String description = intent.getQueryParameter("pic");
        AppNotice.getInstance().setDescription(description);
    }

    private void handleReferralCodes(final Uri intent) {
        PromoCodeStorage.setLinkCodeFromIntent(intent.getQueryParameter("rc"));
        PromoCodeStorage.setLinkVtmFromIntent(intent.getQueryParameter("vk"));
    }


    //Public

    public String buildWrongVtmMessage(final Context context) {
        final String vtmCode = PromoCodeStorage.getRefLinkVtm();
        final String vtmName = GroupManager.getInstance().getSectionDescription(vtmCode);

        // The company's description is placed into the base text. The item list is added only when
        // there is one, joined with ", " using each item's toString.
        String message = String.format(context.getString(R.string.provider_referral_wrong_vtm), vtmName);

        final List<VtmCrew> vtms = GroupManager.getInstance().getSectionItems(vtmCode);
        if (vtms != null && !vtms.isEmpty()) {
            final String elements = TextUtils.join(", ", vtms);
            message += String.format(context.getString(R.string.provider_referral_wrong_vtm_append), elements);
        }

        return message;
    }

    public void handleLink(final Intent intent) {
        final Uri data = intent.getData();
        if (data != null) {
            String type = data.getQueryParameter("t");
            // A missing or empty "t" stores nothing; this check also keeps the switch below from
            // seeing null.
            if (TextUtils.isEmpty(type)) {
                return;
            }

            // Any type other than referral or profile is treated as a route link
            switch (type) {
                // These named cases share the default branch, so they behave like any unrecognised
                // type.
                case "ct":
                case "2gis":
                case "OpenAPI":
                default:
                    handleRouteParams(data);
                    PromoCodeStorage.setLinkType(type);
                    break;
                case "p":
                    handleProfileParams(data);
                    break;
                case "r":
                    handleReferralCodes(data);
                    PromoCodeStorage.setOpenedFromLink(true);
                    break;
            }
        }
    }

    /**
     * Moves the link code into the invite code and clears the link data, but only when no referral
     * is available yet; otherwise the link is left in place.
     */
    public void applyStoredReferral() {
        final String link = PromoCodeStorage.getRefLinkCode();
        final boolean hasReferral = ReferralHelper.isReferralAvailable();
        if (!TextUtils.isEmpty(link) && !hasReferral) {
            PromoCodeStorage.setInvitePromoCode(link);
            PromoCodeStorage.clearRefLinks();
        }
    }

    public String checkReferralStatus() {
        if (!PromoCodeStorage.wasOpenedFromLink()) {
            return "REF_NOT_OPENED_FROM_LINK";
        }

        if (!isVtmMatching()) {
            // The link's company stays for the warning, which names it.
            PromoCodeStorage.setLinkCodeFromIntent("");
            return "REF_WRONG_VTM";
        }

        final AuthManager authManager = AuthManager.getInstance();
        final boolean authorized = authManager.hasStoredToken();
        // The link is kept, so the same check can succeed after login.
        if (!authorized) {
            return "REF_NOT_AUTH";
        }

        final boolean hasReferral = ReferralHelper.isReferralAvailable();
        if (hasReferral) {
            // The client already has a referral, so the link code is dropped.
            PromoCodeStorage.clearRefLinks();
            return "REF_ALREADY_USED";
        }

        applyStoredReferral();
        return "REF_OKAY";
    }
}
