/*
 * Static shortcuts onto the active BLE command object. isValid is false while none exists. Unlock
 * and Lock send 303130 and 303131 and need _ble set.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;

public class BLESend
{
	public static boolean isValid()
	{
		return BluetoothControl._ble != null && BluetoothControl._ble.isValid();
	}

	public static void Unlock()
	{
		BluetoothControl._ble.sendCmd(new CmdRequest("303130"));
	}

	public static void Lock()
	{
		BluetoothControl._ble.sendCmd(new CmdRequest("303131"));
	}
}
