package com.vivo.ese.gp.bean;

import java.util.List;

/**
 * apdu 指令列表
 */
public class Apducmd {
	private List<String> cmdList;

	public List<String> getCmdList() {
		return cmdList;
	}

	public void setCmdList(List<String> cmdList) {
		this.cmdList = cmdList;
	}
}
