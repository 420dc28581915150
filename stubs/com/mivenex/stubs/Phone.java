/*
 * Stand-in for the phone: boots the app in Robolectric, saves a car, points config.server at the server stand-in,
 * links up to the car stand-in and presses the trcds given in -Dpress (comma-separated), printing what the page
 * gets and the car's state. Run as the README says; surefire's default test names leave it out of the tests.
 */
package com.mivenex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Phone
{
	public static final String MAC = "A4:C1:38:5E:00:01", KEY = "1122334455667788990011223344556A";

	//saves the car and the server's address, and the app links to the car: the car stand-in attached, not yet in range
	public static Car save(Server srv)
	{
		DataHelper.setcfg("config.server", srv.addr());
		DataHelper.setcfg("curdev.tid", "86001234567");
		DataHelper.setcfg("curdev.mac", MAC);
		DataHelper.setcfg("curdev.btkey", KEY + Car.frame(null, 0, "A406" + KEY.substring(0, 28)));
		DataHelper.setcfg("curdev.lloc.aircond", "AAAAAAAA");
		UtilsApp.gsBtCtrl().connect();
		return new Car(MAC);
	}

	//lets the main looper and the server's answers run
	public static void settle() throws InterruptedException
	{
		for (int i = 0; i < 10; i++)
		{
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void press() throws Exception
	{
		Server srv = new Server();
		Car car = save(srv);
		car.link();
		System.out.println("car validated: " + BLESend.isValid());
		Handler page = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message m)
			{
				Object o = m.obj instanceof TreeNode ? ((TreeNode) m.obj).toJson() : m.obj instanceof CmdRequest ? ((CmdRequest) m.obj)._rsp : m.obj;
				System.out.println("page got " + m.what + ": " + o);
			}
		};
		CmdHelper._pages.put(1, page);
		for (String trcd : System.getProperty("press", "303131,303130").split(","))
		{
			CmdRequest req = new CmdRequest(trcd);
			req._slot = 1;
			req._h = page;
			req._keys.set(trcd, "1");
			System.out.println("press " + trcd);
			BluetoothControl._ble.sendCmd(req);
			settle();
		}
		System.out.printf("car: lock %d, air %02X, nfc %02X, settings %s%n", car.st[4], car.air, car.nfc, car.cfg);
		System.out.println("lloc: " + DataHelper.getcfg("curdev.lloc"));
		System.out.println("config: " + DataHelper.getcfg("config"));
		BluetoothControl.disconnect();
	}
}
