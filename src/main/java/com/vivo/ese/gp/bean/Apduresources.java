/*
 * Holds a list of Apduaction entries, exposed only through a getter.
 */
package com.vivo.ese.gp.bean;

import java.util.List;

public class Apduresources {
    private List<Apduaction> actionList;
	
	public List<Apduaction> getActionList() {
		return actionList;
	}

}
