/*
 * Holds the one BluetoothControl, created on first request under the class lock, and a shared swap
 * tree that 303902 requests send as their keys.
 */
package com.mivenex.Utils;

import com.mivenex.ble.BluetoothControl;

public class UtilsApp
{
	static BluetoothControl _bt;
	static TreeNode _swap = new TreeNode();

	public static synchronized BluetoothControl gsBtCtrl()
	{
		if (_bt == null) _bt = new BluetoothControl();
		return _bt;
	}

	public static TreeNode gsSwap()
	{
		return _swap;
	}
}
