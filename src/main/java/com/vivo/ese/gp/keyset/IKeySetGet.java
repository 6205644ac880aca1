/*
 * Contract for supplying a KeySet from the given imei, imsi and iccid strings.
 */
package com.vivo.ese.gp.keyset;

public interface IKeySetGet {

	KeySet get(String imei, String imsi, String iccid);

}
