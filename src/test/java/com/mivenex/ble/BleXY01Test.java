/*
 * Drives the BLE command layer end to end under Robolectric. setUp gets a Car from Phone.save with
 * a new Server and registers one page Handler at slot 1. Each test links the car over the shadow
 * GATT link and presses commands through BleXY01.sendCmd. It then checks the frames the car got,
 * the saved data, the messages the page got and what the server received. tearDown disconnects
 * because BluetoothControl keeps its link state in static fields across tests.
 */
package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.stubs.Car;
import com.mivenex.stubs.Phone;
import com.mivenex.stubs.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleXY01Test
{
	Server _srv;
	Car _car;
	final List<Message> _msgs = new ArrayList<>();
	/**
	 * Copies each message because the looper recycles the original after handling.
	 */
	final Handler _page = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message m)
		{
			_msgs.add(Message.obtain(m));
		}
	};

	@Before
	public void setUp() throws Exception
	{
		_srv = new Server();
		_car = Phone.save(_srv);
		// Clears pages that earlier tests registered, so only this test's page gets broadcasts.
		CmdHelper._pages.clear();
		CmdHelper._pages.put(1, _page);
	}

	@After
	public void tearDown()
	{
		BluetoothControl.disconnect();
	}

	static BleXY01 ble()
	{
		return (BleXY01) BluetoothControl._ble;
	}

	CmdRequest press(String trcd, String key, String v) throws InterruptedException
	{
		CmdRequest req = new CmdRequest(trcd);
		req._slot = 1;
		// All three Handlers point at the test page, so every reply lands in _msgs.
		req._h = req._hb = req._hbs = _page;
		if (key != null) req._keys.set(key, v);
		ble().sendCmd(req);
		// Lets queued work finish before the caller checks results.
		Phone.settle();
		return req;
	}

	//the last answer the page got at its slot
	TreeNode last()
	{
		// Walks back past status and link updates, which carry no sys_head. An empty tree means no
		// answer yet.
		for (int i = _msgs.size() - 1; i >= 0; i--)
		{
			Object o = _msgs.get(i).obj;
			if (o instanceof TreeNode && !((TreeNode) o).get("sys_head").isEmpty()) return (TreeNode) o;
		}
		return new TreeNode();
	}

	void serverGot(String part) throws InterruptedException
	{
		// ConnTcp sends on its own thread, so this polls up to 100 × 20 ms = 2 s before asserting.
		for (int i = 0; i < 100 && _srv.got.stream().noneMatch(s -> s.contains(part)); i++) Thread.sleep(20);
		assertTrue(part + " in " + _srv.got, _srv.got.stream().anyMatch(s -> s.contains(part)));
	}

	@Test
	public void validatesFallingBackToDefaultAndGivesTheCarTheStoredKey()
	{
		_car.link();
		assertTrue(BLESend.isValid());
		// The first frame is the plain A1 validation request: BE 11, mode 00, payload A1.
		assertTrue(_car.frames.get(0).startsWith("BE1100A1"));
		// The stored key is tried first and refused, because the car starts with the default
		// password. The next A3 falls back to the default, and an A4 then sets the car's password
		// to the stored key.
		assertEquals("A306" + Phone.KEY.substring(0, 28), _car.got.get(1));
		assertEquals("A30601020304050608090A0B0C0D0E0F", _car.got.get(2));
		assertEquals("06" + Phone.KEY.substring(0, 28), _car.paswd);
	}

	@Test
	public void fiveWrongPasswordsToast()
	{
		// A password the app never sends makes the car count five failures and answer 6.
		_car.paswd = "06FFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		_car.link();
		// The toast is posted to the main looper, so it must run before being read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BLESend.isValid());
		assertEquals("蓝牙密码输入错误超5次,请断电后再上电重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void disconnectTellsThePages()
	{
		_car.link();
		BluetoothControl.disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BLESend.isValid());
		assertFalse(BluetoothControl.isConnected());
		// The last broadcast is UPD_BT (1), sent when the link drops.
		assertEquals(1, _msgs.get(_msgs.size() - 1).what);
	}

	@Test
	public void controlsAnsweredAndSynced() throws Exception
	{
		_car.link();
		press("303130", null, null);
		// D5 02 is unlock, which the car answers with D5 and then a D1 status.
		assertEquals("D502FF", _car.got.get(_car.got.size() - 1).substring(0, 6));
		assertEquals(0, _car.st[4]);
		press("303131", null, null);
		assertEquals("D506FF", _car.got.get(_car.got.size() - 1).substring(0, 6));
		assertEquals(1, _car.st[4]);
		// The lock press was answered with success.
		assertEquals("000000", last().get("sys_head.ret_code"));
		// Taken from the car's D1 status, not from the command.
		assertEquals("1", DataHelper.getcfg("curdev.lloc.lockst"));
		// The lock is also reported to the server, with the tid of curdev.tid and the channel tag.
		serverGot("{\"code\":\"303131\",\"tid\":\"86001234567\",\"keys\":{\"channel\":\"ble\"}}");
		press("303120", "303413", "30");	//30 s: 30/5-1
		// 30 s gives run-time byte 05. The value is also saved under config.devcfg.303413.
		assertEquals("D50405", _car.got.get(_car.got.size() - 1).substring(0, 6));
		assertEquals("30", DataHelper.getcfg("config.devcfg.303413"));
		press("303120", null, null);	//the saved run time
		assertEquals("D50405", _car.got.get(_car.got.size() - 1).substring(0, 6));
		// The car's D1 status sets acc/engine to 3, which is stored as eng 1.
		assertEquals("1", DataHelper.getcfg("curdev.lloc.eng"));
	}

	@Test
	public void refusedWhileNotValidated() throws Exception
	{
		// A silent car never validates the link.
		_car.mute = true;
		_car.link();
		press("303130", null, null);
		// The refused press sends the page exactly one what 0 message with a null obj, and no D5
		// frame is written.
		assertEquals(1, _msgs.stream().filter(m -> m.what == 0 && m.obj == null).count());
		assertTrue(_car.frames.stream().noneMatch(f -> _car.plain(f).startsWith("D5")));
	}

	@Test
	public void noAnswerTimesOut() throws Exception
	{
		_car.link();
		_car.mute = true;
		press("303130", null, null);
		// Nothing is answered right after the press.
		assertEquals("", last().get("sys_head.ret_code"));
		// Settles up to 140 times until the timeout answer arrives.
		for (int i = 0; i < 140 && last().get("sys_head.ret_code").isEmpty(); i++) Phone.settle();
		assertEquals("EC0177", last().get("sys_head.ret_code"));
	}

	@Test
	public void statusReportAfterGarbage() throws Exception
	{
		_car.link();
		// A partial frame of garbage before a real one must not block parsing.
		_car.push("00FFBE");
		// D1 carries the status bytes doors 10, windows 01, lights 02, acc/engine 01, lock 01.
		_car.send("D1" + "11" + "10" + "01" + "02" + "01");
		assertEquals("1", DataHelper.getcfg("curdev.lloc.dor_lf"));
		assertEquals("0", DataHelper.getcfg("curdev.lloc.dor_lb"));
		assertEquals("1", DataHelper.getcfg("curdev.lloc.trunk"));
		assertEquals("1", DataHelper.getcfg("curdev.lloc.wnd_top"));
		assertEquals("1", DataHelper.getcfg("curdev.lloc.lig_big"));
		assertEquals("0", DataHelper.getcfg("curdev.lloc.acc"));
		assertEquals("1", DataHelper.getcfg("curdev.lloc.eng"));
		// Dropping the tree forces a reload from data.json, so the next read proves the status was
		// saved.
		MyApplication.getInstance()._data = null;	//as saved
		assertEquals("1", DataHelper.getcfg("curdev.lloc.lockst"));
		// 20 hex digits are 10 bytes, so the 20-byte frame arrives as two halves.
		String f = Car.frame(null, 1, "D1" + "00" + "00" + "02");	//small light alone, in two notifications
		Thread t = new Thread(() ->
		{
			_car.push(f.substring(0, 20));
			_car.push(f.substring(20));
		});
		t.setDaemon(true);
		// Runs on its own thread so that a receive stuck on the split frame fails the test instead
		// of hanging it.
		t.start();
		t.join(5000);
		assertFalse("receive hangs", t.isAlive());
		assertEquals("0", DataHelper.getcfg("curdev.lloc.lig_big"));
		assertEquals("1", DataHelper.getcfg("curdev.lloc.lig_sml"));
	}

	@Test
	public void climateUpdatesAircond() throws Exception
	{
		_car.link();
		press("303106", null, null);
		// The AC on-bit is 1 << 1 = 2.
		assertEquals(2, _car.air);
		assertEquals("1", DataHelper.getcfg("curdev.lloc.vcl_air"));
		assertEquals("gAAYGAAA", DataHelper.getcfg("curdev.lloc.aircond"));	//80 00 18 18 00 00
		press("30318A", null, null);
		assertEquals(6, _car.air);	//wheel heat on
		press("303184", null, null);
		// Turning wheel heat off clears bit 4 again.
		assertEquals(2, _car.air);
		press("303189", "operator", "0");
		assertEquals("0", DataHelper.getcfg("curdev.lloc.vcl_air"));
	}

	@Test
	public void boardInfo() throws Exception
	{
		_car.link();
		press("303402", null, null);
		// The reply of the second request is the one read.
		CmdRequest req = press("303402", null, null);
		assertEquals("XY01-V2.3", new TreeNode(req._rsp).get("body.firmware"));
		req = press("303424", "operator", "1");
		// Sends the same request again with a brand, which the car stores and echoes.
		req._keys.set("brand", "05");
		ble().sendCmd(req);
		Phone.settle();
		assertEquals(5, _car.brand);
		assertEquals("05", new TreeNode(req._rsp).get("body.brand"));
	}

	@Test
	public void nfcSync() throws Exception
	{
		_car.link();
		press("303167", "idx", "2");
		// Adding key index 2 sets bit 1 << 2 = 4 in the car's NFC mask.
		assertEquals(4, _car.nfc);
		// The page gets per-index statuses; index 2 is on and index 0 off.
		assertEquals("1", last().get("body.nfcs.[0002].status"));
		assertEquals("0", last().get("body.nfcs.[0000].status"));
		assertEquals("000000", last().get("sys_head.ret_code"));
	}

	@Test
	public void settingSavedAndSent() throws Exception
	{
		_car.link();
		CmdRequest req = press("303430", "303430", "1");
		// The car stores the setting under sub-command 0x24.
		assertEquals(1, (int) _car.cfg.get(0x24));
		assertEquals("1", DataHelper.getcfg("config.devcfg.303430"));
		assertEquals("000000", last().get("sys_head.ret_code"));
		// The change is sent to the server as a 303902 request whose keys carry the setting.
		serverGot("\"code\":\"303902\"");
		serverGot("\"keys\":{\"303430\":\"1\"}");
		for (int i = 0; i < 16; i++) Phone.settle();	//past the timeout
		// After the timeout has passed, the reply stays the success code rather than a timeout.
		assertEquals("000000", new TreeNode(req._rsp).get("sys_head.ret_code"));
		assertEquals("000000", last().get("sys_head.ret_code"));
	}

	@Test
	public void pairingBondsAfterASecond() throws Exception
	{
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.MAC);
		// Lets the shadow device accept createBond.
		shadowOf(dev).setCreatedBond(true);
		_car.link();
		press("303457", null, null);
		// The pairing command D6 20 01 01 is answered with success, but the device is not bonded
		// yet.
		assertEquals("D6200101", _car.got.get(_car.got.size() - 1).substring(0, 8));
		assertEquals("000000", last().get("sys_head.ret_code"));
		assertEquals(BluetoothDevice.BOND_NONE, dev.getBondState());
		// Bonding happens only after one second of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(BluetoothDevice.BOND_BONDED, dev.getBondState());
	}

	@Test
	public void restartResendsTheKeyFrame()
	{
		_car.link();
		_car.restart();
		// A restart frame makes the app write the last part of the stored key, past its first 32
		// hex digits, as a frame.
		assertEquals(DataHelper.getcfg("curdev.btkey").substring(32), _car.frames.get(_car.frames.size() - 1));
	}

	@Test
	public void shakeTogglesTheLock() throws Exception
	{
		_car.link();
		DataHelper.setcfg("config.shake", "1");
		DataHelper.setcfg("curdev.lloc.lockst", "1");
		_car.st[4] = 1;
		// A z of 25 gives 625, over the 400 threshold.
		SensorEvent e = SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {0, 0, 25}).build();
		SensorManager sm = (SensorManager) MyApplication.getInstance().getSystemService(MyApplication.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(e);
		// With shake enabled and the car locked, the shake sends unlock.
		assertEquals("D502FF", _car.got.get(_car.got.size() - 1).substring(0, 6));
		assertEquals("0", DataHelper.getcfg("curdev.lloc.lockst"));
		assertEquals(0, _car.st[4]);
	}

	@Test
	public void upkeepResendsReadsRssiAndDropsAnUnvalidatedLink() throws Exception
	{
		_car.mute = true;
		_car.link();
		// While unvalidated, the upkeep resends A1 and reads RSSI at least twice in 2.7 s.
		Thread.sleep(2700);
		assertTrue(_car.frames.stream().filter(f -> f.startsWith("BE1100A1")).count() >= 2);
		assertTrue(_car.rssi >= 2);
		// Moving the last receive time 8 s back makes the link look silent, and within a second it
		// is dropped.
		ble()._rs_recvt -= 8000;
		Thread.sleep(1000);
		assertFalse(BluetoothControl.isConnected());
	}

	@Test
	public void timerAndValidFrames()
	{
		_car.link();
		ble().sendTimer();
		// sendTimer writes a D4 frame that the car echoes as D4A1.
		assertEquals("D4A1", _car.got.get(_car.got.size() - 1).substring(0, 4));
		// getValid returns a whole frame, decoded here through the car.
		assertEquals("D501000000", _car.plain(ble().getValid()).substring(0, 10));
	}

	@Test
	public void treeNodePaths()
	{
		TreeNode t = new TreeNode();
		assertEquals("", t.get("a.b"));
		assertEquals(0, t.getInt("a.b"));
		// Writes through a node() view reach the parent tree.
		t.node("body.nfcs").set("[0000].status", "1");
		assertEquals("1", t.get("body.nfcs.[0000].status"));
		// Copying a node onto itself keeps its content.
		t.copy(t);
		assertEquals(1, t.node("body.nfcs.[0000]").getInt("status"));
		t.clear();
		// clear empties the tree in place.
		assertEquals("{}", t.toJson());
	}
}
