package com.vivo.ese.gp.bean;

/**
 * select apdu 数据结构
 */
public class Apduselect {
	/**
	 * 是否生成安全通道select
	 */
	private boolean buildsc;
	/**
	 * 需要选择的应用的aid
	 */
	private String targetAid;
    
	/**
	 * @return the buildsc
	 */
	public boolean isBuildsc() {
		// Fields start as false and null until set; setTargetAid stores the AID as given, without
		// checking it.
		return buildsc;
	}

	/**
	 * @return the targetAid
	 */
	public String getTargetAid() {
		return targetAid;
	}

	/**
	 * @param buildsc
	 */
	public void setBuildsc(boolean buildsc) {
		this.buildsc = buildsc;
	}

	/**
	 * @param targetAid
	 */
	public void setTargetAid(String targetAid) {
		this.targetAid = targetAid;
	}
}
