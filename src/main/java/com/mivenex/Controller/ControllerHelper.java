/*
 * Broadcasts updates to every page Handler in CmdHelper._pages: UPD_ST for status, UPD_BT for the
 * link state, UPD_RSP for replies.
 */
package com.mivenex.Controller;

import android.os.Handler;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;

public class ControllerHelper
{
	public static final int UPD_ST = 0, UPD_BT = 1, UPD_RSP = 2;

	public static void onNotify(TreeNode req, TreeNode rsp)
	{
		sendUpdate(UPD_RSP, rsp);
	}

	public static void sendUpdate(int what, Object obj)
	{
		// Each page gets its own Message with the same obj. With no pages, nothing is sent.
		for (Handler h : CmdHelper._pages.values()) h.obtainMessage(what, obj).sendToTarget();
	}
}
