/*
 * Holds one Wi-Fi access point's settings: SSID, key, an enable flag, wireless mode,
 * authentication type, encryption type and channel. getData copies every field from another ApInfo
 * into this one. isContentEquals compares the same seven fields, so both methods must change
 * together when a field is added.
 */
package com.renrato.Common.Device;

public class ApInfo
{
    /**
     * Both strings start empty rather than null, so getData and isContentEquals can call methods
     * on them in a fresh instance.
     */
    private String ssid = "";
    private String apKey = "";

    //配置是否有效
    private byte para_en = 0;

    //无线工作模式
    private byte wifi_mode = 2;

    //认证模式
    private byte authType = 0;

    //加密模式
    private byte cryptType = 0;

    //ap 信道号
    private byte ch = 0;

    public String getSsid()
    {
        return ssid;
    }

    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    public String getApKey()
    {
        return apKey;
    }

    public void setApKey(String apKey)
    {
        this.apKey = apKey;
    }

    public byte getParaEn()
    {
        return this.para_en;
    }

    public void setParaEn(byte para_en)
    {
        this.para_en = para_en;
    }

    public byte getWifi_mode()
    {
        return this.wifi_mode;
    }

    public void setWifi_mode(byte wifi_mode)
    {
        this.wifi_mode = wifi_mode;
    }

    public byte getAuthType()
    {
        return this.authType;
    }

    public void setAuthType(byte authType)
    {
        this.authType = authType;
    }

    public byte getCryptType()
    {
        return this.cryptType;
    }

    public void setCryptType(byte cryptType)
    {
        this.cryptType = cryptType;
    }

    public byte getCh()
    {
        return this.ch;
    }

    public void setCh(byte ch)
    {
        this.ch = ch;
    }

    /**
     * Copies from apInfo into this object, despite the get prefix; apInfo and its two strings must
     * be non-null.
     */
    public void getData(final ApInfo apInfo)
    {
        ssid = apInfo.getSsid().toString();
        apKey = apInfo.getApKey().toString();

        this.para_en = apInfo.para_en;
        this.wifi_mode = apInfo.wifi_mode;
        this.authType = apInfo.authType;
        this.cryptType = apInfo.cryptType;
        this.ch = apInfo.ch;
    }

    public boolean isContentEquals(final ApInfo apInfo)
    {
        // The bytes are compared first, then the strings with contentEquals, which compares
        // characters rather than references.
        return this.para_en == apInfo.para_en &&
                this.wifi_mode == apInfo.wifi_mode &&
                this.authType == apInfo.authType &&
                this.cryptType == apInfo.cryptType &&
                this.ch == apInfo.ch &&
                this.ssid.contentEquals(apInfo.getSsid()) &&
                this.apKey.contentEquals(apInfo.getApKey());
    }
}
