/*
 * Stand-in for the app's backend server: TCP on this machine (a free port on loopback); it prints each JSON line
 * it gets and answers it with ret_code 000000.
 */
package com.mivenex.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Server extends Thread
{
	final ServerSocket _ss;
	public final List<String> got = new CopyOnWriteArrayList<>();

	public Server() throws IOException
	{
		_ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public String addr()
	{
		return _ss.getInetAddress().getHostAddress() + ":" + _ss.getLocalPort();
	}

	@Override
	public void run()
	{
		while (true)
		{
			try (Socket s = _ss.accept())
			{
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
				System.out.println("server got " + line);
				got.add(line);
				s.getOutputStream().write("{\"sys_head\":{\"ret_code\":\"000000\"}}\n".getBytes(StandardCharsets.UTF_8));
			} catch (IOException e)
			{
				return;
			}
		}
	}
}
