/*
 * Holds one parsed attribution result as an immutable value: the ids of the attribution chain as
 * nullable Longs, the text fields as Strings, and three flags. Both constructors end in the full
 * one, which turns every null String into "", so every String getter returns non-null while an
 * absent numeric id stays null. The short constructor fills only identity, campaign and flag
 * fields and leaves the rest at null or "". toString prints every field, including the raw JSON
 * and the attribution token, so anything that logs this object records them in full.
 */
package com.sytaza.attribution.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Parsed attribution API result.
 */
public final class AttributionData {
    /**
     * Source JSON text kept next to the parsed fields; "" when null was passed.
     */
    private final String rawJson;
    private final String clickId;
    private final String attributionToken;
    private final String appCode;
    private final String campaignCode;
    /**
     * Id fields from here to tenantId stay nullable: null means absent, while the String fields
     * are never null after construction.
     */
    private final Long appId;
    private final Long channelId;
    private final Long campaignId;
    private final Long streamId;
    private final Long adsetId;
    private final Long adId;
    private final Long offerId;
    private final Long landingId;
    private final Long affiliateId;
    private final Long tenantId;
    private final String landingChannelCode;
    private final String redirectUrl;
    private final String actionType;
    private final String packageUrl;
    private final String country;
    private final String regionCode;
    private final String city;
    private final String os;
    /**
     * Nullable like the ids and stored exactly as passed, with no range check.
     */
    private final Long clickTime;
    private final String adParamsJson;
    private final String appInstanceId;
    private final String attributionMethod;
    /**
     * The three flags are set only from constructor arguments; none is derived from the other
     * fields.
     */
    private final boolean organic;
    private final boolean clickConsumed;
    private final boolean idempotentReplay;

    /**
     * Shorter form for results that carry only identity and campaign fields. appInstanceId comes
     * second here but near the end of the full constructor, so two String arguments swapped by
     * position still compile. channelId, streamId, adsetId, adId, offerId, landingId, affiliateId
     * and clickTime become null; landingChannelCode through os, and adParamsJson, become "".
     */
    public AttributionData(
            @NonNull String rawJson,
            @NonNull String appInstanceId,
            @NonNull String clickId,
            @NonNull String attributionToken,
            @NonNull String appCode,
            @NonNull String campaignCode,
            @Nullable Long appId,
            @Nullable Long campaignId,
            @Nullable Long tenantId,
            @NonNull String attributionMethod,
            boolean organic,
            boolean clickConsumed,
            boolean idempotentReplay
    ) {
        // Arguments follow the full constructor's order, so each null or "" below lands in the
        // field at that position; for example the first null after appId is channelId and the lone
        // null among the "" values is clickTime.
        this(
                rawJson,
                clickId,
                attributionToken,
                appCode,
                campaignCode,
                appId,
                null,
                campaignId,
                null,
                null,
                null,
                null,
                null,
                null,
                tenantId,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                null,
                "",
                appInstanceId,
                attributionMethod,
                organic,
                clickConsumed,
                idempotentReplay
        );
    }

    /**
     * Full constructor taking every field in declaration order. Nullable Longs are stored as
     * given; each String goes through nonNull, so passing null for city makes getCity() return ""
     * rather than null.
     */
    public AttributionData(
            @NonNull String rawJson,
            @NonNull String clickId,
            @NonNull String attributionToken,
            @NonNull String appCode,
            @NonNull String campaignCode,
            @Nullable Long appId,
            @Nullable Long channelId,
            @Nullable Long campaignId,
            @Nullable Long streamId,
            @Nullable Long adsetId,
            @Nullable Long adId,
            @Nullable Long offerId,
            @Nullable Long landingId,
            @Nullable Long affiliateId,
            @Nullable Long tenantId,
            @NonNull String landingChannelCode,
            @NonNull String redirectUrl,
            @NonNull String actionType,
            @NonNull String packageUrl,
            @NonNull String country,
            @NonNull String regionCode,
            @NonNull String city,
            @NonNull String os,
            @Nullable Long clickTime,
            @NonNull String adParamsJson,
            @NonNull String appInstanceId,
            @NonNull String attributionMethod,
            boolean organic,
            boolean clickConsumed,
            boolean idempotentReplay
    ) {
        this.rawJson = nonNull(rawJson);
        this.clickId = nonNull(clickId);
        this.attributionToken = nonNull(attributionToken);
        this.appCode = nonNull(appCode);
        this.campaignCode = nonNull(campaignCode);
        // Ids are stored without normalization, so 0 and null stay distinct values.
        this.appId = appId;
        this.channelId = channelId;
        this.campaignId = campaignId;
        this.streamId = streamId;
        this.adsetId = adsetId;
        this.adId = adId;
        this.offerId = offerId;
        this.landingId = landingId;
        this.affiliateId = affiliateId;
        this.tenantId = tenantId;
        this.landingChannelCode = nonNull(landingChannelCode);
        this.redirectUrl = nonNull(redirectUrl);
        this.actionType = nonNull(actionType);
        this.packageUrl = nonNull(packageUrl);
        this.country = nonNull(country);
        this.regionCode = nonNull(regionCode);
        this.city = nonNull(city);
        this.os = nonNull(os);
        this.clickTime = clickTime;
        this.adParamsJson = nonNull(adParamsJson);
        this.appInstanceId = nonNull(appInstanceId);
        this.attributionMethod = nonNull(attributionMethod);
        this.organic = organic;
        this.clickConsumed = clickConsumed;
        this.idempotentReplay = idempotentReplay;
    }

    @NonNull
    public String getActionType() {
        return actionType;
    }

    @Nullable
    public Long getAdId() {
        return adId;
    }

    @NonNull
    public String getAdParamsJson() {
        return adParamsJson;
    }

    @Nullable
    public Long getAdsetId() {
        return adsetId;
    }

    @Nullable
    public Long getAffiliateId() {
        return affiliateId;
    }

    @NonNull
    public String getAppCode() {
        return appCode;
    }

    @Nullable
    public Long getAppId() {
        return appId;
    }

    @NonNull
    public String getAppInstanceId() {
        return appInstanceId;
    }

    @NonNull
    public String getAttributionMethod() {
        return attributionMethod;
    }

    @NonNull
    public String getAttributionToken() {
        return attributionToken;
    }

    @NonNull
    public String getCampaignCode() {
        return campaignCode;
    }

    @Nullable
    public Long getCampaignId() {
        return campaignId;
    }

    @Nullable
    public Long getChannelId() {
        return channelId;
    }

    @NonNull
    public String getCity() {
        return city;
    }

    @NonNull
    public String getClickId() {
        return clickId;
    }

    /**
     * Null when the short constructor built this object or no click time was passed.
     */
    @Nullable
    public Long getClickTime() {
        return clickTime;
    }

    @NonNull
    public String getCountry() {
        return country;
    }

    @NonNull
    public String getLandingChannelCode() {
        return landingChannelCode;
    }

    @Nullable
    public Long getLandingId() {
        return landingId;
    }

    @Nullable
    public Long getOfferId() {
        return offerId;
    }

    @NonNull
    public String getOs() {
        return os;
    }

    @NonNull
    public String getPackageUrl() {
        return packageUrl;
    }

    /**
     * Returns the JSON text that was passed in, or "" for null; it is not rebuilt from the parsed
     * fields.
     */
    @NonNull
    public String getRawJson() {
        return rawJson;
    }

    @NonNull
    public String getRedirectUrl() {
        return redirectUrl;
    }

    @NonNull
    public String getRegionCode() {
        return regionCode;
    }

    @Nullable
    public Long getStreamId() {
        return streamId;
    }

    @Nullable
    public Long getTenantId() {
        return tenantId;
    }

    /**
     * The three flag getters return the constructor arguments unchanged.
     */
    public boolean isClickConsumed() {
        return clickConsumed;
    }

    public boolean isIdempotentReplay() {
        return idempotentReplay;
    }

    public boolean isOrganic() {
        return organic;
    }

    /**
     * Lists all 30 fields in declaration order; Strings are quoted and ids and flags are not, so a
     * null id prints as null and an empty String as ''.
     */
    @NonNull
    @Override
    public String toString() {
        return "AttributionData{" +
                "rawJson='" + rawJson + '\'' +
                ", clickId='" + clickId + '\'' +
                ", attributionToken='" + attributionToken + '\'' +
                ", appCode='" + appCode + '\'' +
                ", campaignCode='" + campaignCode + '\'' +
                ", appId=" + appId +
                ", channelId=" + channelId +
                ", campaignId=" + campaignId +
                ", streamId=" + streamId +
                ", adsetId=" + adsetId +
                ", adId=" + adId +
                ", offerId=" + offerId +
                ", landingId=" + landingId +
                ", affiliateId=" + affiliateId +
                ", tenantId=" + tenantId +
                ", landingChannelCode='" + landingChannelCode + '\'' +
                ", redirectUrl='" + redirectUrl + '\'' +
                ", actionType='" + actionType + '\'' +
                ", packageUrl='" + packageUrl + '\'' +
                ", country='" + country + '\'' +
                ", regionCode='" + regionCode + '\'' +
                ", city='" + city + '\'' +
                ", os='" + os + '\'' +
                ", clickTime=" + clickTime +
                ", adParamsJson='" + adParamsJson + '\'' +
                ", appInstanceId='" + appInstanceId + '\'' +
                ", attributionMethod='" + attributionMethod + '\'' +
                ", organic=" + organic +
                ", clickConsumed=" + clickConsumed +
                ", idempotentReplay=" + idempotentReplay +
                '}';
    }

    /**
     * Maps null to "" and returns any other value unchanged, including blank ones such as "  ".
     */
    private static String nonNull(@Nullable String value) {
        return value == null ? "" : value;
    }
}
