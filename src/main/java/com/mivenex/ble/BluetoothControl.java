/*
 * Runs the GATT link to the module at curdev.mac. connect opens it, and a connected state starts
 * service discovery. Discovery enables notifications on FFE1 under service FFE0, creates a fresh
 * BleXY01 as _ble and starts validation. Each notification goes to _ble as hex, and sendCfg writes
 * hex back to the same characteristic. All link state is static, so one link at a time;
 * isConnected is true only from discovery until disconnect.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;

import java.util.UUID;

public class BluetoothControl extends BluetoothGattCallback
{
	static final UUID SRV = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID CHR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * The last link opened. It is kept after close, so disconnect and RSSI reads still call it.
	 */
	static BluetoothGatt _gatt;
	static BluetoothGattCharacteristic _ch;
	/**
	 * A BluetoothProfile state, set to connecting in connect and updated on each state change.
	 */
	static int _state;
	public static IBleCmd _ble;

	public void connect()
	{
		Context ctx = MyApplication.getInstance();
		BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		_state = BluetoothProfile.STATE_CONNECTING;
		// autoConnect false tries the device directly rather than waiting for it to appear.
		_gatt = bm.getAdapter().getRemoteDevice(DataHelper.getcfg("curdev.mac")).connectGatt(ctx, false, this);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int st)
	{
		_state = st;
		if (st == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
		else if (st == BluetoothProfile.STATE_DISCONNECTED)
		{
			// Clearing _ch first stops sendCfg writes and makes isConnected false at once.
			_ch = null;
			gatt.close();
			// _ble stays in place but is told the link is gone, so BLESend.isValid sees it.
			if (_ble != null) _ble.setConnect(false);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status)
	{
		BluetoothGattService s = gatt.getService(SRV);
		// A missing service or refused notification returns before _ch and _ble are set, so the
		// link counts as unconnected.
		if (s == null || !gatt.setCharacteristicNotification(s.getCharacteristic(CHR), true)) return;
		_ch = s.getCharacteristic(CHR);
		// Each discovery starts a new command object and validation, so nothing carries over from
		// an earlier link.
		_ble = new BleXY01();
		_ble.setConnect(true);
		_ble.sendValid();
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch)
	{
		// The hex is uppercase: bytes BE 11 arrive as "BE11".
		if (_ble != null) _ble.onRecvice(Hex.byte2hex(ch.getValue()));
	}

	public static boolean isConnected()
	{
		return _ch != null;
	}

	public static int connState()
	{
		return _state;
	}

	public static void sendCfg(String hex)
	{
		// The local copy keeps a concurrent disconnect from nulling _ch between the check and the
		// write.
		BluetoothGattCharacteristic ch = _ch;
		if (ch == null) return;
		ch.setValue(Hex.hex2byte(hex));
		_gatt.writeCharacteristic(ch);
	}

	public static void disconnect()
	{
		if (_gatt != null) _gatt.disconnect();
	}

	public static void onReadRemoteRssi()
	{
		if (_gatt != null) _gatt.readRemoteRssi();
	}

	public static boolean isBound(String tid)
	{
		// True while the linked device is bonded. With no link, it is false.
		return _gatt != null && _gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
	}

	public boolean createBond()
	{
		return _gatt != null && _gatt.getDevice().createBond();
	}
}
