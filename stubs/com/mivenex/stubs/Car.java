/*
 * Stand-in for the XY01 car module, a Bluetooth LE device. It sits behind Robolectric's BluetoothGatt shadow of
 * the app's link (service FFE0, characteristic FFE1), reads each frame the app writes (BE 11 mode payload crc,
 * payload AES-128 under key1 or key2) and answers as the module does: A1/A3/A4 key exchange and password,
 * D5 controls with a D1 status after each, D3 climate, D6 board info, NFC and settings, D4 timer; a restart
 * frame on demand.
 */
package com.mivenex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Car extends BluetoothGattCallback
{
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static final byte[] KEY1 = HEX.parseHex("3A5C19E2B7044D8F61A0C3D95E27B846");
	public String paswd = "0601020304050608090A0B0C0D0E0F";	//what A3 must carry
	public String firmware = "XY01-V2.3";
	public int fails, air, nfc, brand = 1, rssi;
	public boolean mute;	//answers nothing
	public final byte[] st = new byte[5];	//doors, windows, lights, acc/engine, lock
	public final byte[] flag = new byte[8];
	public final Map<Integer, Integer> cfg = new HashMap<>();	//D6 settings by sub-command
	public final List<String> frames = new ArrayList<>(), got = new ArrayList<>();	//as written, and their plain payloads
	byte[] key2;
	final BluetoothGatt gatt;
	final BluetoothGattCallback app;
	final BluetoothGattCharacteristic ch;

	//takes the app's newest link to mac
	public Car(String mac)
	{
		List<BluetoothGatt> gs = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
		gatt = gs.get(gs.size() - 1);
		app = shadowOf(gatt).getGattCallback();
		BluetoothGattService s = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		ch = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
			BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		s.addCharacteristic(ch);
		shadowOf(gatt).addDiscoverableService(s);
		shadowOf(gatt).allowCharacteristicNotification(ch);
		shadowOf(gatt).setGattCallback(this);
	}

	//the module comes in range: the app links up and validates
	public void link()
	{
		shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int state)
	{
		app.onConnectionStateChange(g, status, state);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status)
	{
		app.onServicesDiscovered(g, status);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt g, int r, int status)
	{
		rssi++;
	}

	static byte[] aes(byte[] key, int mode, byte[] data)
	{
		try
		{
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static int crc(byte[] f)
	{
		int c = 0;
		for (int i = 0; i < 19; i++) c += f[i] & 0xff;
		return c & 0xff;
	}

	//a whole frame: mode 0 plain, 1 key1, 2 the key2 given
	public static String frame(byte[] key2, int mode, String pay)
	{
		byte[] p = HEX.parseHex((pay + "0".repeat(32)).substring(0, 32)), f = new byte[20];
		if (mode > 0) p = aes(mode == 1 ? KEY1 : key2, Cipher.ENCRYPT_MODE, p);
		f[0] = (byte) 0xBE;
		f[1] = 0x11;
		f[2] = (byte) mode;
		System.arraycopy(p, 0, f, 3, 16);
		f[19] = (byte) crc(f);
		return HEX.formatHex(f);
	}

	//the plain payload of a frame, null when it is no good frame
	public String plain(String frame)
	{
		byte[] f = HEX.parseHex(frame);
		if (f.length != 20 || f[0] != (byte) 0xBE || f[1] != 0x11 || crc(f) != (f[19] & 0xff)) return null;
		byte[] p = Arrays.copyOfRange(f, 3, 19);
		return HEX.formatHex(f[2] == 0 ? p : aes(f[2] == 1 ? KEY1 : key2, Cipher.DECRYPT_MODE, p));
	}

	public void push(String frame)
	{
		ch.setValue(HEX.parseHex(frame));
		app.onCharacteristicChanged(gatt, ch);
	}

	public void send(String pay)
	{
		push(frame(key2, 2, pay));
	}

	public void restart()
	{
		push("BE00" + "01".repeat(18));
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
	{
		String f = HEX.formatHex(c.getValue()), p = plain(f);
		frames.add(f);
		if (p == null || mute) return;
		got.add(p);
		byte[] b = HEX.parseHex(p);
		switch (p.substring(0, 2))
		{
		case "A1":
			key2 = new byte[16];
			new Random().nextBytes(key2);
			key2[0] = (byte) 0xA2;
			push(frame(null, 1, HEX.formatHex(key2)));
			break;
		case "A3":
			int s = fails >= 5 ? 6 : p.substring(2, 32).equals(paswd) ? 1 : ++fails >= 5 ? 6 : 2;
			if (s == 1) fails = 0;
			send(String.format("A5%02X", s));
			break;
		case "A4":
			paswd = p.substring(2, 32);
			break;
		case "D5":
			if (b[1] == 2 || b[1] == 6) st[4] = (byte) (b[1] == 6 ? 1 : 0);	//02 unlock, 06 lock
			else if (b[1] == 3) st[0] ^= 0x10;
			else if (b[1] == 4) st[3] = 3;
			else if (b[1] == 7 || b[1] == 8) st[1] = (byte) (b[1] == 7 ? st[1] | 0x10 : st[1] & ~0x10);
			else if (b[1] == 9) st[1] = (byte) (b[2] == 1 ? st[1] & ~0x0F : st[1] | 0x0F);
			send("D5" + p.substring(2, 4) + "00");
			send("D1" + HEX.formatHex(st));
			break;
		case "D3":	//01 AC, 02 wheel heat, 03 seat heat, 04 seat, 05 all
			int bit = b[1] == 5 ? 0x1E : 1 << b[1];
			air = b[2] == 1 ? air | bit : air & ~bit;
			send(String.format("D3%02X18", air));
			break;
		case "D4":
			send("D4A1");
			break;
		case "D6":
			if (b[1] == 0) send("D60000" + HEX.formatHex(firmware.getBytes()));
			else if (b[1] == 2)
			{
				if (b[2] == 1) brand = b[3];
				send(String.format("D60201%02X", brand));
			}
			else if (b[1] == 3)
			{
				if (b[2] == 1) flag[b[3]] = b[4];
				send("D60301" + HEX.formatHex(flag));
			}
			else if (b[1] == 0x11)
			{
				if (b[2] == 1) nfc = b[3] == 1 ? nfc | 1 << b[4] : nfc & ~(1 << b[4]);	//01 add, 02 delete key idx
				send(String.format("D611%02X%02X%02X", b[2], b[3], nfc));
			}
			else
			{
				cfg.put((int) b[1], (int) b[3]);
				send(p.substring(0, 8));
			}
			break;
		}
	}
}
