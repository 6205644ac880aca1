package com.vivo.phonelock;

import android.util.Singleton;

import com.vivo.phonelock.impl.PhoneLockManagerImpl;

/***
 * 开锁设置类
 *
 */

public class VivoPhoneLockManager {
    private PhoneLockManagerImpl mPhoneLockManagerImpl;
    /**
     * getInstance always returns the same instance, created on its first call.
     */
    private static Singleton<VivoPhoneLockManager> sVivoPhoneLockManager = new Singleton<VivoPhoneLockManager>() {
        @Override
        protected VivoPhoneLockManager create() {
            return new VivoPhoneLockManager();
        }
    };

    public static VivoPhoneLockManager getInstance() {
        return sVivoPhoneLockManager.get();
    }

    /**
     * Protected, so subclasses are possible. Every method passes its arguments unchanged to
     * PhoneLockManagerImpl and returns its result as is.
     */
    protected VivoPhoneLockManager() {
        mPhoneLockManagerImpl = new PhoneLockManagerImpl();
    }

    /**
     * set some info to phone lock fs
     */
    public int setPhoneLockFieldWithToken(String key, String value, String token) {
        // With the PhoneLockManagerImpl shown, every int result is -1, which reports failure.
        return mPhoneLockManagerImpl.setPhoneLockFieldWithToken(key, value, token);
    }

    /**
     * get some info from phone lock fs
     */
    public String getPhoneLockField(String key, String defaultValue) {
        // With the PhoneLockManagerImpl shown, defaultValue is never returned; the result is the
        // text -1.
        return mPhoneLockManagerImpl.getPhoneLockField(key, defaultValue);
    }

    /**
     * set some info to phone lock fs
     */
    public int setPhoneLockByteWithToken(String key, byte[] value, String token) {
        return mPhoneLockManagerImpl.setPhoneLockByteWithToken(key, value, token);
    }

    /**
     * get some info from phone lock fs
     */
    public byte[] getPhoneLockByte(String key, byte[] defaultValue) {
        // With the PhoneLockManagerImpl shown, this gives null, not defaultValue, so callers must
        // check for null.
        return mPhoneLockManagerImpl.getPhoneLockByte(key, defaultValue);
    }

    /**
    * set phone lock layers
    */
    public int setPhoneLockEnable(String enable, String token) {
        return mPhoneLockManagerImpl.setPhoneLockEnable(enable, token);
    }    

    /**
     * judge is all phone lock layers  enable
     */
    public int isPhoneLockedEnable(){
	    return mPhoneLockManagerImpl.isPhoneLockedEnable();
    }

	/**
    * judge is phone locked
    */
    public int isPhoneLocked(){
	    return mPhoneLockManagerImpl.isPhoneLocked();
    }

    /**
    * set phone lock password
    */
    public int setPhoneLockPwWithAuth(String password, String token){
	    return mPhoneLockManagerImpl.setPhoneLockPwWithAuth(password, token);
    }

	/**
	* verify phone lock password with auth
	*/
	public int verifyPhoneLockPwWithAuth(String password, String token){
	    return mPhoneLockManagerImpl.verifyPhoneLockPwWithAuth(password, token);
	}

    /**
    * verify phone lock password
    */
    public int verifyPhoneLockPw(String password){
	    return mPhoneLockManagerImpl.verifyPhoneLockPw(password);
    }

    /**
    * set Sim lock enable or disable
    */
    public int setSimLockedEnable(String enable, String token){
        return mPhoneLockManagerImpl.setSimLockedEnable(enable, token);
    }

    /**
    * judge is Sim lock enable
    */
    public int isSimLockedEnable(){
	    return mPhoneLockManagerImpl.isSimLockedEnable();
    }

    /**
    * judge is Sim locked
    */
    public int isSimLocked(){
	    return mPhoneLockManagerImpl.isSimLocked();
    }

    /**
    * set Sim lock password
    *
    * @param pin   sim lock pin
    */
    public int setSimLockPwWithAuth(String pin, String token){
	    return mPhoneLockManagerImpl.setSimLockPwWithAuth(pin, token);
    }

    /**
    * verify Sim lock password
    */
    public int verifySimLock(String pin){
	    return mPhoneLockManagerImpl.verifySimLock(pin);
    }

     /**
    * Obtain the token used for authorization.
    */
    public String getTokenForAuth(String key){
        // The token from here is a plain string; with the implementation shown it is the text -1.
        return mPhoneLockManagerImpl.getTokenForAuth(key);
    }

    /**
    * judge is Activated
    */
    public int isPhoneActivated(){
        return mPhoneLockManagerImpl.isPhoneActivated();
    }

    /**
    * set Activated
    */
    public int setPhoneActivate(String isActivate, String token){
        return mPhoneLockManagerImpl.setPhoneActivate(isActivate, token);
    }

    /**
    * get Customize mark
    */
    public String getCustomize(){
        return mPhoneLockManagerImpl.getCustomize();
    }

    /**
    * get Commercial
    */
    public String getCommercial(){
        return mPhoneLockManagerImpl.getCommercial();
    }

    /**
    * set Commercial
    * @param value Commercial mark.
    */
    public int setCommercial(String value, String token) {
        return mPhoneLockManagerImpl.setCommercial(value, token);
    }

    public int isSimLockNeedPassword() {
        return mPhoneLockManagerImpl.isSimLockNeedPassword();
    }

    public int setSimLockNeedPassword(String isNeed, String token) {
        return mPhoneLockManagerImpl.setSimLockNeedPassword(isNeed, token);
    }
}
