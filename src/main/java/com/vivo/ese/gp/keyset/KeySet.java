/*
 * Holds the enc, mac and dek key strings with a key version, a key type and an inuse flag, all
 * replaceable through setters. The only constructor sets the three keys and the version.
 */
package com.vivo.ese.gp.keyset;

public class KeySet {

	/**
	 * The only constructor always overwrites this default with its ver argument, so "20" is never
	 * what a constructed KeySet reports.
	 */
	private String keyVer = "20";

	private String enc; // 密钥

	private String mac;

	private String dek;

	private int keyType;

	/**
	 * Starts at -1, and keyType at 0, until the matching setter is called; the constructor leaves
	 * both untouched.
	 */
	private int inuse = -1;

	public String getKeyVer() {
		return keyVer;
	}

	public void setKeyVer(String keyVer) {
		this.keyVer = keyVer;
	}

	public KeySet(String enc, String mac, String dek, String ver) {
		super();
		this.enc = enc;
		this.mac = mac;
		this.dek = dek;
		this.keyVer = ver;
	}

	public String getEnc() {
		return enc;
	}

	public void setEnc(String enc) {
		this.enc = enc;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getDek() {
		return dek;
	}

	public void setDek(String dek) {
		this.dek = dek;
	}

	public int getKeyType() {
		return keyType;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public int getInuse() {
		return inuse;
	}

	public void setInuse(int inuse) {
		this.inuse = inuse;
	}

}
