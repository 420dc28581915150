/*
 * Stores a status report under the current device's lloc node, saves the data and broadcasts the
 * report to every page as UPD_ST. With no current device, nothing happens.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class SendTcpStatus
{
	public static void onStatusBt(TreeNode node)
	{
		TreeNode dev = UtilsField.curdev();
		if (dev == null) return;
		dev.node("lloc").copy(node);
		UtilsField.save();
		ControllerHelper.sendUpdate(ControllerHelper.UPD_ST, node);
	}
}
