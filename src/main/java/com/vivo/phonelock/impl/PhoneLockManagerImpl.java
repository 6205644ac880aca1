/*
 * Backs VivoPhoneLockManager with fixed results that ignore every argument. Each int method
 * returns -1, each String method returns the text -1, and getPhoneLockByte returns null.
 */
package com.vivo.phonelock.impl;

/**
 * Default implementation; every call reports failure.
 */
public class PhoneLockManagerImpl {
    
    /**
     * Writes nothing and never checks the token; the result is -1 for any key or value.
     */
    public int setPhoneLockFieldWithToken(String key, String value, String token) {
        return -1;
    }

    /**
     * Returns "-1" rather than defaultValue, so callers cannot rely on the default for a missing
     * key.
     */
    public String getPhoneLockField(String key, String defaultValue) {
        return "-1";
    }

    public int setPhoneLockByteWithToken(String key, byte[] value, String token) {
        return -1;
    }

    /**
     * Returns null, not defaultValue, so callers must check for null before using the bytes.
     */
    public byte[] getPhoneLockByte(String key, byte[] defaultValue) {
        return null;
    }

    public int setPhoneLockEnable(String enable, String token) {
        return -1;
    }
    
    public int isPhoneLockedEnable(){
        return -1;
    }

    public int isPhoneLocked(){
        return -1;
    }

    public int setPhoneLockPwWithAuth(String password, String token){
        return -1;
    }
    
    public int verifyPhoneLockPwWithAuth(String password, String token){
        return -1;
    }

    public int verifyPhoneLockPw(String password){
        return -1;
    }

    public int setSimLockedEnable(String enable, String token){
        return -1;
    }

    public int isSimLockedEnable(){
        return -1;
    }

    public int isSimLocked(){
        return -1;
    }

    public int setSimLockPwWithAuth(String pin, String token){
        return -1;
    }

    public int verifySimLock(String pin){
        return -1;
    }
 
    /**
     * The returned token is the text -1, and passing it to any token-taking method here still
     * yields -1.
     */
    public String getTokenForAuth(String key){
        return "-1";
    }
    
    public int isPhoneActivated(){
        return -1;
    }
    
    public int setPhoneActivate(String isActivate, String token){
        return -1;
    }
    
    public String getCustomize(){
        return "-1";
    }
    
    public String getCommercial(){
        return "-1";
    }

    public int setCommercial(String value, String token) {
        return -1;
    }

    public int isSimLockNeedPassword() {
        return -1;
    }

    public int setSimLockNeedPassword(String isNeed, String token) {
        return -1;
    }
}
