/*
 * Declares the BLE protocol handler the app drives. It sends commands and validation, takes
 * connection changes and received hex packets, and runs firmware update steps and the lock, unlock
 * and shake shortcuts. BluetoothControl keeps one instance in _ble and calls setConnect, sendValid
 * and onRecvice on it, creating a BleXY01 as that instance.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;

public abstract class IBleCmd
{
	public abstract void sendCmd(CmdRequest req);
	public abstract void sendValid();
	public abstract void setConnect(boolean isConnect);
	public abstract boolean onRecvice(String pak);
	public abstract boolean getResponse(BtMsg msg);
	public abstract void clear();
	public abstract void checkThread();
	public abstract boolean isValid();
	public abstract String getValid();
	public abstract String getCmd(String trcd, TreeNode tree);
	public abstract void initFrimUpdate(OnBleMsg msg, int key);
	public abstract void sendFirmUpdate(String msg);
	public abstract void sendFirmCheck(String msg);
	public abstract void sendFirmInfo(String msg);
	public abstract void sendFirm(String msg);
	public abstract void setScreen(boolean isOn);
	public abstract int bleShake();
	public abstract int bleLock();
	public abstract int bleUnLock();
}
