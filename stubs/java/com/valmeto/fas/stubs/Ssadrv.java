/*
 * Stand-in for the FAS program "ssadrv", which moves an SCT file to a remote store before it is
 * registered. Worked out from the driver's SCT.register and Loader.makeLoader:
 *   ssadrv -imp FILE TARGET      TARGET = scheme://NAME/path (scheme cas, hcp, hdfs or http)
 * It reads $SSA_INI_DIR/ssa.ini, finds the section "[KIND NAME]" of the store (KIND by scheme:
 * CAS_CONNECTION, HCP_CONNECTION, HADOOP_CONNECTION, CONNECTION) and its parameter lines (the
 * connection's RemoteParameters), each named in a "Parameter: key" line. The stand-in's store is a
 * local folder, the target's path: the file is copied into it and
 * "ItemID: 'scheme://NAME/path/FILENAME'" is printed; ssaadmin registers that id.
 * Errors: "ERROR: ..." on stderr and exit code 1.
 */
package com.valmeto.fas.stubs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ssadrv
{
	public static void main(String[] args)
	{
		try
		{
			if ( args.length != 3 || ! args[0].equals("-imp") )
				throw new Exception("usage: ssadrv -imp FILE TARGET");
			Matcher target = Pattern.compile("(\\w+)://([^/]*)(/.*)?").matcher(args[2]);
			if ( ! target.matches() )
				throw new Exception("invalid target: " + args[2]);
			String szScheme = target.group(1).toLowerCase();
			String szSection = "[" + ( szScheme.equals("cas") ? "CAS_CONNECTION" : szScheme.equals("hcp") ? "HCP_CONNECTION" : szScheme.equals("hdfs") ? "HADOOP_CONNECTION" : "CONNECTION" ) + " " + target.group(2) + "]";
			File ini = new File(System.getenv("SSA_INI_DIR"), "ssa.ini");
			if ( ! ini.isFile() )
				throw new Exception("cannot read " + ini);
			List<String> lines = Files.readAllLines(ini.toPath());
			int nSection = -1;
			for ( int i = 0; i < lines.size() && nSection < 0; i++ )
				if ( lines.get(i).trim().equalsIgnoreCase(szSection) )
					nSection = i;
			if ( nSection < 0 )
				throw new Exception("no section " + szSection + " in " + ini);
			// the store is a local folder, so the connection parameters are only named (not their values)
			for ( int i = nSection + 1; i < lines.size() && ! lines.get(i).trim().startsWith("["); i++ )
				if ( lines.get(i).trim().length() > 0 )
					System.out.println("Parameter: " + lines.get(i).split("=", 2)[0].trim());
			File source = new File(args[1]);
			if ( ! source.isFile() )
				throw new Exception("cannot read SCT file " + args[1]);
			String szPath = target.group(3) == null ? "/" : target.group(3);
			File store = new File(szPath);
			store.mkdirs();
			if ( ! store.isDirectory() || ! store.canWrite() )
				throw new Exception("cannot write to store " + args[2]);
			Files.copy(source.toPath(), new File(store, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("ItemID: '" + szScheme + "://" + target.group(2) + ( szPath.endsWith("/") ? szPath : szPath + "/" ) + source.getName() + "'");
		}
		catch ( Exception e )
		{
			System.err.println("ERROR: " + e.getMessage());
			System.exit(1);
		}
	}
}
