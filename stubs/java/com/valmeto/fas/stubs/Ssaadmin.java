/*
 * Stand-in for the FAS program "ssaadmin", which registers SCT files with the FAS server on its
 * registration port (the driver's FASPort). Worked out from the driver's SCT.register:
 *   ssaadmin -h HOST -p PORT -l USER[/PASSWORD]
 * then, on stdin, the commands "set db NAME", "registertable SCHEMA.TABLE", "regfile 'FILE'",
 * "commit work", "exit". Each command goes as one line to the stand-in server's registration
 * port (AdminPort), which answers one line: "OK ..." is printed on stdout, "ERROR: ..." on stderr.
 * Sign-in is not rebuilt: the user and password are not checked.
 * Exit code 1 when any command failed or the server could not be reached.
 */
package com.valmeto.fas.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class Ssaadmin
{
	public static void main(String[] args)
	{
		String szHost = null;
		String szPort = null;
		String szUser = null;
		for ( int i = 0; i + 1 < args.length; i += 2 )
		{
			if ( args[i].equals("-h") )
				szHost = args[i + 1];
			else
			if ( args[i].equals("-p") )
				szPort = args[i + 1];
			else
			if ( args[i].equals("-l") )
				szUser = args[i + 1];
		}
		int nErrors = 0;
		if ( szHost == null || szPort == null || szUser == null )
		{
			System.err.println("ERROR: usage: ssaadmin -h HOST -p PORT -l USER[/PASSWORD]");
			System.exit(1);
		}
		try ( Socket socket = new Socket(szHost, Integer.parseInt(szPort)) )
		{
			BufferedReader server = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			PrintWriter writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			String szLine = input.readLine();
			while ( szLine != null )
			{
				if ( szLine.trim().length() > 0 )
				{
					writer.println(szLine.trim());
					String szAnswer = server.readLine();
					if ( szAnswer == null )
						throw new Exception("connection closed by server");
					if ( szAnswer.startsWith("ERROR: ") )
					{
						System.err.println(szAnswer);
						nErrors++;
					}
					else
						System.out.println(szAnswer);
					if ( szLine.trim().equalsIgnoreCase("exit") )
						break;
				}
				szLine = input.readLine();
			}
		}
		catch ( Exception e )
		{
			System.err.println("ERROR: " + szHost + ":" + szPort + ": " + e.getMessage());
			nErrors++;
		}
		System.exit(nErrors == 0 ? 0 : 1);
	}
}
