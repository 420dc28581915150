/*
 * Runs a Bluetooth command channel to a vehicle device. Outgoing commands are framed and encrypted
 * in getCmd. Incoming hex text is cut into 40-character frames by onRecvice, decrypted by parseMsg
 * and dispatched by onMessage. btmode moves from MODE_GET_RAND through MODE_SET_RAND to MODE_VALID
 * as A2 and A5 replies arrive. A 500 ms timer (runThread) retries the handshake, reads RSSI, drops
 * a link that never validates and times out the single pending request _req. setConnect(true) must
 * run first, because sendCmd drops every request until btmode is MODE_VALID.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcp;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.jbs.HMAes;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleXY01 extends IBleCmd
{
	/**
	 * Code compares modes with < and <=, so these values must stay in handshake order.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;

	/**
	 * The one outstanding request. A reply, a timeout, or certain getCmd branches clear it.
	 */
	CmdRequest _req;
	private Lock _cmdlock = new ReentrantLock();	
	private Timer _timer;
	private Lock _lock = new ReentrantLock();
	/**
	 * getCmd appends this and keeps 30 hex digits, so "02FF" becomes "02FF" followed by 26 zeros,
	 * and longer payloads are cut.
	 */
	final String gsFill = "00000000000000000000000000000000";
	
	boolean init_st = false;
	long _bleunlocked;
	private String _paswd;
	/**
	 * With an empty btkey, getkey yields exactly this string. That equality lets onMessage detect
	 * that the default key was used and push the stored key.
	 */
	String _defpaswd = "0601020304050608090A0B0C0D0E0F";
	/**
	 * Set only on connect; runThread disconnects when 8000 ms pass from here without reaching
	 * MODE_VALID.
	 */
	long _rs_recvt = 0;
	
	/**
	 * _thtime is 3500 ms after the last sendCmd; runThread answers "EC0177" once it passes.
	 */
	long _stime,_thtime;
	private long _stimer;

	
	/**
	 * Static, so mode, sequence counter and received text are shared by every instance of this
	 * class.
	 */
	public static boolean btencode = true;
	static String btrand = "";
	static String _lrecv;
	static int gsSequence = 0;
	static int btmode = MODE_UNKNOWN;
	static int validSent = 0;
	
	/**
	 * Requests arriving before validation or while disconnected are not queued: req._hb gets
	 * message 0 and nothing is sent.
	 */
	@Override
	public synchronized void sendCmd(CmdRequest req)
	{
		checkThread();
		if (btmode != MODE_VALID || !BluetoothControl.isConnected())
		{
			if (req._hb != null) req._hb.sendEmptyMessage(0);
			return;
		}
		
		_cmdlock.lock();
		_req = req;
		// Emptied so that the next getCmd stamps this request with the current sequence number.
		_req._seq = "";
		// The two-argument getCmd may set _req to null, for D3 commands and 303457, so those sends
		// get no timeout tracking in runThread.
		String str = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
		_thtime = _stime + 3500;
		LogManager.i("cmd", req._trcd);
		BluetoothControl.sendCfg(str);
		_cmdlock.unlock();
	}
	
	/**
	 * Prefixes "06" and keeps 30 characters; a 32-digit btkey contributes only its first 28
	 * digits. The return value is always 0.
	 */
	int getkey()
	{
		String tmpStr = UtilsField.btkey();		
		if (tmpStr.isEmpty()) 		
			tmpStr = "01020304050608090A0B0C0D0E0F000102";		
		_paswd = ("06" + tmpStr).substring(0,30);
		return 0;		
	}
	
	@Override
	public void sendValid()
	{
        // In MODE_UNKNOWN or MODE_GET_RAND this sends the unencrypted A1 request that asks for the
        // random value. In MODE_SET_RAND it sends the A3 password frame from cmdValid.
        if (btmode <= MODE_GET_RAND)
        {
        	BluetoothControl.sendCfg(getCmd("A1", "0102030405060708090A0B0C0D0E0F", false));
        }
        else if (btmode < MODE_VALID)
        {
        	BluetoothControl.sendCfg(cmdValid());
        	validSent ++;
        }
        else if (btmode != MODE_VALID && BluetoothControl.connState() == BluetoothProfile.STATE_CONNECTED)
        {
        	// Restarts the exchange from the random-value request.
        	btmode = MODE_GET_RAND;
        	BluetoothControl.sendCfg(getCmd("A1", "0102030405060708090A0B0C0D0E0F", false));
        	validSent ++;
        }
	}
	
	@Override
	public void setConnect(boolean isConnect)
	{
		// Disconnect resets the mode and stops the timer; connect restarts the handshake, reloads
		// the key and starts the 8 s watchdog.
		if (!isConnect)
		{
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
			return;
		}
		btmode = MODE_GET_RAND;
		init_st = false;
		_bleunlocked = 0;
		_rs_recvt = System.currentTimeMillis();
		getkey();	//初始化默认密钥	
		checkThread();
		LogManager.i("conn", "BleMH01");
		UtilsField.updateBtSt();
	}
	
	/**
	 * Every frame is accepted, so parseMsg never rejects on this check.
	 */
	public boolean chkRsp(String msg)
	{
		return true;
	}
		
	/**
	 * mlen and buf hold the partial-frame state shared by onRecvice and getResponse; buf is hex
	 * text.
	 */
	int mlen = 0;
	String buf = "";
	@Override
	public synchronized boolean onRecvice(String pak)
	{		
		buf += pak;
		LogManager.i("recv", pak);
		while (buf.length() > 2)
		{
			// Drops two hex digits at a time until buf starts with "BE" followed by "11" or "00".
			// Because && binds tighter than ||, the condition is !BE || (!11 && !00). Input
			// "00BE11..." loses the leading "00".
			while (buf.length() >= 4 && (!buf.substring(0, 2).equals("BE") || !buf.substring(2, 4).equals("11") && !buf.substring(2, 4).equals("00")))
			{
				buf = buf.substring(2);
			}
			// Every frame is a fixed 40 hex characters (20 bytes), matching the 38 characters plus
			// 2 checksum digits that getCmd produces.
			if (buf.length() > 2) mlen = 40;
			if (mlen <= 0) break;
			if (buf.length() >= mlen)
			{
				try
				{
					// onMessage consumes the frame through getResponse before any parsing, so a
					// thrown exception does not leave the same frame at the head of buf.
					onMessage();
				} catch (Exception e)
				{
					LogManager.d("llexp", e.getMessage() + e.getLocalizedMessage());
				}
			}
			else break;
			mlen = 0;
		}
		return true;
	}


	@Override
	public boolean getResponse(BtMsg msg)
	{
		// Takes exactly one frame off the front of buf and resets mlen, whatever parseMsg then
		// decides.
		if (buf.length() < mlen) return false;
		String str = buf.substring(0, mlen);
		buf = buf.substring(mlen);
		mlen = 0;
		return parseMsg(str, msg);
	}

	@Override
	public void clear()
	{
		// _lock keeps clear and checkThread from racing, so at most one timer exists.
		_lock.lock();
		if (_timer != null)
		{
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	@Override
	public void checkThread()
	{
		_lock.lock();
		if (_timer == null)
		{
			// Daemon timer: first tick after 500 ms, then every 500 ms.
			_timer = new Timer(true);
			_timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					runThread();
				}
			}, 500, 500);
		}
		_lock.unlock();
	}

	@Override
	public boolean isValid()
	{
		return (btmode == MODE_VALID);
	}
	
	public boolean isConnect()
	{
		return (btmode != MODE_UNKNOWN);
	}
	private int _validseq = 0;
	/**
	 * Each tick counts up _validseq. While connected and not validated, every 4th tick (2 s)
	 * repeats the current handshake step. Every 2nd tick (1 s) reads RSSI in any mode.
	 */
	private synchronized void runThread()
	{		
		_validseq ++;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected())
		{
			if (btmode < MODE_VALID)
			{	//如果连接收不到广播,
				if (_stimer - _rs_recvt > 2000*4) //连接8s仍无数据上报,断开连接,需要重连,连接成功后可能连接不上
				{
					BluetoothControl.disconnect();
					return;
				}
				if ((_validseq%4) == 0) sendValid();
			}			
			if ((_validseq%2) == 0) BluetoothControl.onReadRemoteRssi();			
		}
		
		try
		{
			if (_req != null)
			{
				// The 3500 ms deadline from sendCmd answers the request slot with "EC0177" without
				// hiding the waiting dialog. Reaching the request's own _expire minus 3 also hides
				// it.
				if (_stimer > _thtime)
				{			
					UtilsMsg.response(_req._slot,_req._mode, "EC0177");
					_req = null;
				} else if (_stimer > _req._expire - 3)
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				} 
			}
		} catch (Exception e)
		{
			UtilsDialog.hideWaiting();
		}
	}
	
	/**
	 * The frame is "BE", "11", a two-digit key field, packid and a 30-digit payload, then a
	 * checksum. The key field is "00" when unencrypted, "01" before the random value arrives and
	 * "02" afterwards. All three later branches produce "02".
	 */
	public String getCmd(String packid, String pack, boolean isencode)
	{
		char hex[];
		//pack data
		gsSequence++;
		// The counter is incremented before use and wraps: 255 becomes 256 and then 0.
		if (gsSequence > 255) gsSequence = 0;
		pack = (pack + gsFill).substring(0, 30);
		// Only the first frame built after sendCmd stamps _seq, since it is non-empty afterwards.
		if (_req != null && _req._seq.isEmpty()) _req._seq = String.format("%02X", gsSequence);
		String str;
		if (isencode)
		{
			if (btmode <= MODE_GET_RAND)
			{
				str = String.format("BE%02X%02d%s%s",0x11, MODE_GET_RAND,packid, pack);	//随机数交换报文			
			}			
			else
			{
				if (btmode >= MODE_VALID)
					str = String.format("BE%02X%02d%s%s",0x11, 0x02,packid, pack);
				else if (UtilsField.roleid().equals("R02501"))
					str = String.format("BE%02X%02d%s%s",0x11, 0x02,packid,pack);
				else
					str = String.format("BE%02X02%s%s",0x11,packid,pack);
			}

		} else
		{
			str = String.format("BE%02X00%s%s",0x11, packid, pack);			
		}
		if (isencode)
		{
			LogManager.i("send", str);	
			String str1;
			// Encrypts packid plus payload, 32 hex digits or 16 bytes. Key 1 is used before the
			// random value arrives, key 2 after it.
			if (btmode <= MODE_GET_RAND) str1 = HMAes.AES_Key1_Encryption(Hex.hex2char(str.substring(6)),16);
			else 
			{
				if (btmode >= MODE_VALID)
					str1 = HMAes.AES_Key2_Encryption(Hex.hex2char(str.substring(6)),16);
				else
					str1 = HMAes.AES_Key2_Encryption(Hex.hex2char(str.substring(6)),16);
			}
			// The six-character header stays in clear because parseMsg reads the key field at
			// characters 4–6 before it decrypts.
			str = str.substring(0, 6) + str1;
			LogManager.i("send en", str);		
		}
		hex = Hex.hex2char(str);
		// Sums every byte of the possibly encrypted frame, header included, and keeps the low
		// byte. A sum of 0x1F3 appends "F3".
		int crc = 0;
		for (char c : hex)
		{
			crc += c;
		}
		crc %= 256;
		str = String.format("%s%02X",str, (crc % 256));
		return str;
	}
	
	@Override
	public String getValid()
	{
		return getCmd("D5", "01000000",true);
	}

	public String cmdTimer()
	{
		return getCmd("D4", "A1",btencode);	//get timer
	}
	
	public void sendTimer()
	{
		BluetoothControl.sendCfg(cmdTimer());
	}	
	
	/**
	 * Both branches build the same A3 frame carrying _paswd, so the tid length does not change the
	 * output.
	 */
	public String cmdValid()
	{		
       
        if (UtilsField.tid().length() == 11)
        {
			return getCmd("A3", _paswd,btencode);
        } else
        {
			return getCmd("A3", _paswd,btencode);
        }
	}	
	
	/**
	 * Maps a request code to a packet type and payload. The D5 codes are always encrypted. The D3
	 * codes follow btencode and drop _req and the waiting dialog first, so onMessage only updates
	 * air status for them. Many D6 codes store the requested value in _req._bleparm for onMessage
	 * to persist, so they require sendCmd to have set _req. Unknown codes return "".
	 */
	@Override
	public String getCmd(String trcd, TreeNode tree)
	{
		if (trcd.equals("303130"))//开锁
		{
			return getCmd("D5", "02FF",true);
		}
		else if (trcd.equals("303131"))//锁车
		{
			return getCmd("D5", "06FF",true);
		}
		else if (trcd.equals("303125"))//车辆感应开启标识
		{
			return getCmd("D5", "05FF",true);
		}
		else if (trcd.equals("303120"))//启动
		{
			return cmdStart(tree, "04");
		}
		else if(trcd.equals("303101"))//后备箱
		{
			return getCmd("D5", "03FF",true);
		}
		else if (trcd.equals("303103"))//后备箱解锁
		{
			return getCmd("D5", "0AFF",true);
		}
		else if(trcd.equals("303110"))//寻车
		{
			return getCmd("D5", "00FF",true);
		}
		else if(trcd.equals("303115"))//鸣啼
		{
			return getCmd("D5", "01FF",true);
		}
		else if(trcd.equals("303132"))//开天窗
		{
			return getCmd("D5", "07FF",true);
		}
		else if(trcd.equals("303133"))//关天窗
		{
			return getCmd("D5", "08FF",true);
		}
		else if(trcd.equals("303136"))	//一键锁窗
		{	
			return getCmd("D5", "0901",true);
			
		}
		else if(trcd.equals("303137"))//开窗
		{
			return getCmd("D5", "0903",true);	//open
		}		
		else if (trcd.equals("303402"))//获取版本号
		{
			_lrecv = "";
			return getCmd("D6", "00",btencode);
		}
		else if (trcd.equals("303106"))//打开空调
		{
			_req = null;
			UtilsDialog.hideWaiting();
			return getCmd("D3", "0101",btencode);
		}
		else if(trcd.equals("303107"))//关闭空调
		{
			_req = null;
			UtilsDialog.hideWaiting();
			return getCmd("D3", "0100",btencode);
			
		}
		else if (trcd.equals("303188"))//打开座椅
		{			
			_req = null;
			UtilsDialog.hideWaiting();			
			return getCmd("D3", "0401",btencode);
		}
		else if(trcd.equals("303187"))//关闭座椅
		{
			_req = null;
			UtilsDialog.hideWaiting();
			return getCmd("D3", "0400",btencode);
		}
		else if(trcd.equals("30318A"))//打开方向盘加热
		{
			_req = null;
			UtilsDialog.hideWaiting();
			return getCmd("D3", "0201",btencode);
		}
		else if(trcd.equals("303184"))//关闭方向盘加热
		{
			_req = null;
			UtilsDialog.hideWaiting();
			return getCmd("D3", "0200",btencode);
		}
		else if(trcd.equals("303186"))// 打开座椅加热
		{
			_req = null;
			UtilsDialog.hideWaiting();
			return getCmd("D3", "0301",btencode);
		}
		else if(trcd.equals("30318C"))//关闭座椅加热
		{
			_req = null;
			UtilsDialog.hideWaiting();
			return getCmd("D3", "0300",btencode);
		}
		else if(trcd.equals("303189"))//空调同步
		{
			_req = null;
			UtilsDialog.hideWaiting();
			if(tree.get("operator").equals("0"))//空调同步全部关闭
				return getCmd("D3", "0500",btencode);
			else//空调同步全部打开
				return getCmd("D3", "0501",btencode);
		}
		else if(trcd.equals("303424"))
		{			
			if(tree.get("operator").equals("0"))	//非乐亭状态
			{
				return getCmd("D6", "0202",btencode);
			}
			else
			{
				return getCmd("D6","0201"+tree.get("brand"),btencode);
			}
		}
		else if(trcd.equals("303426"))
		{
			if(tree.get("operator").equals("0"))	//非乐亭状态
			{
				return getCmd("D6", "0302",btencode);
			}
			else
			{	
				// idx is written as two hex digits and val is appended raw; anything past 30
				// digits is cut by getCmd.
				return getCmd("D6", "0301"+String.format("%02X%s", tree.getInt("idx"),tree.get("val")),btencode);
			}
		}		
		else if(trcd.equals("303169") || trcd.equals("100140"))
		{
			_req._bleparm = "303169";
			return getCmd("D6", "1100",btencode);//启动主板nfc 同步
		}
		else if(trcd.equals("303167"))
		{
			_req._bleparm = "303167";
			return getCmd("D6", "110101"+String.format("%02X",tree.getInt("idx")),btencode);
		}
		else if(trcd.equals("303168"))
		{
			_req._bleparm = "303168";	
			return getCmd("D6", "110102"+ String.format("%02X",tree.getInt("idx")),btencode);
		}
		else if(trcd.equals("303457"))//【BT】蓝牙开关控制
		{
			// Success is reported immediately and _req is cleared without waiting for the device.
			// Bonding is started 1 s later on the main looper when the device is not yet bound,
			// and a RuntimeException from createBond is discarded.
			String data = getCmd("D6", "200101",btencode);
			UtilsApp.gsBtCtrl();
			if(!BluetoothControl.isBound(UtilsField.tid()))
			{
				final Handler handlerTime=new Handler(Looper.getMainLooper());//延时建立绑定
				handlerTime.postDelayed(new Runnable()
				{
					@Override
					public void run() {
						try
						{
							UtilsApp.gsBtCtrl().createBond();
						} 
						catch (RuntimeException e)
						{
							
						}
					}
				}, 1000);
			}
			TreeNode tmpNode = new TreeNode();
			tmpNode.clear();
			UtilsField.setRetCode(tmpNode, "000000");
			CmdHelper.sendMessage(_req._slot, 0, tmpNode);
			MediaUtil.onCommand(_req._trcd);
			_req = null;
			UtilsDialog.hideWaiting();
			return data;
		}
		else if(trcd.equals("303461"))//【BT】小时档和大时档维保提醒
		{
			return getCmd("D6", "2101"+String.format("%02X",tree.getInt("btpke")),true);
		}
		else if(trcd.equals("303462"))//【BT】车辆控制锁车功能设置
		{
			_req._bleparm = tree.get("btpkerate");
			return getCmd("D6", "2201"+String.format("%02X",tree.getInt("btpkerate")),true);//加锁速度
		}
		else if(trcd.equals("303464"))//【BT】关窗顺序（驾驶位-副驾驶-左后-右后）
		{
			_req._bleparm = tree.get("303464");
			return getCmd("D6", "3001"+String.format("%02X",tree.getInt("303464")),true);
		}
		else if(trcd.equals("303465"))//【BT】座椅加热维保/升级提醒
		{
			_req._bleparm = tree.get("303465");
			return getCmd("D6", "3101"+String.format("%02X",tree.getInt("303465")),true);
		}
		else if(trcd.equals("303430"))//【BT】寻车功能打开/关闭
		{
			_req._bleparm = tree.get("303430");
			return getCmd("D6", "2401"+String.format("%02X",tree.getInt("303430")),true);
		}
		else if(trcd.equals("303431"))//【RF】消息提醒（车况报警功能）打开/关闭
		{
			_req._bleparm = tree.get("303431");
			return getCmd("D6", "2501"+String.format("%02X",tree.getInt("303431")),true);
		}
		else if(trcd.equals("30342A"))//【RF】提醒（重要提示）打开/关闭
		{
			_req._bleparm = tree.get("30342A");
			return getCmd("D6", "2601"+String.format("%02X",tree.getInt("30342A")),true);
		}
		else if(trcd.equals("30342B"))//【BT】自动锁车延迟时间
		{
			_req._bleparm = tree.get("30342B");
			return getCmd("D6", "2701"+tree.get("30342B"),true);
		}
		else if(trcd.equals("30342C"))//【BT】智能控制功能的开启与关闭
		{
			_req._bleparm = tree.get("30342C");
			return getCmd("D6", "2801"+tree.get("30342C"),true);
		}
		else if(trcd.equals("30342E"))//闪灯
		{
			_req._bleparm = tree.get("30342E");
			return getCmd("D6", "2901"+tree.get("30342E"),true);
		}
		else if(trcd.equals("30342D"))//空调时间
		{
			_req._bleparm = tree.get("30342D");
			return getCmd("D6", "2A01"+tree.get("30342D"),true);
		}
		else if(trcd.equals("30341C"))//方向盘
		{
			_req._bleparm = tree.get("30341C");
			return getCmd("D6", "2B01"+tree.get("30341C"),true);
		}
		else if(trcd.equals("303538"))//蓝牙距离
		{
			_req._bleparm = tree.get("303538");
			return getCmd("D6", "2C01"+tree.get("303538"),true);
		}
		return "";
	}
	
	/**
	 * The duration comes from the tree's 303413 field, which is also saved to config. Otherwise it
	 * comes from config when a current device exists, and otherwise it is 0x1E. It is sent as
	 * value/5 − 1, floored at 0: 0x1E = 30 gives "05", payload "0405", and 12 gives "01". If the
	 * config value fails to parse, "03" is sent untransformed.
	 */
	public String cmdStart(TreeNode tree, String str)
	{       
		int time;
		String tmpStr = "03";
		TreeNode node = UtilsField.curdev();
		try
		{
			if(tree.getInt("303413") > 0)
			{
				tmpStr =  String.format("%02X",tree.getInt("303413"));
				DataHelper.setcfg("config.devcfg.303413", tree.getInt("303413")+"");
			}
			else if(node != null)
			{
				tmpStr = String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303413")));
			}
			else
			{
				tmpStr = "1E";
			}
			// A zero duration is treated as 0x1E.
			if(tmpStr.equals("00"))tmpStr = "1E";
			time = Integer.parseInt(tmpStr, 16)/5-1;
			if(time < 0)time = 0;
			tmpStr = String.format("%02X",time);
		}
		catch(Exception error)
		{
			
		}
		return getCmd("D5", str + tmpStr,btencode);	
	}
	
	/**
	 * Needs at least 10 hex digits (5 status bytes). A copy of the device's "lloc" node gets one
	 * "0"/"1" flag per bit and is passed to SendTcpStatus.onStatusBt.
	 */
	public void parserStatus(BtMsg dmsg)
	{
		TreeNode node = UtilsField.curdev();
		TreeNode cmd = new TreeNode();
		char[] recv = Hex.hex2char(dmsg.msg);
		if (node == null || dmsg.msg.length() < 10) return;
		cmd.copy(node.node("lloc"));
		
		cmd.set("tid",node.get("tid"));
		try
		{
			cmd.set("dor_lf",(recv[0]&0x01)>0? "1":"0");
			cmd.set("dor_lb",(recv[0]&0x02)>0? "1":"0");
			cmd.set("dor_rf",(recv[0]&0x04)>0? "1":"0");
			cmd.set("dor_rb",(recv[0]&0x08)>0? "1":"0");
			cmd.set("trunk",(recv[0]&0x10)>0? "1":"0");
			cmd.set("dor_frn",(recv[0]&0x20)>0? "1":"0");
			
			cmd.set("wnd_lf",(recv[1]&0x01)>0? "1":"0");
			cmd.set("wnd_lb",(recv[1]&0x02)>0? "1":"0");
			cmd.set("wnd_rf",(recv[1]&0x04)>0? "1":"0");
			cmd.set("wnd_rb",(recv[1]&0x08)>0? "1":"0");
			cmd.set("wnd_top",(recv[1]&0x10)>0? "1":"0");
			
			cmd.set("lig_big",(recv[2]&0x01)>0? "1":"0");
			cmd.set("lig_sml",(recv[2]&0x02)>0? "1":"0");
			
			cmd.set("acc",(recv[3]&0x01)>0? "1":"0");
			if ((recv[3]&0x02)>0) cmd.set("eng", "1");
			else cmd.set("eng", "0");
			cmd.set("vcl_ant",(recv[0]&0x40)>0? "1":"0");
			// Locked when either of the low two bits of byte 4 is set.
			if ((recv[4]&0x03)>0) cmd.set("lockst", "1");
			else cmd.set("lockst", "0");
			cmd.set("sdt", ( System.currentTimeMillis()) +"");
			LogManager.i("upd", "lloc.st");
			SendTcpStatus.onStatusBt(cmd);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites the stored Base64 "aircond" bytes in place on the device's "lloc" node. An
	 * undecodable value returns with no update. A decoded array shorter than 6 bytes throws, and
	 * the caller's catch logs it.
	 */
	public void parserStatusAir(BtMsg dmsg)
	{
		TreeNode node = UtilsField.curdev();
		byte rdata[];
		char[] recv = Hex.hex2char(dmsg.msg);
		if (node == null || dmsg.msg.length() < 10) return;
		TreeNode cmd = node.node("lloc");
		String aircond = cmd.get("aircond");
		String st = aircond;
		Log.e("aaa", "dbg aircond" + aircond);
		try
		{
			rdata = Base64.decode(aircond, Base64.NO_WRAP);
		}
		catch(Exception error)
		{
			return;
		}
		// Bytes 0, 4 and 5 are rebuilt from scratch; bytes 1–3 are overwritten below; any others
		// keep their stored values.
		rdata[0] = 0;
		rdata[5] = 0;
		rdata[4] = 0;
		if ((recv[0]&0x02)>0){
			cmd.set("vcl_air", "1");
			rdata[0] |= 1<<7;
		}
		else cmd.set("vcl_air", "0");
		
		if((recv[0]&0x04)>0) rdata[0] |= 1<<6;
		if((recv[0]&0x08)>0) {
			rdata[0] |= 1<<5;
			Log.e("dbg", "dbg cyc 1");
		}
		else {
			Log.e("dbg", "dbg cyc 2");
		}
		if((recv[0]&0x10)>0) rdata[4] |= 1<<7;
		
		rdata[1] = (byte) recv[2];
		rdata[2] = (byte) recv[1];
		rdata[3] = (byte) recv[1];
		// Packs two bit pairs from each of bytes 5 and 6 into one byte. For recv[5]=0x21 and
		// recv[6]=0x12 the result is 0x40|0x20|0x04|0x02 = 0x66.
		rdata[5] |= (recv[5]&0x03)<<6;
		rdata[5] |= (recv[5]&0x30);
		rdata[5] |= (recv[6]&0x30)>>2;
		rdata[5] |= (recv[6]&0x03);
		
		try
		{
			// If encoding fails, st keeps the original string and the old value is written back.
			st = Base64Encoder.encode(rdata);
		} catch (Exception e)
		{			
		}
		cmd.set("aircond", st);
			cmd.set("sdt", ( System.currentTimeMillis()) +"");
			SendTcpStatus.onStatusBt(cmd);
	}
	
	/**
	 * D2 frames are accepted and ignored.
	 */
	public void parserMileage(BtMsg dmsg)
	{
	}
	
	public void initNfc(TreeNode node,BtMsg dmsg)
	{
		// Reads the fourth data byte; bits 0–6 become entries [0000]–[0006]. 0x05 marks entries
		// 0000 and 0002 as "1".
		String tmpStr = dmsg.msg.substring(6,8);
		TreeNode tmpNode = node.node("body.nfcs");
		byte[] data = Hex.hex2byte(tmpStr);
		for(int i = 0;i < 7;i++)
		{
			tmpNode.set("[" + String.format("%04X", i) + "].status", (data[0] & (1 << i))>0?"1":"0");
		}
		node.set("body.st", dmsg.msg.substring(6,8));
		Log.e("nfcsst",tmpStr);
		node.set("sys_head.code", "303169");
		node.set("code", "303169");
		ControllerHelper.onNotify(node, node);	
	}
	
	public void onMessage()
	{
		// Captured before any branch sets _req to null, so the success handlers can still reach
		// the request's slot and handlers.
		CmdRequest req = _req;
		BtMsg dmsg = new BtMsg();
		TreeNode node = new TreeNode();
		if (!getResponse(dmsg) || dmsg.trcd == null || dmsg.type == null) return;
		Log.e("dbg",dmsg.type + ":" + "f3" + dmsg.msg);
		//校验命令 错误返回
		if (dmsg.type.equals("D1"))	parserStatus(dmsg);
		else if(dmsg.type.equals("D2")) parserMileage(dmsg);
		else if (dmsg.type.equals("A2"))	
		{
			// The device's random value, prefixed "A2", rekeys key 2, and the password frame is
			// sent at once instead of waiting for the timer.
			btmode = MODE_SET_RAND;
			btrand = "A2" + dmsg.msg;
			HMAes.AES_Chang_Key2(Hex.hex2char("A2" + dmsg.msg));
			sendValid();
			UtilsField.updateBtSt();
		}
		else if (dmsg.type.equals("A5"))	//validate
		{
			String status = dmsg.msg.substring(0,2);
			if(status.equals("01"))	//success
			{
				btmode = MODE_VALID;
				UtilsField.updateBtSt();
				// When the default key was used and a 32-digit stored key exists, it is pushed
				// with A4. _paswd then differs from _defpaswd, so the push happens once until
				// getkey or a "02" reply restores the default.
				if (_paswd.equals(_defpaswd))
				{
					String bt = UtilsField.btkey();
					if (bt.length() == 32)
					{
						BluetoothControl.sendCfg(getCmd("A4","06" + (bt).substring(0, 28),true));
						_paswd = ("06" + bt).substring(0,32);
					}
				}
			}
			else if(status.equals("02"))	//invalid
			{
				// Falls back to the default key and retries; btmode is still MODE_SET_RAND, so
				// sendValid resends A3.
				_paswd = _defpaswd;
				sendValid();
				
			}
			else if(status.equals("06"))	//错误5 禁止上电
			{
				ToastUtil.makeText("蓝牙密码输入错误超5次,请断电后再上电重试", Gravity.CENTER);
			}			
		}
		else if (dmsg.type.equals("01"))
		{
			String type = dmsg.msg.substring(0,2);
			String val = dmsg.msg.substring(2,4);
			if (type.equals("A2"))	
			{
				btmode = MODE_SET_RAND;
				btrand = dmsg.msg;
				HMAes.AES_Chang_Key2(Hex.hex2char(dmsg.msg));
				sendValid();
				UtilsField.updateBtSt();
			}
			else if (type.equals("A5"))	//validate
			{
				if(val.equals("01"))	//success
				{
					btmode = MODE_VALID;
					UtilsField.updateBtSt();
					if (_paswd.equals(_defpaswd))
					{
						String bt = UtilsField.btkey();
						if (bt.length() == 32)
						{
							BluetoothControl.sendCfg(getCmd("D1","A406" + (bt).substring(0, 28),true));
							_paswd = ("A306" + bt).substring(0,32);
						}
					}
				}
				else if(val.equals("02"))	//invalid
				{
					_paswd = _defpaswd;
					sendValid();
				}
				else if(val.equals("06"))	//错误5 禁止上电
				{
					ToastUtil.makeText("密码输入错误超5次,请断电后再上电重试", Gravity.CENTER);
				}
			}
		}
		else if (dmsg.type.equals("D5"))//控制部分返回D5
		{
			if(req != null)
			{
				MediaUtil.onCommand(req._trcd);
				//通知前端
				if (req._hbs != null) req._hbs.sendEmptyMessage(0);
				req._bleparm = "suc";
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(req._slot, 0, node);
				_req = null;
				UtilsDialog.hideWaiting();
				ActionBleSync.addResponse(req._trcd);
			}
		}
		else if (dmsg.type.equals("D3"))//空调控制返回D3
		{				
			// Status is updated even when no request is pending, for example after D3 commands,
			// which drop _req when sent.
			parserStatusAir(dmsg);	//更新当前状态
			if(req != null)
			{				
				MediaUtil.onCommand(req._trcd);
				//通知前端
				if (req._hbs != null) req._hbs.sendEmptyMessage(0);
				req._bleparm = "suc";
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(req._slot, 0, node);
				_req = null;
				UtilsDialog.hideWaiting();
				ActionBleSync.addResponse(req._trcd);
			}			
		}
	    else if (dmsg.type.equals("D6"))//主板信息返回D6
		{
			TreeNode ndev = UtilsField.curdev();
			// The first payload byte is a status and the second a subtype; status "11" reports NFC
			// state whether or not a request is pending.
			String status = dmsg.msg.substring(0, 2);
			String type = dmsg.msg.substring(2,4);
			Log.e("dbg",dmsg.type + ":" + "f3" + req + " " + "f2:" +  dmsg.msg);
			if(status.equals("11"))
				initNfc(node,dmsg);
			if(req != null && ndev != null)
			{
				_req = null;
				if(req._trcd.equals("303457"))	//蓝牙配对
				{	//直接返回
					return;
				}
				else if(req._trcd.equals("303167") || req._trcd.equals("303168") || req._trcd.equals("303169") || status.equals("11"))	//nfc同步 改成303169
				{
					node.set("sys_head.code", "303169");
					node.set("code", "303169");
					if (req._hbs != null) req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(req._slot, 0, node);
					ControllerHelper.onNotify(node, node);
					return;
				}
				else if(req._trcd.equals("303430"))//【BT】寻车功能打开/关闭
				{
					// The settings branches that do not return save the value kept in _bleparm,
					// trigger the silent swap action and save fields, then fall through to the
					// common success reply below.
					DataHelper.setcfg("config.devcfg.303430", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if(req._trcd.equals("303431"))//【RF】消息提醒（车况报警功能）打开/关闭
				{
					DataHelper.setcfg("config.devcfg.303431", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if(req._trcd.equals("30342A"))//【RF】提醒（重要提示）打开/关闭
				{
					DataHelper.setcfg("config.devcfg.30342A", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if(req._trcd.equals("30342B"))//【BT】自动锁车延迟时间
				{
					DataHelper.setcfg("config.devcfg.30342B", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if(req._trcd.equals("30342C"))//【BT】智能控制功能的开启与关闭
				{
					DataHelper.setcfg("config.devcfg.30342C", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if(req._trcd.equals("30342E"))//闪灯
				{
					DataHelper.setcfg("config.devcfg.30342E", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if(req._trcd.equals("30342D"))//空调时间
				{
					DataHelper.setcfg("config.devcfg.30342D", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if(req._trcd.equals("30341C"))//方向盘加热
				{
					DataHelper.setcfg("config.devcfg.30341C", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if(req._trcd.equals("303538"))//蓝牙距离
				{
					DataHelper.setcfg("config.devcfg.303538", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}				
				else if (req._trcd.equals("303424"))//乐庭检测
				{
					node.set("body.brand", dmsg.msg.substring(4,6));
					if(req._h != null)
					{
						UtilsField.setRetCode(node, "000000");
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = 0;
						msg.obj = req;
						req._rsp = node.toJson();
						req._h.sendMessage(msg);
					}
					return;
				}
				else if (req._trcd.equals("303426"))//乐庭检测
				{
					node.set("body.flag1", dmsg.msg.substring(4,20));
					if(req._h != null)
					{
						UtilsField.setRetCode(node, "000000");
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = 0;
						msg.obj = req;
						req._rsp = node.toJson();
						req._h.sendMessage(msg);
					}
					return;
				}
				else if (req._trcd.equals("303402") && status.equals("00"))
				{
					
					// Decoded text is appended to the static _lrecv, which getCmd clears for
					// 303402, so a firmware string split over several frames accumulates. A
					// non-"00" status skips this and takes the common reply.
					node.set("body.firmware",_lrecv += Hex.hexStringToString(dmsg.msg.substring(4)));
					if(req._h != null)
					{
						UtilsField.setRetCode(node, "000000");
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = 0;
						msg.obj = req;
						req._rsp = node.toJson();
						req._h.sendMessage(msg);
					}
					return;
				}
				if (req._hbs != null) req._hbs.sendEmptyMessage(0);
				req._bleparm = "suc";
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(req._slot, 0, node);
				ConnTcp.putRequest(req);
				UtilsDialog.hideWaiting();
				ActionBleSync.addResponse(req._trcd);
			}
			else
			{
				if(status.equals("A3") && type.equals("11"))	//nfc同步
				{
					initNfc(node,dmsg);
				}
			}
		}
	}
	
	

	/**
	 * The fixed restart frame sets MODE_SET_RAND and, when the stored key string has 72
	 * characters, resends everything after its first 32. It returns false so onMessage drops the
	 * frame.
	 */
	public boolean parseMsg(String msg, BtMsg dmsg)
	{
		if (msg.length() < 6)	return false;
		
		if (msg.equals("BE00010101010101010101010101010101010101"))	//设备重启
		{	//发送密钥重新获取密钥
			String key = UtilsField.btkey(null);
			btmode = MODE_SET_RAND;			
			LogManager.i("parsekey", key);
			if (key.length() == 72)
			{
				BluetoothControl.sendCfg(key.substring(32));
			}
			return false;
		} 
		if (!chkRsp(msg)) return false;
		try
		{
			dmsg.pack = msg;
			if (btencode)
			{
				// The key field chooses the decryption: "00" is plain, "01" is key 1, "02" is key
				// 2. Only the part between header and the 2-digit checksum is decrypted.
				String tmpStr = msg.substring(4,6);
				if(!tmpStr.equals("00"))
				{
					if (tmpStr.equals("01"))	//密钥1解密
					{						
						tmpStr = HMAes.AES_Key1_Decryption(Hex.hex2char(msg.substring(6, msg.length()-2)),16);
						msg = msg.substring(0,6) + tmpStr + msg.substring(msg.length()-2);
					}
					else if(tmpStr.equals("02"))	//密钥2解密
					{
						tmpStr = HMAes.AES_Key2_Decryption(Hex.hex2char(msg.substring(6, msg.length()-2)),16);
						msg = msg.substring(0,6) + tmpStr + msg.substring(msg.length()-2);
						// Before validation, a key-2 frame decrypted to "BE110200…" is relabelled
						// type A5 so onMessage handles it as the validation reply.
						if(btmode < MODE_VALID && msg.startsWith("BE110200")) //兼容加密 需要sendValid
						{
							msg = "BE1102" + "A5" + msg.substring(8);
						}
					}					
				}				
			}
			dmsg.type = msg.substring(6, 8);
			dmsg.trsq = dmsg.type;
			// For a 40-character frame this leaves 30 hex digits. After an exception, dmsg.type
			// stays null and onMessage's null check drops the frame, although this still returns
			// true.
			dmsg.msg = msg.substring(8, msg.length() - 2);
			dmsg.trcd = dmsg.type;
			LogManager.i("dbg recv", dmsg.trsq + " pak: " + msg);
		} catch (StringIndexOutOfBoundsException e)			
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Firmware update and screen hooks do nothing for this device.
	 */
	@Override
	public void initFrimUpdate(OnBleMsg msg, int key) {
	}
	@Override
	public void sendFirmUpdate(String msg) {}
	@Override
	public void sendFirmCheck(String msg) {}
	@Override
	public void sendFirmInfo(String msg) {}
	@Override
	public void sendFirm(String msg) {}
	@Override
	public void setScreen(boolean isOn) {}
	/**
	 * When validated and shaking is enabled, this toggles lock state from the cached lloc.lockst,
	 * plays the shake sound and refreshes the UI. It returns 1 in every case.
	 */
	@Override
	public int bleShake()
	{
		TreeNode node = UtilsField.curdev();
		if (node != null && BLESend.isValid() && UtilsField.isShake())
		{
			if (node.getInt("lloc.lockst") > 0)
			{
				node.set("lloc.lockst", "0");
				BLESend.Unlock();
				MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
				ControllerHelper.sendUpdate(0, null);
			}
			else
			{
				BLESend.Lock();
				node.set("lloc.lockst", "1");
				MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
				ControllerHelper.sendUpdate(0, null);
			}
		}
		return 1;
	}
	/**
	 * Return 0 without sending anything.
	 */
	@Override public int bleLock() {return 0;}
	@Override public int bleUnLock() {return 0;}
	
}
