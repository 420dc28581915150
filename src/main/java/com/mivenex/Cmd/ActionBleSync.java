/*
 * Forwards a transaction code to the TCP server as a new request tagged as done over BLE.
 */
package com.mivenex.Cmd;

public class ActionBleSync
{
	public static void addResponse(String trcd)
	{
		CmdRequest req = new CmdRequest(trcd);
		req._keys.set("channel", "ble");	//done over BLE
		ConnTcp.putRequest(req);
	}
}
