package ru.zenrenix.taxophone.core.company;

import android.text.TextUtils;

import ru.zenrenix.taxophone.core.company.models.CompanyDetails;
import ru.zenrenix.taxophone.core.company.models.TmInfo;
import ru.zenrenix.taxophone.core.company.models.VtmInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;

/**
 * What the drawer shows of the company of a section, read from TaxiCompanyProvider's cache and the
 * catalogue.
 */
public class CompanyInfoProvider {
    private static CompanyInfoProvider instance;

    public static CompanyInfoProvider getInstance() {
        if (instance == null) {
            instance = new CompanyInfoProvider();
        }
        return instance;
    }

    public String getTariffs(TmKeyInfo section) {
        return section != null ? TaxiCompanyProvider.getInstance().getTariffsText(section) : null;
    }

    /**
     * The brand the active company shows instead of its name, or null.
     */
    public String getCustomBrandName() {
        CompanyDetails details = TaxiCompanyProvider.getInstance().getCachedEntry(null).getDetails();
        return details != null ? details.getBrandName() : null;
    }

    /**
     * Null until the company's details have been loaded; the name is the section's company name.
     */
    public VtmInfo getVtmInfo(TmKeyInfo section) {
        if (section == null || TaxiCompanyProvider.getInstance().getCachedEntry(section).getDetails() == null) {
            return null;
        }
        String name = !TextUtils.isEmpty(section.getCompanyName()) ? section.getCompanyName() : section.getTitle();
        return new VtmInfo(new TmInfo(name));
    }
}
