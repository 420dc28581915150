/*
 * Public string fields with no behavior, the form in which a BLE message reaches
 * IBleCmd.getResponse.
 */
package com.mivenex.ble;

public class BtMsg
{
	public String pack, type, trsq, trcd, msg;
}
