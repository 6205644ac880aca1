/*
 * Reports OTG support from a system property: false when the property is unset (it defaults to
 * "no_usb_otg") or set to "none", true otherwise.
 */
package com.cymerio.engineermode.utils;

public class UsbUtil {
	private static String TAG = UsbUtil.class.getSimpleName();
	public static final String PSYS_USB_OTG_HAVE = "persist.vivo.phone.usb_otg";
	
	public static boolean haveUsbOtg(){
		String sUsbOtg = SystemUtil.getSystemProperty(PSYS_USB_OTG_HAVE,"no_usb_otg");
		if("none".equals(sUsbOtg) || "no_usb_otg".equals(sUsbOtg)) {
			return false;
		} else{
			return true;
		}
	}
}
