/*
 * Routes replies to pages and starts server actions. sendMessage posts to the page Handler
 * registered at a slot in _pages. callAction turns one named action into a 303902 request that
 * carries the shared swap keys.
 */
package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CmdHelper
{
	public static final Map<Integer, Handler> _pages = new ConcurrentHashMap<>();	//slot -> the page's Handler

	public static void sendMessage(int slot, int what, TreeNode node)
	{
		Handler h = _pages.get(slot);
		// A slot with no registered page drops the message without notice.
		if (h != null) h.obtainMessage(what, node).sendToTarget();
	}

	public static void callAction(String name, int slot, String parm)
	{
		if (name.equals("actions.device.303902_slient_swap"))
		{
			CmdRequest req = new CmdRequest("303902");
			// The request shares the swap tree. ConnTcp copies it only when the request is sent.
			req._keys = UtilsApp.gsSwap();
			req._slot = slot;
			ConnTcp.putRequest(req);
		}
	}
}
