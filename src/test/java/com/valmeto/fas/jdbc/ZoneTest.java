package com.valmeto.fas.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.valmeto.fas.stubs.FasServer;

/** Date, time and timestamp parameters keep their fields east of UTC (its own JVM: the driver keeps the zone it first sees). */
class ZoneTest
{
	@Test
	void dateTimeParametersKeepTheirFieldsEastOfUtc() throws Exception
	{
		TimeZone Zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try ( FasServer server = new FasServer(0); Connection c = DriverManager.getConnection("jdbc:infafas://u:p@localhost:" + server.getPort() + "/zone") )
		{
			c.createStatement().executeUpdate("CREATE TABLE Z (DT DATE, T TIME, TS TIMESTAMP)");
			c.createStatement().executeUpdate("INSERT INTO Z VALUES (NULL, NULL, NULL)");
			PreparedStatement u = c.prepareStatement("UPDATE Z SET DT = ?, T = ?, TS = ?");
			u.setDate(1, Date.valueOf("2020-05-06"));
			u.setTime(2, Time.valueOf("10:20:30"));
			u.setTimestamp(3, Timestamp.valueOf("2026-07-01 10:20:30"));
			u.executeUpdate();
			ResultSet rs = c.createStatement().executeQuery("SELECT DT, T, TS FROM Z");
			assertTrue(rs.next());
			assertEquals(Date.valueOf("2020-05-06"), rs.getDate(1));
			assertEquals(Time.valueOf("10:20:30"), rs.getTime(2));
			assertEquals(Timestamp.valueOf("2026-07-01 10:20:30"), rs.getTimestamp(3));
		}
		finally
		{
			TimeZone.setDefault(Zone);
		}
	}
}
