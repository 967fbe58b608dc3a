package com.solrorio.tuner.model;

import com.solrorio.tuner.model.pojo.PanelLivePojo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Settings for one IPTV source. Flags such as active, hidden and locked are stored as ints, and
 * the boolean accessors treat only the value 1 as true.
 */
public class IptvService
{
    public IptvService(int serviceType, String serviceName) {
        this.mServiceName = serviceName;
        this.mServiceType = serviceType;
        // The id is the creation time in whole seconds; for example, 1700000000123 ms gives
        // "1700000000". Two services built within the same second get the same id, and there is no
        // setter to change it afterwards.
        this.mServiceId = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }
    
    /**
     * Returns the stored list itself, so the caller's changes affect this service. It is null
     * until a list is set.
     */
    public ArrayList<String> getActiveChannels() { return this.mActiveChannels; }

    public ArrayList<String> getActiveGroups() {
        return this.mActiveGroups;
    }

    public int getChannelPrefix() { return this.mChannelPrefix; }

    public String getEPG1() {
        return this.mEpgUrl1;
    }

    public String getEPG2() {
        return this.mEpgUrl2;
    }

    public String getEPG3() {
        return this.mEpgUrl3;
    }

    public String getEPG4() {
        return this.mEpgUrl4;
    }

    /**
     * Based only on the service name, so renaming changes it and services with equal names give
     * equal values. Throws when the name is null. The int hash is widened to long.
     */
    public long getHashCode() {
        return this.mServiceName.hashCode();
    }

    public int getIntOption1() {
        return this.mIntOption1;
    }

    public int getIntOption2() {
        return this.mIntOption2;
    }

    public int getIntOption3() {
        return this.mIntOption3;
    }

    public int getIntOption4() {
        return this.mIntOption4;
    }

    public int getIsActive() {
        return this.mIsActive;
    }

    public int getIsHidden() {
        return this.mIsHidden;
    }

    public int getIsLocked() {
        return this.mIsLocked;
    }
    
    public String getMacAddress() {
        return this.mMacAddress;
    }

    public String getMacAuthToken() {
        return this.mMacAuthToken;
    }
    
    public String getMacDeviceID() {
        return this.mMacDeviceID;
    }

    public List<TunerModels.Genre> getMacGenres() {
        return this.mMacGenres;
    }

    public String getMacPassword() {
        return this.mMacPassword;
    }

    public String getMacPortalUrl() {
        return this.mMacPortal;
    }

    public String getMacSerialNo() {
        return this.mMacSerialNo;
    }

    /**
     * Holds the wall-clock time in ms of the last setMacAuthToken call, not an interval. It is 0
     * if a token was never set.
     */
    public long getMacTokenRefreshMs() {
        return this.mMacTokenRefreshMs;
    }

    public String getMacUsername() {
        return this.mMacUsername;
    }

    public String getPlaylistUrl() {
        return this.mPlaylistUrl;
    }


    public int getServiceDel() {
        return this.mServiceDel;
    }

    /**
     * A value of 0 (never set) and any negative value both come back as -1, so callers should test
     * for -1 rather than 0.
     */
    public long getServiceEpgLastUpdate() {
        return this.mServEpgLastUpdateMs > 0L ? this.mServEpgLastUpdateMs : -1;
    }

    public String getServiceId() {
        return this.mServiceId;
    }

    public String getServiceName() {
        return this.mServiceName;
    }

    public int getServiceOrderNo() {
        return this.mServiceOrderNo;
    }

    public String getServiceStartChNo() { return this.mServiceStartChNo; }

    public int getServiceType() {
        return this.mServiceType;
    }

    public String getStrOption1() {
        return this.mStrOption1;
    }

    public String getStrOption2() {
        return this.mStrOption2;
    }

    public String getStrOption3() {
        return this.mStrOption3;
    }

    public String getStrOption4() {
        return this.mStrOption4;
    }
    
    /**
     * Raw flag; useSvcChannelNumbers reads it as true only when it equals 1.
     */
    public int getSvcChannelNumbers() {
        return this.mUseSvcChannelNumbers;
    }

    public String getXcPassword() {
        return this.mXcPassword;
    }

    public String getXcServerUrl() {
        return this.mXcServerUrl;
    }
    
    public String getXcUsername() {
        return this.mXcUsername;
    }

    /**
     * Returns the stored list, not a copy, and may be null.
     */
    public ArrayList<PanelLivePojo> getXcLiveCats() { return this.mXcLiveCats; }

    public long getXcStreamType() { return this.mXcStreamType;}

    public User_Info getUserInfo() { return this.mUserInfo;}

    /**
     * Only exactly 1 counts as active; 0, 2 or -1 all read as false.
     */
    public boolean isActive() {
        return (this.mIsActive == 1);
    }
    
    public boolean isHidden() {
        return (this.mIsHidden == 1);
    }
    
    public boolean isLocked() {
        return (this.mIsLocked == 1);
    }

    /**
     * Keeps the caller's list without copying, so later edits to it show through here.
     */
    public void setActiveChannels(ArrayList<String> activeChannels) { this.mActiveChannels = activeChannels; }

    public void setActiveGroups(ArrayList<String> activeGroups) {
        this.mActiveGroups = activeGroups;
    }

    public void setActive(int isActive) {
        this.mIsActive = isActive;
    }
    
    public void setChannelPrefix(int channelPrefix) {
        this.mChannelPrefix = channelPrefix;
    }

    public void setEPG1(String epgUrl) {
        this.mEpgUrl1 = epgUrl;
    }

    public void setEPG2(String epgUrl) {
        this.mEpgUrl2 = epgUrl;
    }

    public void setEPG3(String epgUrl) {
        this.mEpgUrl3 = epgUrl;
    }

    public void setEPG4(String epgUrl) {
        this.mEpgUrl4 = epgUrl;
    }

    public void setHidden(int isHidden) {
        this.mIsHidden = isHidden;
    }

    public void setIntOption1(int val) {
        this.mIntOption1 = val;
    }

    public void setIntOption2(int val) {
        this.mIntOption2 = val;
    }

    public void setIntOption3(int val) {
        this.mIntOption3 = val;
    }

    public void setIntOption4(int val) {
        this.mIntOption4 = val;
    }

    public void setLocked(int isLocked) {
        this.mIsLocked = isLocked;
    }
    
    public void setMacAddress(String macAddress) {
        this.mMacAddress = macAddress;
    }

    /**
     * Setting a token also stamps the refresh time. Passing null still updates that stamp.
     */
    public void setMacAuthToken(String macAuthToken) {
        this.mMacAuthToken = macAuthToken;
        this.mMacTokenRefreshMs = System.currentTimeMillis();
    }

    public void setMacDeviceID(String deviceID) { this.mMacDeviceID = deviceID; }

    /**
     * Keeps the given list reference as is.
     */
    public void setMacGenres(List<TunerModels.Genre> macGenres) {
        this.mMacGenres = macGenres;
    }

    public void setMacPassword(String password) {
        this.mMacPassword = password;
    }

    public void setMacPortalUrl(String macPortalUrl) {
        this.mMacPortal = macPortalUrl;
    }

    public void setMacSerialNo(String macSerialNo) {
        this.mMacSerialNo = macSerialNo;
    }

    public void setMacUsername(String username) {
        this.mMacUsername = username;
    }

    public void setPlaylistUrl(String playlistUrl) {
        this.mPlaylistUrl = playlistUrl;
    }

        public void setServiceDel(int serviceDel) {
        this.mServiceDel = serviceDel;
    }

    /**
     * Expects epoch milliseconds; 0 or less makes getServiceEpgLastUpdate report -1.
     */
    public void setServiceEpgLastUpdate(long lastUpdateMs) {
        this.mServEpgLastUpdateMs = lastUpdateMs;
    }

    /**
     * This also changes what getHashCode returns.
     */
    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }

    public void setServiceOrderNo(int serviceOrderNo) {
        this.mServiceOrderNo = serviceOrderNo;
    }

    public void setServiceStartChNo(String startChNo) {
        this.mServiceStartChNo = startChNo;
    }

    public void setServiceType(int serviceType) {
        this.mServiceType = serviceType;
    }

    public void setStrOption1(String option) {
        this.mStrOption1 = option;
    }

    public void setStrOption2(String option) {
        this.mStrOption2 = option;
    }

    public void setStrOption3(String option) {
        this.mStrOption3 = option;
    }

    public void setStrOption4(String option) {
        this.mStrOption4 = option;
    }
    
    public void setSvcChannelNumbers(int useChannelNumbers) {
        this.mUseSvcChannelNumbers = useChannelNumbers;
    }

    public void setXcPassword(String password) { this.mXcPassword = password;  }

    public void setXcServerUrl(String serverUrl) { this.mXcServerUrl = serverUrl;  }

    public void setXcUsername(String userName) {
        this.mXcUsername = userName;
    }

    public void setXcLiveCats(ArrayList<PanelLivePojo> channelCats) { this.mXcLiveCats = channelCats;}

    public void setXcStreamType(long streamType) { this.mXcStreamType = streamType;}

    public void setUserInfo(User_Info userInfo) { this.mUserInfo = userInfo; }

    /**
     * True only when the prefix flag is exactly 1.
     */
    public boolean useChannelPrefix() {
        return (this.mChannelPrefix == 1);
    }
    
    public boolean useSvcChannelNumbers() {
        return (this.mUseSvcChannelNumbers == 1);
    }

    
    private int mServiceType;
    private String mServiceName;
    private String mServiceId;
    private int mServiceDel;
    private int mChannelPrefix;
    private int mUseSvcChannelNumbers;
    private int mServiceOrderNo;
    private int mIsHidden;
    private int mIsActive;
    private int mIsLocked;
    private String mStrOption1;
    private String mStrOption2;
    private String mStrOption3;
    private String mStrOption4;
    private String mStrOption5;
    private int mIntOption1;
    private int mIntOption2;
    private int mIntOption3;
    private int mIntOption4;
    private int mIntOption5;
    private String mServiceStartChNo;

    // XC IPTV fields
    private String mXcUsername;
    private String mXcPassword;
    private String mXcServerUrl;
    private ArrayList<PanelLivePojo> mXcLiveCats;
    private long mXcStreamType;


    private String mPlaylistUrl;
    private String mEpgUrl1;
    private String mEpgUrl2;
    private String mEpgUrl3;
    private String mEpgUrl4;
    private long mServEpgLastUpdateMs;

    // MAC IPTV fields
    private String mMacAddress;
    private String mMacPortal;
    private String mMacUsername;
    private String mMacPassword;
    private String mMacSerialNo;
    private String mMacAuthToken;
    private long mMacTokenRefreshMs;
    private String mMacDeviceID;
    private List<TunerModels.Genre> mMacGenres;

    private User_Info mUserInfo;


    private ArrayList<ChannelGroup> mActiveChannelGroups;
    private ArrayList<String> mActiveGroups;
    private ArrayList<String> mActiveChannels;

}
