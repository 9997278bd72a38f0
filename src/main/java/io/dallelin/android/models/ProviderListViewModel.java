/*
 * Builds the sign-in provider choices once, when the view model is created, and keeps both the
 * provider list and the enterprise configs it came from.
 */
package io.dallelin.android.models;

import androidx.lifecycle.ViewModel;

import io.dallelin.android.R;

import java.util.ArrayList;
import java.util.List;

import managers.CanaryCoreEnterpriseManager;

import objects.CCEnterpriseConfig;
import objects.CCProvider;
import objects.enumerations.LoginType;

import resource.LocalStrings;

import shared.CCLocalizationManager;

public class ProviderListViewModel extends ViewModel {

    List<CCProvider> providerList;
    ArrayList<CCEnterpriseConfig> configList;


    public ProviderListViewModel() {
        super();
        providerList = providers();
    }

    /**
     * Enterprise configs come first, one provider each, then the fixed providers, with the
     * localized Other entry using LOGIN_ANY last; configList is filled here as a side effect.
     */
    private ArrayList providers() {
        ArrayList list = new ArrayList();

        configList = CanaryCoreEnterpriseManager.kEnterprise().configs();
        for (CCEnterpriseConfig config : configList) {
            list.add(new CCProvider(config));
        }

        list.add(new CCProvider("Gmail", R.drawable.a_google, LoginType.LOGIN_GMAIL));
        list.add(new CCProvider("iCloud", R.drawable.a_icloud, LoginType.LOGIN_ICLOUD));
        list.add(new CCProvider("Outlook", R.drawable.a_outlook, LoginType.LOGIN_OUTLOOK));
        list.add(new CCProvider("Exchange", R.drawable.a_exchange, LoginType.LOGIN_EXCHANGE));
        list.add(new CCProvider("Office365", R.drawable.a_office365, LoginType.LOGIN_OFFICE365));
        list.add(new CCProvider("Yahoo", R.drawable.a_yahoo, LoginType.LOGIN_YAHOO));
        list.add(new CCProvider(CCLocalizationManager.STR(LocalStrings.Other), R.drawable.a_icloud, LoginType.LOGIN_ANY));

        return list;
    }

    /**
     * Returns the configs read during construction, not a fresh read.
     */
    public ArrayList getConfigList() {
        return configList;
    }

    public List<CCProvider> getProviderList() {
        return providerList;
    }
}
