/*
 * Marker interface with no members, so implementing it adds no required methods.
 */
package com.welrotec.handsetdev.se.multiscript;

public interface IMultiscriptCustomerData {
}
