/*
 * Builds referral texts and reads referral settings from CostEstimateRepository. The share text
 * fills a configured template with the code and the formatted referral bonus, and may append a
 * promo link. Bonus sums go through formatBonus, which applies a configured format string or falls
 * back to a truncated whole number. Notice settings are clamped to a fixed range.
 */
package ru.zenrenix.taxophone.referral2;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.NumberFormat;
import java.util.Locale;

import ru.zenrenix.taxophone.core.analytics.events.FirebaseTracker;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.core.config.CostEstimateRepository;

public class ReferralBonusFormatter
{
    @NonNull
    private static String buildReferralText(@NonNull String code)
    {
        var referralFormat = getReferralFormat();
        // A missing template gives an empty base text; every %code and %bonus occurrence is
        // replaced.
        var referralText = (referralFormat == null ? "" : referralFormat).replace("%code", code).replace("%bonus", getReferralBonusText());

        // The shared-links URL is only checked for presence here. The appended link comes from
        // FirebaseTracker.promoLink with the code as its only argument.
        if (!isLinksSharingEnabled() || TextUtils.isEmpty(getSharedLinksUrl()))
        {
            return referralText;
        }

        var sharedLinksText = String.format(FirebaseTracker.promoLink, code);

        return referralText + " " + sharedLinksText;
    }

    private static String formatBonus(double bonusSum)
    {
        String numberFormat = CostEstimateRepository.getInstance().getString("float_format");

        if (numberFormat == null || numberFormat.isEmpty())
        {
            // по умолчанию число, усечённое до целого
            int bonusResult = Double.valueOf(bonusSum).intValue();
            NumberFormat format = NumberFormat.getInstance();

            return format.format(bonusResult);
        }

        // по заданному формату
        Locale locale = LocaleProvider.getInstance().getNumberLocale();
        // The configured string is a java.util.Formatter pattern with the bonus as its only
        // argument. For example, "%.2f" gives 150.75 in an English number locale and 150,75 in a
        // Russian one.
        numberFormat = String.format(locale, numberFormat, bonusSum);

        return numberFormat;
    }

    public static String getInstructionsText()
    {
        String instructions = CostEstimateRepository.getInstance().getString("referal_code_instuctions");
        // No configured instructions give an empty string; otherwise each %bonus becomes the
        // formatted referral bonus.
        if (instructions == null)
        {
            return "";
        }

        return instructions.replace("%bonus", formatBonus(getReferralBonusSum()));
    }

    @Nullable
    private static String getReferralFormat()
    {
        return CostEstimateRepository.getInstance().getString("referral_code_format");
    }

    @Nullable
    private static String getSharedLinksUrl()
    {
        return CostEstimateRepository.getInstance().getString("shared_links_url");
    }

    /**
     * Текст по формату реферального кода; при включенном обмене ссылками к нему добавляется ссылка.
     *
     * @return текст, готовый для поделиться
     */
    @NonNull
    public static String getShareText(@NonNull String code)
    {
        return buildReferralText(code);
    }

    public static long getNoticeAfterShareOfDay()
    {
        // Each notice value is read as a long and clamped before it is returned.
        long sum = CostEstimateRepository.getInstance().getLong("notice_referral_code_after_share_of_day");
        return clampBonus(sum);
    }

    public static long getNoticeOfDay()
    {
        long sum = CostEstimateRepository.getInstance().getLong("notice_referral_code_of_day");
        return clampBonus(sum);
    }

    public static long getNoticeOfOrder()
    {
        long sum = CostEstimateRepository.getInstance().getLong("notice_referral_code_of_order");
        return clampBonus(sum);
    }

    private static long clampBonus(long sum)
    {
        // Keeps values within 0 to 1000: 5000 becomes 1000 and -3 becomes 0.
        return Math.max(0, Math.min(1000, sum));
    }

    public static double getReferralBonusSum()
    {
        // Also the value substituted for %bonus in both the share text and the instructions.
        return CostEstimateRepository.getInstance().getDouble("referral_bonus_sum");
    }

    /**
     * @return {@link #getReferralBonusSum()} c форматированием
     */
    public static String getReferralBonusText()
    {
        double bonusSum = getReferralBonusSum();
        return formatBonus(bonusSum);
    }

    private static double getReferrerBonusSum()
    {
        return CostEstimateRepository.getInstance().getDouble("referrer_bonus_sum");
    }

    /**
     * @return {@link #getReferrerBonusSum()} c форматированием
     */
    public static String getReferrerBonusText()
    {
        double bonusSum = getReferrerBonusSum();
        return formatBonus(bonusSum);
    }

    public static boolean isAppRatingEnabled()
    {
        // The setting is stored negated, so a false value leaves rating enabled.
        boolean appRatingDisabled = CostEstimateRepository.getInstance().getBoolean("disable_app_rating_in_markets");

        return !appRatingDisabled;
    }

    private static boolean isLinksSharingEnabled()
    {
        // Checked only by buildReferralText, together with a non-empty shared links URL.
        return CostEstimateRepository.getInstance().getBoolean("use_links_sharing");
    }

    public static boolean isReferralSystemEnabled()
    {
        boolean useReferralSystem = CostEstimateRepository.getInstance().getBoolean("use_referral_system");

        return useReferralSystem;
    }
}
