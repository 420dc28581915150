package com.mivenex.Utils;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;

public class UtilsField
{
	public static TreeNode curdev()
	{
		return DataHelper.getcfg("curdev").isEmpty() ? null : DataHelper.data().node("curdev");
	}

	public static String tid()
	{
		return DataHelper.getcfg("curdev.tid");
	}

	public static String roleid()
	{
		return DataHelper.getcfg("roleid");
	}

	//first 32 of the current car's key
	public static String btkey()
	{
		String key = DataHelper.getcfg("curdev.btkey");
		return key.length() > 32 ? key.substring(0, 32) : key;
	}

	//the whole stored key: 32 of key and the 40 of the frame that re-sends it; null = the current car
	public static String btkey(String tid)
	{
		return tid == null || tid.equals(tid()) ? DataHelper.getcfg("curdev.btkey") : "";
	}

	public static void updateBtSt()
	{
		ControllerHelper.sendUpdate(ControllerHelper.UPD_BT, null);
	}

	public static void setRetCode(TreeNode node, String code)
	{
		node.set("sys_head.ret_code", code);
	}

	public static void save()
	{
		DataHelper.save();
	}

	public static boolean isShake()
	{
		return DataHelper.getcfg("config.shake").equals("1");
	}
}
