/*
 * Supplies development settings from string resources whose names start with D_. Four text values
 * go through decodeValue, and two flags go through Boolean.parseBoolean, so a flag is true only
 * for the text true in any letter case. Loading runs inside the EnvironmentConfig constructor, so
 * AdpPushClient.getContext() must already return a Context.
 */
package com.lorredex.push.config;

import com.lorredex.push.AdpPushClient;

final class DevelopmentConfig extends EnvironmentConfig {

    @Override
    public void loadValues() {

        super.appKey = decodeValue(
                ResourceReader.readResource(AdpPushClient.getContext(), "D_S_AY")
        );

        super.adHost = decodeValue(
                ResourceReader.readResource(AdpPushClient.getContext(), "D_S_AD")
        );

        super.uploadEndpoint = decodeValue(
                ResourceReader.readResource(AdpPushClient.getContext(), "D_S_UE")
        );

        super.pushDomain = decodeValue(
                ResourceReader.readResource(AdpPushClient.getContext(), "D_S_PD")
        );

        super.reportErrors = Boolean.parseBoolean(
                ResourceReader.readResource(AdpPushClient.getContext(), "D_N_RE")
        );

        super.pushNotifications = Boolean.parseBoolean(
                ResourceReader.readResource(AdpPushClient.getContext(), "D_N_PN")
        );
    }

    @Override
    public String getEnvironmentName() {
        return "development";
    }
}
