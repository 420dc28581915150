/*
 * Sends the page at slot a fresh tree holding only sys_head.ret_code = code, using mode as the
 * message what.
 */
package com.mivenex.Utils;

import com.mivenex.Cmd.CmdHelper;

public class UtilsMsg
{
	public static void response(int slot, int mode, String code)
	{
		TreeNode node = new TreeNode();
		UtilsField.setRetCode(node, code);
		CmdHelper.sendMessage(slot, mode, node);
	}
}
