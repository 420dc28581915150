/*
 * Holds one command: its transaction code, keys, the slot and Handlers to answer, and the server
 * reply line.
 */
package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;

public class CmdRequest
{
	public String _trcd, _seq = "", _bleparm = "", _rsp;
	public TreeNode _keys = new TreeNode();
	public int _slot = -1, _mode;
	/**
	 * Set to 30000 ms after the request is constructed.
	 */
	public long _expire = System.currentTimeMillis() + 30000;
	public Handler _h, _hb, _hbs;

	public CmdRequest(String trcd)
	{
		_trcd = trcd;
	}
}
