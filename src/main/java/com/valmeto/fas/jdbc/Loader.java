package com.valmeto.fas.jdbc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.LinkedList;

final class Loader
	extends Thread
{
	static final int LOAD_EXIT_NOT_DONE = 0;
	static final int LOAD_EXIT_DONE = 1;
	static final int LOAD_EXIT_ERROR = 2;
	static final int LOAD_EXIT_RECOVERABLE = 3;
		
	/**
	 * Copies one child-process stream to p_out line by line on a daemon thread while scanning it
	 * for error markers. The final state lands in p_pFlag[0]: LOAD_EXIT_DONE when no error text
	 * was captured (set only if still LOAD_EXIT_NOT_DONE), LOAD_EXIT_RECOVERABLE for a
	 * session-limit message, otherwise LOAD_EXIT_ERROR.
	 */
	static final void stream(FASConnection p_conn, FASStatement p_stmt, InputStream p_in, OutputStream p_out, int[] p_pFlag, StringWriter p_errMsg, boolean p_bUseBadErrorFormatting, String p_szName)
	{
		Thread thread=new Thread(
				new Runnable()
				{
					public final void run()
					{
						boolean bIsError=false;
						boolean bIsDone=false;
						int i;
						
						String szErrorMessage=null;
						int errorPos=0;
						int nerrorPos=0;
						int errorCodePos=0;
						boolean bIsDiscard=false;
						boolean bIsFirstLine=true;
						int badFormatChar=0;
						
						try
						{
							StringWriter writer=null;
							StringWriter errMsg=p_errMsg;
							InputStreamReader in=new InputStreamReader(p_in,"UTF-8");
							
							while ((i=in.read())!=-1)
							{
								// Any line break ends the first line, and after that the
								// bad-formatting '[' rule can apply.
								if (i=='\r'||i=='\n') bIsFirstLine=false;
								
								if (bIsError)
								{
									if (i=='\r'||i=='\n')
									{
										// At the first line break after an error starts, the
										// shared buffer is checked once. An "already registered"
										// notice is treated as not an error: the buffer is emptied
										// and the scanner resets.
										if (bIsDiscard==false&&errMsg!=null)
										{
											synchronized(errMsg)
											{
												if (errMsg.toString().contains(" is already registered (ID= "))
												{
													errMsg.getBuffer().setLength(0);
													bIsError=false;
													bIsDone=false;
													errorPos=0;
													nerrorPos=0;
													errorCodePos=0;
												}
												// Set even when the buffer was reset, so only the
												// first error line gets this check and later line
												// breaks end capture.
												bIsDiscard=true;
											}
										}
										else
										{
											// The first line break after the discard check ends
											// capture, so later text is copied to p_out but is not
											// added to the error message.
											bIsDone=true;
											
											if (p_bUseBadErrorFormatting&&errMsg!=null&&errMsg.toString().equalsIgnoreCase(" is already registered ")) errMsg.getBuffer().setLength(0);
										}
									}
									if (bIsError&&bIsDone==false)
									{
										if (errMsg==null) errMsg=new StringWriter();
										synchronized(errMsg)
										{
											// The '[' that started the error is held back and
											// written ahead of the next character, so the captured
											// message keeps its bracket.
											if (badFormatChar!=0)
											{
												errMsg.write(badFormatChar);
												badFormatChar=0;
											}
											errMsg.write(i);
										}
									}
								}
								else if (bIsDone==false)
								{
									// With bad error formatting, a '[' after the first line starts an error message
									if (bIsError==false&&p_bUseBadErrorFormatting&&bIsFirstLine==false&&i=='[')
									{
										bIsError=true;
										badFormatChar=i;
									}

									// "ERROR:" or "ERROR nnnnn:"
									if (bIsError==false)
									{
										// errorCodePos counts matched characters. For "ERROR 12345:"
										// it reaches 5 after "ERROR", 6 after the space, 11 after
										// five digits, and then the colon at 11 starts the error.
										// errorPos is reset on the space, so only the digit
										// branches can advance it.
										if (errorPos==0&&i=='E') { errorPos++; errorCodePos++; }
										else if (errorPos==1&&i=='R') { errorPos++; errorCodePos++; }
										else if (errorPos==2&&i=='R') { errorPos++; errorCodePos++; }
										else if (errorPos==3&&i=='O') { errorPos++; errorCodePos++; }
										else if (errorPos==4&&i=='R') { errorPos++; errorCodePos++; }
										else if (errorPos==5&&i==':') // "ERROR:"
										{
											// In the "ERROR:" form errorCodePos is cleared; this only
											// matters while bIsError stays false, which it no
											// longer does.
											bIsError=true; errorCodePos=0;
										}
										else
										{
											if (errorCodePos==5&&i==' ') // "ERROR "
											{
												errorPos=0; errorCodePos++;
											}
											else if (errorCodePos==6&&(i>='0'&&i<='9'))
											{
												errorCodePos++;
											}
											else if (errorCodePos==7&&(i>='0'&&i<='9'))
											{
												errorCodePos++;
											}
											else if (errorCodePos==8&&(i>='0'&&i<='9'))
											{
												errorCodePos++;
											}
											else if (errorCodePos==9&&(i>='0'&&i<='9'))
											{
												errorCodePos++;
											}
											else if (errorCodePos==10&&(i>='0'&&i<='9'))
											{
												errorCodePos++;
											}
											else if (errorCodePos==11&&i==':') // "ERROR nnnnn:"
											{
												bIsError=true;
											}
											else {	errorPos=0; errorCodePos=0; }
										}
									}
									// "NDLERROR "
									if (bIsError==false)
									{
										// Independent matcher for "NDLERROR ". A character that
										// does not continue the match resets to 0 without being
										// re-tested as 'N'.
										if (nerrorPos==0&&i=='N') nerrorPos++;
										else if (nerrorPos==1&&i=='D') nerrorPos++;
										else if (nerrorPos==2&&i=='L') nerrorPos++;
										else if (nerrorPos==3&&i=='E') nerrorPos++;
										else if (nerrorPos==4&&i=='R') nerrorPos++;
										else if (nerrorPos==5&&i=='R') nerrorPos++;
										else if (nerrorPos==6&&i=='O') nerrorPos++;
										else if (nerrorPos==7&&i=='R') nerrorPos++;
										else if (nerrorPos==8&&i==' ') bIsError=true;
										else nerrorPos=0;
									}
								}
									
								// Output is buffered until '\n' and then written as one UTF-8
								// chunk. It is synchronized on p_out because the error and output
								// threads share the same file.
								if (writer==null&&p_out!=null) writer=new StringWriter();
								if (writer!=null)
								{
									writer.write(i);
									if (i=='\n')
									{
										synchronized(p_out)
										{
											p_out.write(p_conn.encodeUTF8(writer.toString()));
											p_out.flush();
											
											writer=null;
										}
									}
								}
							}
							// Flushes a last line that had no trailing newline.
							if (writer!=null)
							{
								synchronized(p_out)
								{
									p_out.write(p_conn.encodeUTF8(writer.toString()));
									p_out.flush();
								}
							}
							if (bIsError)
							{
								if (errMsg!=null)
								{
									synchronized (errMsg) { szErrorMessage=errMsg.toString(); }
									// An error marker with no captured text counts as success.
									if (szErrorMessage.length()<1) szErrorMessage=null;
								}
							}
						}
						catch (IOException e) { szErrorMessage=e.toString(); if (p_errMsg!=null) synchronized (p_errMsg) { p_errMsg.write(szErrorMessage); } }
						
						// Report the exit state to the caller
						if (p_pFlag!=null)
						{
							if (szErrorMessage==null)
							{
								// A flag already set by another path is kept; success never
								// overwrites it.
								if (p_pFlag[0]==LOAD_EXIT_NOT_DONE) p_pFlag[0]=LOAD_EXIT_DONE;
							}
							else if (szErrorMessage.contains("Maximum number of sessions reached")) p_pFlag[0]=LOAD_EXIT_RECOVERABLE;
							else p_pFlag[0]=LOAD_EXIT_ERROR; 
						}
					}
				},p_szName
			);
		// Daemon, so a loader that never closes its streams cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}	
	
	private FASConnection m_Connection=null;
	private FASStatement m_Statement=null;
	private int m_Number=-1;
	private volatile SCT m_SCT=null;
	private boolean m_bSave=false;
	private Process m_Process=null;
	private volatile boolean m_bStarted=false;
	private boolean m_bClosed=false;
	private StringWriter m_Error=null;
	private int[] m_ErrorDone=null;
	private int[] m_OutputDone=null;
	private final LinkedList<File> m_Files=new LinkedList<File>();
	private OutputStream m_Debug=null;
	private OutputStream m_Log=null;
	
	/**
	 * Idempotent for the process: only the first call either marks the SCT for saving or destroys
	 * the process, and closes stdin and the data capture. The temporary files are emptied once the
	 * process has ended.
	 */
	private final synchronized void close(boolean p_bSave)
	{
		if (!m_bClosed)
		{
			m_bClosed=true;
			
			// With save, the process is allowed to finish normally; run() later passes m_bSave to
			// SCT.save. Without, it is ended before its input closes, so it never sees a whole load.
			if (p_bSave) m_bSave=true; else m_Process.destroy();
			
			// Close the loader's input, and the data capture that input() writes beside it.
			try { m_Process.getOutputStream().close(); } catch (Exception e) { }
			try { m_Debug.close(); } catch (Exception e) { }
		}
		
		// Delete temporary files here, once the loader has read them.
		while (!m_Process.isAlive()&&m_Files.size()>0)
		{
			try { m_Files.remove(0).delete(); }	catch (Exception e) { }
		}
	}
	
	private Loader(FASConnection p_Connection, FASStatement p_Statement, OutputStream p_Debug, OutputStream p_Log, int p_nNumber, Process p_Process, File p_Temp, StringWriter p_Error, int[] p_ErrorDone, int[] p_OutputDone)
	{
		super("LOADER: "+p_nNumber);
		
		m_Connection=p_Connection;
		m_Statement=p_Statement;
		
		m_Debug=p_Debug;
		m_Log=p_Log;
		m_Number=p_nNumber;
		m_Process=p_Process;
		m_Error=p_Error;
		m_ErrorDone=p_ErrorDone;
		m_OutputDone=p_OutputDone;
	}
	
	final void addFiles(LinkedList<File> p_Files)
	{
		m_Files.addAll(p_Files);
	}

	final void check(LOGGER p_Logger) throws SQLException
	{
		// Once either stream thread has finished, this waits for both so the error text is
		// complete before the exception is built, and for the process to end.
		if (m_ErrorDone[0]!=LOAD_EXIT_NOT_DONE||m_OutputDone[0]!=LOAD_EXIT_NOT_DONE)
		{
			while(m_ErrorDone[0]==LOAD_EXIT_NOT_DONE||m_OutputDone[0]==LOAD_EXIT_NOT_DONE||m_Process.isAlive())
			{
				try {Thread.sleep(100);} catch (Exception e) { break; }
			}
			// Falls back to a generic message with the process exit value when the connection
			// builds no exception. exitValue is valid here because the process has ended.
			SQLException e=m_Connection.makeLoadException(p_Logger, m_Statement, m_Number);
			if (e==null)
			{
				e=p_Logger.SQLException(
								"SCT creation error ("+m_SCT.getName()+
								"): Loader terminated prematurely (exit value:"+m_Process.exitValue()+")");
			}
			throw e;
		}
	}
	
	final int getNumber()
	{
		return m_Number;
	}
	
	final FASStatement getStatement()
	{
		return m_Statement;
	}
	
	final void kill()
	{
		close(false);
	}
	
	/**
	 * Synchronized with close so that writes to the process stdin never interleave. A null buffer
	 * only flushes. An IOException is thrown as the logger's SQLException.
	 */
	final synchronized void input(LOGGER p_Logger, byte[] p_pIn, int p_nLen) throws SQLException
	{
		try
		{
			// Data output
			if (p_pIn!=null)
			{
				m_Process.getOutputStream().write(p_pIn,0,p_nLen);
				
				// For debugging
				if (m_Debug!=null) { m_Debug.write(p_pIn,0,p_nLen); m_Debug.flush(); }
			}
			m_Process.getOutputStream().flush();
		}
		catch (IOException e)
		{
			throw p_Logger.SQLException(e);
		}
	}
	
	final boolean isStarted()
	{
		return m_bStarted;
	}
	
	final void process()
	{
		close(true);
	}
	
	/**
	 * Waits for the process exit, then for makeLoader to attach the SCT, then for both stream
	 * threads. Only after all three does it, on exit code 0, save the SCT, unregister itself and
	 * optionally register the SCT.
	 */
	public final void run()
	{
		int nRC=0;
		
		m_bStarted=true;
		
		// Wait for loader
		try { nRC=m_Process.waitFor(); } catch (Exception e) { }
		close(m_bSave);
		
		// Wait until the SCT is assigned
		while (m_SCT==null)
		{
			try {Thread.sleep(50);} catch (Exception e) { break; }
		}
		String szMessage=null;
		while(m_ErrorDone[0]==LOAD_EXIT_NOT_DONE||m_OutputDone[0]==LOAD_EXIT_NOT_DONE)
		{
			try {Thread.sleep(100);} catch (Exception e) { break; }
		}
		// Both stream threads are done writing the log.
		try { m_Log.close(); } catch (Exception e) { }
		if (nRC!=0)
		{
			// The error text comes from the StringWriter shared by both stream threads.
			String szError=m_Error==null?null:m_Error.toString().trim();
			szMessage="SCT creation error ("+m_SCT.getName()+"): ";
			if (szError==null||szError.length()<1) { szMessage+="unknown error"; } else { szMessage+=szError; }
		}
		// Marked before unregistering: commit registers the saved SCTs once no loader is left.
		if (nRC==0) m_SCT.save(m_bSave);
		m_Connection.unregisterLoader(this,szMessage);
		
		if (nRC==0)
		{
			if (m_Connection.m_bAutocommit)
			{
				m_SCT.register(m_Statement);
			}
		}
	}
	
	/**
	 * Returns null when there is no table. Number 0 also writes the shared ssa.ini and load.ddl
	 * files. Every number writes its own <n>.ndl, log, and data capture files, and starts one
	 * loader process.
	 */
	static final Loader makeLoader(FASConnection p_Connection, FASStatement p_Statement, String p_szDirectory, String p_szUID, String p_szSchema, String p_szTable, SQLDA p_SQLDA, int p_nNumber) throws SQLException
	{
		if (p_szTable==null) return null;
		
		String szDDLFile=p_szDirectory+System.getProperty("file.separator")+"load.ddl";
		String szNDLFile=p_szDirectory+System.getProperty("file.separator")+p_nNumber+".ndl";
		// The default SCT name is repository + optional "schema_" + table + "_" + uid + "-" +
		// number + ".sct", for example "schema_T_u-2.sct". A connection-level SCT file overrides
		// it for every number.
		String szSCTFile=(p_Connection.m_szSCTFile==null)?p_Connection.m_szRepository+(p_szSchema==null?"":p_szSchema+"_")+p_szTable+"_"+p_szUID+"-"+p_nNumber+".sct":p_Connection.m_szSCTFile;
		
		// Common objects (#0)
		if (p_nNumber==0)
		{
			// Make SCT repository connection file
			if (p_Connection.m_DriverType!=FASConnection.DRIVER_TYPE.LOCAL)
			{
				try (BufferedWriter writer=new BufferedWriter(new FileWriter(p_szDirectory+System.getProperty("file.separator")+"ssa.ini",false)))
				{
					String szName=p_Connection.m_DriverType==FASConnection.DRIVER_TYPE.HDFS?"HADOOP_CONNECTION":(p_Connection.m_DriverType==FASConnection.DRIVER_TYPE.HCP?"HCP_CONNECTION":(p_Connection.m_DriverType==FASConnection.DRIVER_TYPE.EMC?"CAS_CONNECTION":"CONNECTION"));
					writer.write("["+szName+" "+p_Connection.m_szDriverName+"]");
					writer.newLine();
					// The driver parameters are ';'-separated and written one per line under the
					// section header.
					String[] pstr=(p_Connection.m_szDriverParameters==null?null:p_Connection.m_szDriverParameters.split(";"));
					if (pstr!=null)
					{
						for (String str:pstr) { writer.write(str); writer.newLine(); }
					}
					writer.close();
				}
				catch (IOException e)
				{
					throw p_Statement.SQLException(e);
				}
			}
	
			// Make SCT Table file (DDL)
			try (BufferedWriter writer=new BufferedWriter(new FileWriter(szDDLFile,false)))
			{
				if (p_szSchema!=null&&p_szSchema.length()>0)
				{
					writer.write("CREATE SCHEMA \""+p_szSchema+"\";"); writer.newLine();
					writer.write("SET SCHEMA \""+p_szSchema+"\";"); writer.newLine();
				}
				writer.write("CREATE TABLE \""+p_szTable+"\"(");
	
				int nIndex;
				// SQLDA columns are 1-based.
				for (nIndex=1;nIndex<=p_SQLDA.getCount();nIndex++)
				{
					if (nIndex>1) writer.write(",");
					writer.write("\""+p_SQLDA.getName(nIndex)+"\" "+p_SQLDA.getFullTypeName(nIndex));
				}
				writer.write(");"); writer.newLine();
				writer.close();
			}
			catch (IOException e)
			{
				throw p_Statement.SQLException(e);
			}
			catch (Exception e)
			{
				throw p_Statement.SQLException(e);
			}
		}
		// Make NDL file
		try (BufferedWriter writer=new BufferedWriter(new FileWriter(szNDLFile,false)))
		{
			writer.write("IMPORT @STD_INPUT"); writer.newLine();
			writer.write("{"); writer.newLine();
			writer.write("  SCTFILE:@"+szSCTFile); writer.newLine();
			// szDDLFile is never null, so DDLFILE is always written and the loader is always given
			// "XXX" instead of credentials.
			if (szDDLFile!=null) { writer.write("  DDLFILE:@"+szDDLFile); writer.newLine(); }
			writer.write("  LOAD:0"); writer.newLine();
			writer.write("  RECORD"); writer.newLine();
			writer.write("  {"); writer.newLine();
			writer.write("    CSVFORMAT"); writer.newLine();
			writer.write("    ("); writer.newLine();
			writer.write("      NUMBEROFFIELDS:"+p_SQLDA.getCount()); writer.newLine();
			writer.write("      FIELDSEPARATOR:'\\x2c'"); writer.newLine();
			writer.write("      RECORDSEPARATOR:'\\x0A'"); writer.newLine();
			writer.write("    )"); writer.newLine();
			writer.write("  }"); writer.newLine();
			writer.write("  "+(p_szSchema==null||p_szSchema.length()<1?"\""+p_szTable+"\"":"\""+p_szSchema+"\".\""+p_szTable+"\"")); writer.newLine(); writer.write("  {"); writer.newLine();
			for (int nIndex=1;nIndex<=p_SQLDA.getCount();nIndex++)
			{
				// Loader fields are named f1..fN in column order, matching the CSV fields.
				writer.write("    "+p_SQLDA.sqlvar(nIndex).getName()+" f"+nIndex); writer.newLine();
			}
			writer.write("  }"); writer.newLine();
			writer.write("}"); writer.newLine();
			writer.close();
		}
		catch (IOException e)
		{
			throw p_Statement.SQLException(e);
		}
		catch (Exception e)
		{
			throw p_Statement.SQLException(e);
		}
		
		try
		{
			p_Statement.log(LOGGER.LEVEL.INFORMATION, "starting loader for "+p_Connection.m_szHost+":"+p_Connection.m_Port);
			// Run loader
			ProcessBuilder builder=new ProcessBuilder(p_Connection.m_szLoader, "-b", "-k", "0", "connection", p_Connection.m_szCatalog, (szDDLFile==null)?(p_Connection.m_szUsername+(p_Connection.m_szPassword!=null?"/"+p_Connection.m_szPassword:"")):"XXX", szNDLFile);
			builder.environment().put("NUCLEUS","SUPPORT:"+p_szDirectory);
	
			FileOutputStream out=new FileOutputStream(new File(p_szDirectory,"load-"+p_nNumber+".txt"));
			StringWriter writer=new StringWriter();
			
			File debugFile=new File(p_szDirectory,"data-"+p_nNumber+".txt");
			FileOutputStream debugOut=new FileOutputStream(debugFile);
			
			Process p=builder.start();
	
			int[] pErrorFlag=new int[1]; // Error stream (DONE)
			int[] pOutputFlag=new int[1]; // Output stream (DONE)
			
			// Both streams share one log file and one error buffer; each thread gets its own done
			// flag.
			pErrorFlag[0]=LOAD_EXIT_NOT_DONE; stream(p_Connection, p_Statement, p.getErrorStream(), out, pErrorFlag, writer, false,"LOADER: "+p_nNumber+"(E)");
			pOutputFlag[0]=LOAD_EXIT_NOT_DONE; stream(p_Connection, p_Statement, p.getInputStream(), out, pOutputFlag, writer, false,"LOADER: "+p_nNumber+"(O)");
			
			Loader loader=new Loader(p_Connection, p_Statement, debugOut, out, p_nNumber, p, debugFile, writer, pErrorFlag, pOutputFlag);
			p_Connection.registerLoader(loader);
	
			loader.start();
			// Waits until run() has begun before attaching the SCT, which run() polls for after
			// the process exits.
			while (!loader.m_bStarted)
			{
				try { Thread.sleep(50); } catch (Exception e) { break; }
			}
			loader.m_SCT=new SCT(p_Connection, p_Statement, szSCTFile, p_szDirectory, p_nNumber);
			p_Connection.registerSCT(loader.m_SCT);
	
			// Insert BOM
			byte[] bom=new byte[]{((byte)0xEF), ((byte)0xBB), ((byte)0xBF)};
			loader.input(p_Statement, bom, bom.length);
			return loader;
		}
		catch (SQLException e) { throw e; }
		catch (Exception e) { throw p_Statement.SQLException(e); }
	}
}
