/*
 * Describes, queries and registers one table stored in an SCT file by running external
 * command-line programs and parsing their text output. The first constructor runs the utility with
 * -d and parses its Table and Column Descriptors listing into a TABLE of COLUMNs. The other two
 * constructors build that TABLE from a column definition list or from a load statement's target.
 * The metadata methods answer catalog, schema, table, column and privilege lookups from that one
 * TABLE. query either starts the utility with -q and hands a READER over its row stream to a
 * FASResultSet, or returns an empty result shaped like the table. register optionally moves the
 * file through the driver program and then records it with the administrator program, serializing
 * process runs on shared lock objects and repeating a run while a stream reports a recoverable
 * status.
 */
package com.valmeto.fas.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * One instance covers one file and at most one table. While m_Table is null, every metadata method
 * except getTableTypes returns an empty result.
 */
final class SCT
{
	// Copies the input into the writer on a daemon thread; afterwards waits until the second stream is drained and closes it
	private static final void streamDescribe(final InputStream input, final InputStream toClose, final StringWriter output, final boolean[] done)
	{
		// The caller gets no handle to the thread; completion is seen only by polling done[0], as
		// the first constructor, READER.readData and READER.close do.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public final void run()
			{
				try
				{
					int c;

					// InputStream.read yields single bytes 0 to 255, so each byte becomes one char
					// in the writer with no charset decoding.
					while ((c = input.read()) != -1)
						output.write(c);

					if (toClose != null)
					{
						// Polls every 100 ms while unread bytes remain on the second stream. An
						// interrupt stops the wait and goes straight to closing it.
						while (toClose.available() > 0)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e)
							{
								break;
							}
						}

						toClose.close();
					}
				}
				catch (IOException e) {}

				// Set after normal completion and after a swallowed IOException alike, so pollers
				// of the flag always see an end.
				done[0] = true;
			}
		});

		// As a daemon, the copier does not keep the JVM alive if the process never closes its
		// output.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Turns a delimited row stream into one SQLDA row per readData call and holds the process
	 * until close. m_bEnd latches once the stream or the row limit ends; from then on readData
	 * returns false.
	 */
	static final class READER
	{
		private Process m_Process = null;
		private Reader m_Reader = null;
		/**
		 * Shared with the streamDescribe thread, which sets element 0 when its copy is finished.
		 */
		private boolean[] m_Done = null;
		private boolean m_bEnd = false;
		private int m_Current = 0;
		/**
		 * A negative value means no row limit; query passes -1.
		 */
		private int m_Maximum = 0;

		/**
		 * A line starting with "ERROR: " closes this reader and becomes a FASException carrying
		 * the text after the 7-character prefix.
		 */
		private final String processError(String in) throws FASException
		{
			if (in.startsWith("ERROR: "))
			{
				this.close();
				throw new FASException(in.substring(7));
			}
			return(in);
		}

		READER(Process process, InputStream input, boolean[] done, int maximum)
		{
			this.m_Process = process;
			// InputStreamReader without a charset decodes with the platform default.
			this.m_Reader = new InputStreamReader(input);
			this.m_Done = done;
			this.m_Maximum = maximum;
		}

		@Override
		public final void finalize()
		{
			// Serves as a backstop when the owner never calls close.
			this.close();
		}

		/**
		 * Waits for the process to exit first, then polls the copier flag every 250 ms. m_Process
		 * is nulled, so a second call skips the wait. An exception from waitFor skips the flag
		 * wait, and an interrupted sleep returns at once.
		 */
		final void close()
		{
			try
			{
				this.m_bEnd = true;

				if (this.m_Process != null)
				{
					this.m_Process.waitFor();
					this.m_Process = null;
				}

				if (this.m_Done != null)
				{
					while (!this.m_Done[0])
					{
						try
						{
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							return;
						}
					}
				}
			}
			catch (Exception e) {}
		}

		/**
		 * Reads one row: fields end at an unescaped comma and the row at a newline or CR LF. A NUL
		 * char ends the whole stream. For example, the text a|,b,@,|@ followed by a newline fills
		 * field 1 with "a,b", leaves field 2 null and sets field 3 to "@".
		 */
		final boolean readData(SQLDA data) throws FASException
		{
			try
			{
				// Clearing and building one row gives each call a fresh row; fields that are never
				// set stay unset.
				data.clear();
				data.build(1);

				// Once the copier is done and nothing is buffered, the process is waited on and
				// the stream counts as ended.
				if (this.m_Done[0] && !this.m_Reader.ready())
					this.close();

				if ((this.m_Maximum >= 0) && (this.m_Current >= this.m_Maximum))
					this.m_bEnd = true;

				if (this.m_bEnd)
					return(false);

				boolean end = false;

				for (int j = 1; !end; j++)
				{
					// Fields past data.getCount() are still consumed to reach the row end, but are
					// discarded.
					StringWriter writer = (j <= data.getCount()) ? new StringWriter() : null;
					boolean nullMarker = false;
					boolean first = true;

					while (true)
					{
						int c1 = this.m_Reader.read();

						// A NUL char marks the end of the whole export, not just this row.
						if (c1 == 0)
						{
							end = true;
							this.m_bEnd = true;
							break;
						}

						// A pipe escapes the next char: |, |@, || and a pipe before a newline
						// yield the bare second char. Any other pair is kept whole, so |x stays
						// "|x". Escaping also clears the null marker.
						if (c1 == '|')
						{
							int c2 = this.m_Reader.read();

							if ((c2 != ',') && (c2 != '\n') && (c2 != '@') && (c2 != '|') && (writer != null))
								writer.write(c1);
							c1 = c2;
							nullMarker = false;
						}
						else
						{
							if (c1 == ',')
								break;

							if (c1 == '\n')
							{
								end = true;
								break;
							}

							// A lone CR not followed by LF is kept in the field together with the
							// char after it.
							if (c1 == '\r')
							{
								int c2 = this.m_Reader.read();

								if (c2 == '\n')
								{
									end = true;
									break;
								}

								if (writer != null)
									writer.write(c1);
								c1 = c2;
							}
							else
								if ((c1 == '@') && first)
									nullMarker = true;
								else
									if (nullMarker)
										nullMarker = false;
						}

						// The chosen char is appended here for plain chars, escaped chars and the
						// char after a lone CR alike.
						if (writer != null)
							writer.write(c1);
						first = false;
					}

					if (writer != null)
					{
						String string = writer.toString();

						// A field counts as null only when it is exactly one unescaped @. "@x" had
						// its marker cleared while reading, and an escaped |@ never set it.
						if (string == null)
							nullMarker = true;
						else
							if (nullMarker && !string.equals("@"))
								nullMarker = false;

						// A null field is skipped, so its value stays as left by clear().
						if (!nullMarker)
							data.sqlvar(j).setString(1, string);
					}
				}

				this.m_Current++;
				return(true);
			}
			catch (Exception e)
			{
				// An IOException ends the stream quietly with false. Any other exception
				// propagates as a FASException, keeping an existing one unchanged.
				if (e instanceof IOException)
				{
					this.m_bEnd = true;
					return(false);
				}
				else
					throw((e instanceof FASException) ? (FASException)e : new FASException(e.getMessage()));
			}
		}

		/**
		 * Reads up to a newline outside double quotes, or up to a NUL char, which is not written.
		 * A doubled quote inside quotes keeps the quoted state, so "a""b" is read whole.
		 */
		final String readLine() throws FASException
		{
			try
			{
				StringWriter writer = new StringWriter();
				boolean bQuoted = false;
				int c;

				do
				{
					if ((c = this.m_Reader.read()) == 0)
						break;

					if (c == '"')
					{
						if (bQuoted)
						{
							writer.write(c);

							if ((c = this.m_Reader.read()) == 0)
								break;

							// After a closing quote, the next char decides: another quote keeps
							// the quoted state, and anything else ends it and is written normally.
							bQuoted = (c == '"');
						}
						else
							bQuoted = true;
					}

					writer.write(c);
				}
				while (bQuoted || (c != '\n'));

				// Trimming comes before the error check, so leading blanks do not hide an "ERROR:
				// " prefix.
				return(this.processError(writer.toString().trim()));
			}
			catch (Exception e)
			{
				throw((e instanceof FASException) ? (FASException)e : new FASException(e.getMessage()));
			}
		}
	}

	/**
	 * Describes the single table of the file: schema, table name and ordered columns.
	 */
	private static final class TABLE
	{
		private static final class COLUMN
		{
			/**
			 * 1-based ordinal taken from the insertion order in addColumn.
			 */
			private int m_Position = 0;
			private String m_szName = null;
			private SQLVAR.TYPE m_Type = SQLVAR.TYPE.UNKNOWN;
			private int m_Length = 0;
			private int m_Precision = 0;
			private int m_Scale = 0;
			private boolean m_bNullable = false;

			private COLUMN(int position, String name, SQLVAR.TYPE type, int length, int precision, int scale, boolean bNullable)
			{
				this.m_Position = position;
				this.m_szName = name;
				this.m_Type = type;
				this.m_Length = length;
				this.m_Precision = precision;
				this.m_Scale = scale;
				this.m_bNullable = bNullable;
			}
		}

		private String m_szSchema = null;
		private String m_szTable = null;
		private final ArrayList<COLUMN> m_Columns = new ArrayList<COLUMN>();

		private TABLE(String schema, String table)
		{
			this.m_szSchema = schema;
			this.m_szTable = table;

			// A null schema becomes PUBLIC, so m_szSchema is never null once built.
			if (this.m_szSchema == null)
				this.m_szSchema = "PUBLIC";
		}

		final void addColumn(String name, SQLVAR.TYPE type, int length, int precision, int scale, boolean bNullable)
		{
			// The position is the list size plus one, so the first column added gets 1, the second
			// 2, and so on.
			this.m_Columns.add(new TABLE.COLUMN(this.m_Columns.size() + 1, name, type, length, precision, scale, bNullable));
		}
	}

	/**
	 * String literals are interned, so these locks are shared across the JVM, including by any
	 * other code that synchronizes on an equal literal.
	 */
	private static final String M_FunnelSCT = "funnelerSCT";
	private static final String M_FunnelDriver = "funnelerDriver";

	private FASConnection m_Connection = null;
	private FASStatement m_Statement = null;
	private String m_szFile = null;
	private String m_szLoadDirectory = null;
	/**
	 * Set through save; register does nothing until it is true.
	 */
	private boolean m_bSave = false;

	/**
	 * Checked by delete; false means the file on disk is left in place.
	 */
	private boolean m_bDelete = true;
	private boolean m_bRegistered = false;
	/**
	 * Appears in report file names and load messages; the static registration path uses -1 in its
	 * place.
	 */
	private int m_Number = 0;

	private TABLE m_Table = null;

	private final String getQualifiedName()
	{
		// With schema SALES and table ORDERS this yields "SALES.ORDERS"; with no table it yields
		// an empty string.
		return(((this.m_Table != null) && (this.m_Table.m_szSchema != null) ? (this.m_Table.m_szSchema + ".") : "") + ((this.m_Table != null) && (this.m_Table.m_szTable != null) ? this.m_Table.m_szTable : ""));
	}

	private void initialize(FASConnection connection, String file)
	{
		this.m_Connection = connection;
		this.m_szFile = file;
	}

	/**
	 * A null or empty mask or value matches anything, and so does a mask of exactly "%". Otherwise
	 * the match is case-insensitive whole equality, so "ORD%" does not match "ORDERS".
	 */
	private final boolean matches(String mask, String data)
	{
		if ((mask == null) || (mask.length() < 1) || (data == null) || (data.length() < 1))
			return(true);

		if (mask.equals("%"))
			return(true);
		else
			if (mask.equalsIgnoreCase(data))
				return(true);

		return(false);
	}

	private static final void register(LOGGER logger, SCT sct, String file)
	{
		SCT.register(logger, sct.m_Connection, sct.m_Statement, sct, file, true);
	}

	/**
	 * Registers or unregisters a file through the administrator program and records the outcome as
	 * a load message, never throwing. With a null sct, it skips the registertable command and
	 * names its report admin.txt.
	 */
	private static final void register(LOGGER logger, FASConnection connection, FASStatement statement, SCT sct, String file, boolean bRegister)
	{
		logger.log(LOGGER.LEVEL.INFORMATION, "Saving SCT file '" + file + "'");

		int number = (sct == null) ? -1 : sct.m_Number;
		String temp = (sct == null) ? null : sct.m_szLoadDirectory;
		String errors = "SCT registration error (" + file + ")";
		StringWriter writer = new StringWriter();
		Process process = null;
		FileOutputStream output = null;

		// Without a load directory, a fresh temp subdirectory is made and registered with the
		// connection. If that fails, the connection's temp directory itself is used.
		if (temp == null)
		{
			temp = connection.m_szTemp + "fas-reg-";

			try
			{
				// If TIMESTAMP fails, the directory name keeps just the fas-reg- prefix.
				temp += new TIMESTAMP().toFileString();
			}
			catch (Exception e) {}

			try
			{
				new File(temp).mkdirs();
				connection.registerDirectory(temp);
			}
			catch (Exception e)
			{
				temp = connection.m_szTemp;
			}
		}

		try
		{
			int[] error = new int[1];
			int[] data = new int[1];
			boolean bFirst = true;
			int count = 0;
			int code = 0;

			do
			{
				// The password is appended to the user name after a slash only when one is set.
				ProcessBuilder builder = new ProcessBuilder(connection.m_szAdministrator, "-h", connection.m_szHost, "-p", Integer.toString(connection.m_AdministratorPort), "-l", connection.m_szUsername + ((connection.m_szPassword == null) ? "" : ("/" + connection.m_szPassword)));

				// SSA_INI_DIR points the child process at the chosen directory.
				builder.environment().put("SSA_INI_DIR", temp);
				// For example, number 3 writes admin-3.txt; a negative number writes admin.txt.
				output = new FileOutputStream(new File(temp, (number < 0) ? "admin.txt" : ("admin-" + number + ".txt")));
				// Statuses are reset per attempt, so the wait below tracks only this run's
				// copiers.
				error[0] = Loader.LOAD_EXIT_NOT_DONE;
				data[0] = Loader.LOAD_EXIT_NOT_DONE;

				// Serializes administrator runs across all instances and threads that share this
				// lock.
				synchronized(SCT.M_FunnelSCT)
				{
					if (bFirst)
					{
						logger.log(LOGGER.LEVEL.INFORMATION, "starting administrator for '" + file + "' to " + connection.m_szHost + ":" + connection.m_Port);
						bFirst = false;
					}
					else
					{
						// A retry pauses 5 seconds while still holding the lock, which holds back
						// other registrations as well.
						Thread.sleep(5000);
						logger.log(LOGGER.LEVEL.INFORMATION, "re-trying administrator for '" + file + "' to " + connection.m_szHost + ":" + connection.m_Port);
					}

					process = builder.start();
					// Both streams feed the same report file and writer; their tags differ only in
					// the E or O suffix.
					Loader.stream(connection, statement, process.getErrorStream(), output, error, writer, true, "SCT: " + ((number < 0) ? 0 : number) + "(E)");
					Loader.stream(connection, statement, process.getInputStream(), output, data, writer, true, "SCT: " + ((number < 0) ? 0 : number) + "(O)");

					// The command order matters: select the database, name the table, register or
					// unregister the file, commit, then exit so the process ends.
					process.getOutputStream().write(connection.encodeUTF8("set db " + connection.getCatalog() + "\n"));
					process.getOutputStream().flush();

					if (bRegister && (sct != null))
					{
						process.getOutputStream().write(connection.encodeUTF8("registertable " + sct.getQualifiedName() + "\n"));
						process.getOutputStream().flush();
					}

					process.getOutputStream().write(connection.encodeUTF8(((bRegister) ? "regfile" : "unregfile") + " '" + file + "'\n"));
					process.getOutputStream().flush();

					process.getOutputStream().write(connection.encodeUTF8("commit work\n"));
					process.getOutputStream().flush();

					process.getOutputStream().write(connection.encodeUTF8("exit\n"));
					process.getOutputStream().flush();

					// Wait until both stream copiers have reported a status before calling
					// waitFor. A status of LOAD_EXIT_RECOVERABLE on either stream repeats the whole run.
					while ((error[0] == Loader.LOAD_EXIT_NOT_DONE) || (data[0] == Loader.LOAD_EXIT_NOT_DONE))
						Thread.sleep(10);

					code = process.waitFor();
				}
			}
			while ((error[0] == Loader.LOAD_EXIT_RECOVERABLE) || (data[0] == Loader.LOAD_EXIT_RECOVERABLE));

			process = null;
			output = null;

			// Captured text is used only when a stream reported LOAD_EXIT_ERROR. Any such text, or a
			// nonzero exit code, makes the run count as failed.
			String result = ((error[0] == Loader.LOAD_EXIT_ERROR) || (data[0] == Loader.LOAD_EXIT_ERROR)) ? writer.toString() : null;
			String message = null;

			if ((code != 0) || ((result != null) && (result.length() >= 1)))
			{
				// Forcing -1 makes addLoadMessage below mark the message as an error.
				code = -1;
				result = (result == null) ? null : result.trim();

				if ((result == null) || (result.length() < 1))
					message = (errors + ": unknown error");
				else
					message = (errors + ": " + result);
			}
			else
			{
				if (sct != null)
				{
					message = "SCT file registered (" + sct.getQualifiedName() + "): " + file;

					// On a local driver, clearing m_szFile makes a later delete() leave the
					// registered file alone.
					if (connection.m_DriverType == FASConnection.DRIVER_TYPE.LOCAL)
						sct.m_szFile = null;
				}
				else
					message = "SCT file registered: " + file;
			}

			connection.addLoadMessage(statement, number, message, (code != 0));
		}
		catch (Exception e)
		{
			connection.addLoadMessage(statement, number, errors + ": unknown error: " + e.getMessage(), true);
		}
	}

	/**
	 * A null file skips the description, leaving m_Table null. Otherwise a nonzero exit, a parse
	 * error or a missing Table line throws FASException.
	 */
	SCT(FASConnection connection, String file) throws FASException
	{
		this.initialize(connection, file);
		this.m_szFile = file;

		if (this.m_szFile != null)
		{
			StringWriter output = new StringWriter();
			StringWriter error = new StringWriter();
			boolean[] outputDone = new boolean[1];
			boolean[] errorDone = new boolean[1];
			int code = 0;

			try
			{
				Process process = new ProcessBuilder(this.m_Connection.m_szUtility, "-d", this.m_szFile).start();

				// Output and error are captured separately, so only the error text feeds the
				// failure message.
				SCT.streamDescribe(process.getInputStream(), null, output, outputDone);
				SCT.streamDescribe(process.getErrorStream(), null, error, errorDone);

				try
				{
					// An interrupted waitFor leaves code at 0, and parsing goes ahead.
					code = process.waitFor();
				}
				catch (Exception e) {}
			}
			catch (Exception e)
			{
				throw new FASException(e.getMessage());
			}

			// Waiting on both flags ensures both writers are complete before they are read.
			while ((outputDone[0] == false) || (errorDone[0] == false))
			{
				try
				{
					Thread.sleep(250);
				}
				catch (Exception e)
				{
					break;
				}
			}

			if (code != 0)
			{
				String errors = error.toString();

				if (errors != null)
				{
					errors = errors.trim();

					// The "ERROR: " prefix is stripped so only the message body is thrown.
					if (errors.startsWith("ERROR: "))
						errors = errors.substring(7);
				}

				throw new FASException(errors);
			}

			BufferedReader reader = new BufferedReader(new StringReader(output.toString()));

			try
			{
				boolean bEnd = false;
				boolean bReading = false;
				String line;

				while ((bEnd == false) && ((line = reader.readLine()) != null))
				{
					if (bReading == false)
					{
						// "Table: SALES.ORDERS" yields schema SALES and table ORDERS. Only the
						// first dot splits, and "Table: ORDERS" gets schema PUBLIC.
						if (line.startsWith("Table: "))
						{
							line = line.substring(7).trim();

							String parts[] = line.split("\\.", 2);

							if ((parts != null) && (parts.length == 2))
								this.m_Table = new TABLE(parts[0], parts[1]);
							else
								this.m_Table = new TABLE(null, line);
						}
						else
							if (line.startsWith("Column Descriptors:"))
							{
								// Skips the two lines after the header. If either is missing,
								// parsing ends with no columns.
								bEnd = (reader.readLine() == null) || (reader.readLine() == null);

								if (bEnd == false)
									bReading = true;
							}
					}
					else
					{
						// A blank line ends the column list.
						if (line.length() < 1)
							break;

						int position = 0;
						String name = null;
						String type = null;
						int length = 0;
						int precision = 0;
						int scale = 0;
						boolean bNullable = false;

						// For example, "AMOUNT 3 DECIMAL 8 10 2 +" gives name AMOUNT, type
						// DECIMAL, length 8, precision 10, scale 2 and nullable. The second token
						// is skipped.
						String parts[] = line.split("\\s+", 9);

						if ((parts != null) && (parts.length >= (position + 1)))
						{
							name = parts[position++];
							position++;

							if ((parts != null) && (parts.length >= (position + 1)))
							{
								type = parts[position++];

								// The two tokens DOUBLE PRECISION collapse into the single DOUBLE
								// type name, and the extra token is consumed.
								if (type.equalsIgnoreCase("DOUBLE") && (parts != null) && (parts.length >= (position + 1)) && parts[position].equalsIgnoreCase("PRECISION"))
								{
									type = SQLVAR.getTypeName(SQLVAR.TYPE.DOUBLE);
									position++;
								}

								if ((parts != null) && (parts.length >= (position + 1)))
								{
									// A non-numeric token throws NumberFormatException, which
									// reaches the outer catch as a FASException.
									length = Integer.parseInt(parts[position++]);

									if ((parts != null) && (parts.length >= (position + 1)))
									{
										precision = Integer.parseInt(parts[position++]);

										if ((parts != null) && (parts.length >= (position + 1)))
										{
											scale = Integer.parseInt(parts[position++]);

											if ((parts != null) && (parts.length >= (position + 1)) && parts[position].equals("+"))
											{
												bNullable = true;
												position++;
											}
										}
									}
								}
							}
						}

						// A type name matching no SQLVAR.TYPE adds no column, so later columns
						// take the next ordinal positions. Lines seen before a Table line are
						// dropped.
						if ((this.m_Table != null) && (type != null))
						{
							for(SQLVAR.TYPE sqlType : SQLVAR.TYPE.values())
							{
								if (type.equalsIgnoreCase(SQLVAR.getTypeName(sqlType)))
								{
									this.m_Table.addColumn(name, sqlType, length, precision, scale, bNullable);
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				throw new FASException(e.getMessage());
			}

			if (this.m_Table == null)
				throw new FASException("Unable to describe SCT file: " + this.m_szFile);
		}
	}

	/**
	 * Builds the table from a column definition list parsed by FASStatement.Tokenizer rather than
	 * by running the utility. SQLException and FASException pass through unchanged; anything else
	 * is wrapped.
	 */
	SCT(FASConnection connection, String file, String schema, String table, String columns) throws FASException, SQLException
	{
		this.initialize(connection, file);

		if (columns != null)
		{
			columns = columns.trim();

			// "A INT, B CHAR(5)" becomes "(A INT, B CHAR(5))" before tokenizing.
			if (columns.charAt(0) != '(')
				columns = "(" + columns + ")";
		}

		try
		{
			SQLDA params = new FASStatement.Tokenizer(columns).getParameters(connection);

			this.m_Table = new TABLE(schema, table);

			for(int c = 1; c <= params.getCount(); c++)
			{
				SQLVAR param = params.sqlvar(c);

				// A column is nullable unless its parameter reports SQL_NO_NULLS.
				this.m_Table.addColumn(param.getName(), param.getType(), param.getLength(), param.getPrecision(), param.getScale(), (param.getNullable() != FASResultSet.SQL_NO_NULLS));
			}

			if (this.m_szFile != null)
			{
				try
				{
					// A file that already exists is not deleted later; only one created after this
					// point is.
					this.m_bDelete = !(new File(this.m_szFile).exists());
				}
				catch (Exception e) {}
			}
		}
		catch (SQLException se)
		{
			throw se;
		}
		catch (FASException fe)
		{
			throw fe;
		}
		catch (Exception e)
		{
			throw new FASException(e.getMessage());
		}
	}

	/**
	 * Used for loads: the table comes from the statement's load schema and table, and m_bDelete is
	 * false, so delete() never removes the file.
	 */
	SCT(FASConnection connection, FASStatement statement, String file, String temp, int number)
	{
		this.initialize(connection, file);
		this.m_Statement = statement;
		this.m_szLoadDirectory = temp;
		this.m_Number = number;

		this.m_Table = new TABLE(this.m_Statement.m_szLoadSchema, this.m_Statement.m_szLoadTable);
		this.m_bDelete = false;
	}

	/**
	 * Removes the file only when m_bDelete is set, but always forgets the name. Afterwards getName
	 * returns null and query no longer runs the utility.
	 */
	final void delete()
	{
		if (this.m_szFile != null)
		{
			try
			{
				if (this.m_bDelete)
				{
					File sct = new File(this.m_szFile);
					sct.delete();
				}
			}
			catch (Exception e) {}

			this.m_szFile = null;
		}
	}

	/**
	 * The column is declared non-null; its value is set only when a table is known.
	 */
	final FASResultSet getCatalogs() throws Exception
	{
		SQLDA data = new SQLDA(1);

		SQLVAR catalog = data.sqlvar(1, "TABLE_CAT", SQLVAR.TYPE.VARCHAR, 256, false);

		if (this.m_Table != null)
			catalog.setString(this.m_Connection.m_szCatalog);

		return(new FASResultSet(this.m_Connection, null, data, true, true));
	}

	/**
	 * Rows are produced only for a non-null user name other than DBA, compared case-insensitively.
	 * Each matching column shows SELECT granted by DBA to the user.
	 */
	final FASResultSet getColumnPrivileges(String catalog, String schema, String table, String column) throws Exception
	{
		SQLDA data = new SQLDA(8);

		SQLVAR catalogs = data.sqlvar(1, "TABLE_CAT", SQLVAR.TYPE.VARCHAR, 256, true);
		SQLVAR schemas = data.sqlvar(2, "TABLE_SCHEM", SQLVAR.TYPE.VARCHAR, 256, true);
		SQLVAR tables = data.sqlvar(3, "TABLE_NAME", SQLVAR.TYPE.VARCHAR, 256, false);
		SQLVAR columns = data.sqlvar(4, "COLUMN_NAME", SQLVAR.TYPE.VARCHAR, 256, false);
		SQLVAR grantors = data.sqlvar(5, "GRANTOR", SQLVAR.TYPE.VARCHAR, 256, true);
		SQLVAR grantees = data.sqlvar(6, "GRANTEE", SQLVAR.TYPE.VARCHAR, 256, false);
		SQLVAR privileges = data.sqlvar(7, "PRIVILEGE", SQLVAR.TYPE.VARCHAR, 128, false);
		data.sqlvar(8, "IS_GRANTABLE", SQLVAR.TYPE.VARCHAR, 128, true);

		if ((this.m_Table != null) && (this.m_Connection.m_szUsername != null) && (!this.m_Connection.m_szUsername.equalsIgnoreCase("DBA")) && this.matches(catalog, this.m_Connection.m_szCatalog) && this.matches(schema, this.m_Table.m_szSchema) && this.matches(table, this.m_Table.m_szTable))
		{
			int c = 1;

			for(TABLE.COLUMN colData : this.m_Table.m_Columns)
			{
				if (this.matches(column, colData.m_szName))
				{
					catalogs.setString(c, this.m_Connection.m_szCatalog);
					schemas.setString(c, this.m_Table.m_szSchema);
					tables.setString(c, this.m_Table.m_szTable);
					columns.setString(c, colData.m_szName);
					grantors.setString(c, "DBA");
					grantees.setString(c, this.m_Connection.m_szUsername);
					privileges.setString(c, "SELECT");

					// The row index advances only for a column that passes the filter, so the
					// rows are the matching columns in column order.
					c++;
				}
			}
		}

		return(new FASResultSet(this.m_Connection, null, data, true, true));
	}

	/**
	 * One row per matching column. The size, digit, radix, octet and datetime fields depend on the
	 * column type.
	 */
	final FASResultSet getColumns(String catalog, String schema, String table, String column) throws Exception
	{
		SQLDA data = new SQLDA(23);

		SQLVAR catalogs = data.sqlvar(1, "TABLE_CAT", SQLVAR.TYPE.VARCHAR, 256, true);
		SQLVAR schemas = data.sqlvar(2, "TABLE_SCHEM", SQLVAR.TYPE.VARCHAR, 256, true);
		SQLVAR tables = data.sqlvar(3, "TABLE_NAME", SQLVAR.TYPE.VARCHAR, 256, false);
		SQLVAR columns = data.sqlvar(4, "COLUMN_NAME", SQLVAR.TYPE.VARCHAR, 256, false);
		SQLVAR types = data.sqlvar(5, "DATA_TYPE", SQLVAR.TYPE.INTEGER, false);
		SQLVAR names = data.sqlvar(6, "TYPE_NAME", SQLVAR.TYPE.VARCHAR, 128, false);
		SQLVAR sizes = data.sqlvar(7, "COLUMN_SIZE", SQLVAR.TYPE.INTEGER, false);
		data.sqlvar(8, "BUFFER_LENGTH", SQLVAR.TYPE.VARCHAR, 128, true);
		SQLVAR digits = data.sqlvar(9, "DECIMAL_DIGITS", SQLVAR.TYPE.INTEGER, true);
		SQLVAR radixs = data.sqlvar(10, "NUM_PREC_RADIX", SQLVAR.TYPE.INTEGER, true);
		SQLVAR nullables = data.sqlvar(11, "NULLABLE", SQLVAR.TYPE.INTEGER, false);
		data.sqlvar(12, "REMARKS", SQLVAR.TYPE.VARCHAR, 128, true);
		data.sqlvar(13, "COLUMN_DEF", SQLVAR.TYPE.VARCHAR, 128, true);
		data.sqlvar(14, "SQL_DATA_TYPE", SQLVAR.TYPE.INTEGER, true);
		SQLVAR datetime_subs = data.sqlvar(15, "SQL_DATETIME_SUB", SQLVAR.TYPE.INTEGER, true);
		SQLVAR octets = data.sqlvar(16, "CHAR_OCTET_LENGTH", SQLVAR.TYPE.INTEGER, true);
		SQLVAR positions = data.sqlvar(17, "ORDINAL_POSITION", SQLVAR.TYPE.INTEGER, false);
		SQLVAR isNullables = data.sqlvar(18, "IS_NULLABLE", SQLVAR.TYPE.VARCHAR, 128, false);
		data.sqlvar(19, "SCOPE_CATALOG", SQLVAR.TYPE.VARCHAR, 256, true);
		data.sqlvar(20, "SCOPE_SCHEMA", SQLVAR.TYPE.VARCHAR, 256, true);
		data.sqlvar(21, "SCOPE_TABLE", SQLVAR.TYPE.VARCHAR, 256, true);
		data.sqlvar(22, "SOURCE_DATA_TYPE", SQLVAR.TYPE.SMALLINT, true);
		SQLVAR autoincrements = data.sqlvar(23, "IS_AUTOINCREMENT", SQLVAR.TYPE.VARCHAR, 128, false);

		if ((this.m_Table != null) && this.matches(catalog, this.m_Connection.m_szCatalog) && this.matches(schema, this.m_Table.m_szSchema) && this.matches(table, this.m_Table.m_szTable))
		{
			int c = 1;

			for(TABLE.COLUMN colData : this.m_Table.m_Columns)
			{
				if (this.matches(column, colData.m_szName))
				{
					catalogs.setString(c, this.m_Connection.m_szCatalog);
					schemas.setString(c, this.m_Table.m_szSchema);
					tables.setString(c, this.m_Table.m_szTable);
					columns.setString(c, colData.m_szName);
					types.setInteger(c, SQLVAR.makeSQLType(colData.m_Type));
					names.setString(c, SQLVAR.getTypeName(colData.m_Type));
					nullables.setInteger(c, (colData.m_bNullable ? FASResultSet.SQL_NULLABLE : FASResultSet.SQL_NO_NULLS));
					// m_Position is the column's ordinal within the table, independent of the
					// filter, while c is the row index.
					positions.setInteger(c, colData.m_Position);
					isNullables.setString(c, colData.m_bNullable ? "YES" : "NO");
					autoincrements.setString(c, "NO");

					switch (colData.m_Type)
					{
						case BIGINT:
						case INTEGER:
						case SMALLINT:
								// Integer types report their parsed precision in base 10.
								sizes.setInteger(c, colData.m_Precision);
								radixs.setInteger(c, 10L);
								break;

						case CHAR:
						case VARCHAR:
								// Character types report their length as both size and octet
								// length.
								sizes.setInteger(c, colData.m_Length);
								octets.setInteger(c, colData.m_Length);
								break;

						case DECIMAL:
								sizes.setInteger(c, colData.m_Precision);
								digits.setInteger(c, colData.m_Scale);
								radixs.setInteger(c, 10L);
								break;

						case REAL:
						case DOUBLE:
								// Floating types report precision in base 2.
								sizes.setInteger(c, colData.m_Precision);
								radixs.setInteger(c, 2L);
								break;

						// Fixed sizes are the lengths of the text forms: DATE 10 (yyyy-mm-dd),
						// TIME 8 (hh:mm:ss), TIMESTAMP 29 with 9 fractional digits. The datetime
						// subcodes are 1, 2 and 3.
						case DATE:
								sizes.setInteger(c, 10L);
								datetime_subs.setInteger(c, 1L);
								break;

						case TIME:
								sizes.setInteger(c, 8L);
								digits.setInteger(c, 0L);
								datetime_subs.setInteger(c, 2L);
								break;

						case TIMESTAMP:
								sizes.setInteger(c, 29L);
								digits.setInteger(c, 9L);
								datetime_subs.setInteger(c, 3L);
								break;

						// Any other type reports its length.
						default:
							sizes.setInteger(c, colData.m_Length);
							break;
					}

					// As in the privileges query, only a matching column takes a row.
					c++;
				}
			}
		}

		return(new FASResultSet(this.m_Connection, null, data, true, true));
	}

	/**
	 * Returns null after delete, or after a successful registration with a local driver.
	 */
	final String getName()
	{
		return(this.m_szFile);
	}

	/**
	 * At most one schema row, the table's own, when both filters match.
	 */
	final FASResultSet getSchemas(String catalog, String schema) throws Exception
	{
		SQLDA data = new SQLDA(2);

		SQLVAR schemas = data.sqlvar(1, "TABLE_SCHEM", SQLVAR.TYPE.VARCHAR, 256, false);
		SQLVAR catalogs = data.sqlvar(2, "TABLE_CATALOG", SQLVAR.TYPE.VARCHAR, 256, true);

		if ((this.m_Table != null) && this.matches(catalog, this.m_Connection.m_szCatalog) && this.matches(schema, this.m_Table.m_szSchema))
		{
			schemas.setString(this.m_Table.m_szSchema);
			catalogs.setString(this.m_Connection.m_szCatalog);
		}

		return(new FASResultSet(this.m_Connection, null, data, true, true));
	}

	/**
	 * At most one row, under the same user rule as getColumnPrivileges.
	 */
	final FASResultSet getTablePrivileges(String catalog, String schema, String table) throws Exception
	{
		SQLDA data = new SQLDA(7);

		SQLVAR catalogs = data.sqlvar(1, "TABLE_CAT", SQLVAR.TYPE.VARCHAR, 256, true);
		SQLVAR schemas = data.sqlvar(2, "TABLE_SCHEM", SQLVAR.TYPE.VARCHAR, 256, true);
		SQLVAR tables = data.sqlvar(3, "TABLE_NAME", SQLVAR.TYPE.VARCHAR, 256, false);
		SQLVAR grantors = data.sqlvar(4, "GRANTOR", SQLVAR.TYPE.VARCHAR, 256, true);
		SQLVAR grantees = data.sqlvar(5, "GRANTEE", SQLVAR.TYPE.VARCHAR, 256, false);
		SQLVAR privileges = data.sqlvar(6, "PRIVILEGE", SQLVAR.TYPE.VARCHAR, 128, false);
		data.sqlvar(7, "IS_GRANTABLE", SQLVAR.TYPE.VARCHAR, 128, true);

		if ((this.m_Table != null) && (this.m_Connection.m_szUsername != null) && (!this.m_Connection.m_szUsername.equalsIgnoreCase("DBA")) && this.matches(catalog, this.m_Connection.m_szCatalog) && this.matches(schema, this.m_Table.m_szSchema) && this.matches(table, this.m_Table.m_szTable))
		{
			catalogs.setString(this.m_Connection.m_szCatalog);
			schemas.setString(this.m_Table.m_szSchema);
			tables.setString(this.m_Table.m_szTable);
			grantors.setString("DBA");
			grantees.setString(this.m_Connection.m_szUsername);
			privileges.setString("SELECT");
		}

		return(new FASResultSet(this.m_Connection, null, data, true, true));
	}

	/**
	 * At most one row, typed TABLE, when the type list allows it and all name filters match.
	 */
	final FASResultSet getTables(String catalog, String schema, String table, String[] types) throws Exception
	{
		SQLDA data = new SQLDA(10);

		SQLVAR catalogs = data.sqlvar(1, "TABLE_CAT", SQLVAR.TYPE.VARCHAR, 256, true);
		SQLVAR schemas = data.sqlvar(2, "TABLE_SCHEM", SQLVAR.TYPE.VARCHAR, 256, true);
		SQLVAR tables = data.sqlvar(3, "TABLE_NAME", SQLVAR.TYPE.VARCHAR, 256, false);
		SQLVAR tableTypes = data.sqlvar(4, "TABLE_TYPE", SQLVAR.TYPE.VARCHAR, 256, false);
		data.sqlvar(5, "REMARKS", SQLVAR.TYPE.VARCHAR, 128, true);
		data.sqlvar(6, "TYPE_CAT", SQLVAR.TYPE.VARCHAR, 128, true);
		data.sqlvar(7, "TYPE_SCHEM", SQLVAR.TYPE.VARCHAR, 128, true);
		data.sqlvar(8, "TYPE_NAME", SQLVAR.TYPE.VARCHAR, 128, true);
		data.sqlvar(9, "SELF_REFERENCING_COL_NAME", SQLVAR.TYPE.VARCHAR, 128, true);
		data.sqlvar(10, "REF_GENERATION", SQLVAR.TYPE.VARCHAR, 128, true);

		if (this.m_Table != null)
		{
			// A null type list selects tables; otherwise "TABLE" must appear in it, compared
			// case-insensitively (a null name in it is skipped).
			boolean bSelect = (types == null);

			if (!bSelect)
				for (String name : types)
				{
					if ("TABLE".equalsIgnoreCase(name))
					{
						bSelect = true;
						break;
					}
				}

			if (bSelect && this.matches(catalog, this.m_Connection.m_szCatalog) && this.matches(schema, this.m_Table.m_szSchema) && this.matches(table, this.m_Table.m_szTable))
			{
				catalogs.setString(this.m_Connection.m_szCatalog);
				schemas.setString(this.m_Table.m_szSchema);
				tables.setString(this.m_Table.m_szTable);
				tableTypes.setString("TABLE");
			}
		}

		return(new FASResultSet(this.m_Connection, null, data, true, true));
	}

	/**
	 * Always one row, TABLE, whether or not a table is known.
	 */
	final FASResultSet getTableTypes() throws Exception
	{
		SQLDA data = new SQLDA(1);

		SQLVAR types = data.sqlvar(1, "TABLE_TYPE", SQLVAR.TYPE.VARCHAR, 128, false);
		types.setString("TABLE");

		return(new FASResultSet(this.m_Connection, null, data, true, true));
	}

	/**
	 * With a file, runs the utility and streams rows. Without a file, only certain literal query
	 * prefixes return an empty result shaped like the table. Any other case throws SQL state
	 * 08003.
	 */
	final FASResultSet query(FASStatement statement, String query) throws FASException
	{
		if ((this.m_Table != null) && (this.m_szFile != null))
		{
			StringWriter output = new StringWriter();
			boolean[] outputDone = new boolean[1];

			try
			{
				Process process = new ProcessBuilder(this.m_Connection.m_szUtility, "-q", this.m_szFile).start();

				// Standard output is drained into a buffer that is never read. The error stream,
				// which carries the exported rows, is closed by the copier after output ends and
				// it drains.
				SCT.streamDescribe(process.getInputStream(), process.getErrorStream(), output, outputDone);

				// Directives go first so the export command that follows runs under them.
				process.getOutputStream().write(".%RUNONCE%\n".getBytes());
				process.getOutputStream().flush();

				process.getOutputStream().write(".%DESCRIBE% ON\n".getBytes());
				process.getOutputStream().flush();

				// The query text is inserted between braces unchanged, and the escape characters
				// named here are the ones READER.readData decodes.
				process.getOutputStream().write((".EXPORT {" + query + "} into |2 escape '\\x7C' '\\x2C' '\\x0A' '\\x40';\n").getBytes());
				process.getOutputStream().flush();

				// -1 means no row limit. outputDone lets the reader see when the copier has
				// finished.
				READER ssaOutput = new READER(process, process.getErrorStream(), outputDone, -1);

				// The process keeps running after return; READER.close waits for it.
				return(new FASResultSet(this.m_Connection, statement, ssaOutput));
			}
			catch (Exception e)
			{
				throw (e instanceof FASException) ? (FASException)e : new FASException(e.getMessage());
			}
		}
		else
			if ((this.m_Table != null) && (query != null) && (query.startsWith("SeLecT   *  FrOM   \"") || (query.startsWith("SeLecT  \"") && query.contains("\"  FrOM   \"") && query.contains("\"  WitH SAMpLE OF   "))))
			{
				try
				{
					// Reached only when no file is attached and the query starts with one of the
					// checked literal prefixes, compared case-sensitively. Each column is declared
					// with size details that depend on its type.
					SQLDA data = new SQLDA(this.m_Table.m_Columns.size());

					for(int c = 1; c <= this.m_Table.m_Columns.size(); c++)
					{
						TABLE.COLUMN colData = this.m_Table.m_Columns.get(c - 1);

						switch (colData.m_Type)
						{
							case CHAR:
							case VARBINARY:
							case VARCHAR:
									// Character and binary columns carry their length.
									data.sqlvar(c, colData.m_szName, colData.m_Type, colData.m_Length, colData.m_bNullable);
									break;

							case DECIMAL:
									// Decimal columns carry precision and scale.
									data.sqlvar(c, colData.m_szName, colData.m_Type, colData.m_Precision, colData.m_Scale, colData.m_bNullable);
									break;

							default:
									data.sqlvar(c, colData.m_szName, colData.m_Type, colData.m_bNullable);
									break;
						}
					}

					return(new FASResultSet(this.m_Connection, statement, data, false, false));
				}
				catch (Exception e)
				{
					throw new FASException(e.getMessage());
				}
			}

		throw new FASException("08003", "Not connected to database of SCT file");
	}

	/**
	 * Runs at most once per instance and only after save(true). Returns true when this call did
	 * the work. The lock on this keeps two threads from both claiming it.
	 */
	final boolean register(LOGGER logger)
	{
		synchronized (this)
		{
			if ((this.m_bRegistered == false) && (this.m_bSave == true))
			{
				String file = this.m_szFile;

				// Marked registered before any work, so a failed move or registration is not
				// retried by a later call.
				this.m_bRegistered = true;

				// A non-local driver first moves the file with the driver program. The
				// registration step below runs afterwards whether or not the move succeeded.
				if (this.m_Connection.m_DriverType != FASConnection.DRIVER_TYPE.LOCAL)
				{
					logger.log(LOGGER.LEVEL.INFORMATION, "Moving SCT file '" + file + "'");

					String errors = "SCT move error (" + file + ")";
					String prefix = (this.m_Connection.m_DriverType == FASConnection.DRIVER_TYPE.EMC) ? "cas" : ((this.m_Connection.m_DriverType == FASConnection.DRIVER_TYPE.HCP) ? "hcp" : ((this.m_Connection.m_DriverType == FASConnection.DRIVER_TYPE.HDFS) ? "hdfs" : "http"));
					String target = prefix + "://" + this.m_Connection.m_szDriverName + ((this.m_Connection.m_szDriverURL == null) ? "" : this.m_Connection.m_szDriverURL);
					StringWriter writer = new StringWriter();
					Process process = null;
					FileOutputStream output = null;

					try
					{
						// The report is written into the load directory and read back below after
						// a successful run.
						String report = "driver-" + this.m_Number + ".txt";
						int[] error = new int[1];
						int[] data = new int[1];
						int code = 0;

						do
						{
							ProcessBuilder builder = new ProcessBuilder(this.m_Connection.m_szDriver, "-imp", file, target);

							builder.environment().put("SSA_INI_DIR", this.m_szLoadDirectory);
							output = new FileOutputStream(new File(this.m_szLoadDirectory, report));
							error[0] = Loader.LOAD_EXIT_NOT_DONE;
							data[0] = Loader.LOAD_EXIT_NOT_DONE;

							// Unlike administrator runs, retries here start at once with no pause.
							synchronized(SCT.M_FunnelDriver)
							{
								process = builder.start();
								Loader.stream(this.m_Connection, this.m_Statement, process.getErrorStream(), output, error, writer, true, "DRV: " + this.m_Number + "(E)");
								Loader.stream(this.m_Connection, this.m_Statement, process.getInputStream(), output, data, writer, true, "DRV: " + this.m_Number + "(O)");

								while ((error[0] == Loader.LOAD_EXIT_NOT_DONE) || (data[0] == Loader.LOAD_EXIT_NOT_DONE))
									Thread.sleep(10);

								code = process.waitFor();
							}
						}
						while ((error[0] == Loader.LOAD_EXIT_RECOVERABLE) || (data[0] == Loader.LOAD_EXIT_RECOVERABLE));

						process = null;
						output = null;

						String result = ((error[0] == Loader.LOAD_EXIT_ERROR) || (data[0] == Loader.LOAD_EXIT_ERROR)) ? writer.toString() : null;
						String message = null;

						if ((code != 0) || ((result != null) && (result.length() >= 1)))
							code = -1;
						else
						{
							logger.log(LOGGER.LEVEL.INFORMATION, "SCT file moved '" + file + "'");
							boolean bFound = false;
							String line;

							// A successful move is confirmed only by an ItemID line in the report.
							BufferedReader input = new BufferedReader(new FileReader(new File(this.m_szLoadDirectory, report)));

							while ((line = input.readLine()) != null)
								if (line.startsWith("ItemID: '"))
								{
									// "ItemID: 'X1'" splits on apostrophes into "ItemID: " and
									// "X1". The item id replaces the file name used for
									// registration.
									String[] values = line.split("'");
									bFound = true;
									file = values[1];
									break;
								}

							input.close();

							if (bFound == false)
							{
								code = -1;
								result = "ItemID not found";
							}
						}

						// Only failures add a message here; success is logged through the logger
						// alone.
						if (code < 0)
						{
							result = (result == null) ? null : result.trim();

							if ((result == null) || (result.length() < 1))
								message = (errors + ": unknown error");
							else
								message = (errors + ": " + result);

							this.m_Connection.addLoadMessage(this.m_Statement, this.m_Number, message, true);
						}
					}
					catch (Exception e)
					{
						this.m_Connection.addLoadMessage(this.m_Statement, this.m_Number, errors + ": unknown error: " + e.getMessage(), true);
					}
				}

				// Administrator port 0 means no administrator run. The file is reported as
				// created, and a local driver's name is cleared so delete() keeps it. Any other
				// port registers the file through the administrator.
				if (this.m_Connection.m_AdministratorPort == 0)
				{
					this.m_Connection.addLoadMessage(this.m_Statement, this.m_Number, "SCT file created (" + this.getQualifiedName() + "): " + file, false);

					if (this.m_Connection.m_DriverType == FASConnection.DRIVER_TYPE.LOCAL)
						this.m_szFile = null;
				}
				else
					SCT.register(logger, this, file);

				return(true);
			}
		}

		return(false);
	}

	final void save(boolean bSave)
	{
		this.m_bSave = bSave;
	}

	/**
	 * Registers a file that has no SCT instance, using the statement as logger and its connection.
	 * No registertable command is sent, and the number is -1.
	 */
	static final void register(FASStatement statement, String file)
	{
		SCT.register(statement, statement.m_Connection, statement, null, file, true);
	}
}
