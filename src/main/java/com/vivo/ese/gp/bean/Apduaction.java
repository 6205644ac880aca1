package com.vivo.ese.gp.bean;

/**
 * 一个action: 选择的应用, 安全通道的密钥和要发送的apdu
 */
public class Apduaction {
	private String id;
	private String description;
	private Apduselect apduselect;
	private Apdukey apdukey;
	private Apducmd apducmd;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Apduselect getApduselect() {
		return apduselect;
	}

	public void setApduselect(Apduselect apduselect) {
		this.apduselect = apduselect;
	}

	public Apdukey getApdukey() {
		return apdukey;
	}

	public void setApdukey(Apdukey apdukey) {
		this.apdukey = apdukey;
	}

	public Apducmd getApducmd() {
		return apducmd;
	}

	public void setApducmd(Apducmd apducmd) {
		this.apducmd = apducmd;
	}
}
