package com.vivo.ese.gp.bean;

/**
 * 安全通道密钥
 */
public class Apdukey {
	/**
	 * The keys as the script holds them; encryption tells how (XMLApduExcutor, modes 0 to 3).
	 */
	private String value;
	private int encryption;
	/**
	 * 密钥版本
	 */
	private String keyver;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getEncryption() {
		return encryption;
	}

	public void setEncryption(int encryption) {
		this.encryption = encryption;
	}

	public String getKeyver() {
		return keyver;
	}

	public void setKeyver(String keyver) {
		this.keyver = keyver;
	}
}
