package com.valmeto.fas.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.valmeto.fas.stubs.FasServer;

/** A date parameter keeps its day east of UTC (its own JVM: the driver keeps the zone it first sees). */
class ZoneTest
{
	@Test
	void dateParameterKeepsItsDayEastOfUtc() throws Exception
	{
		TimeZone Zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try ( FasServer server = new FasServer(0); Connection c = DriverManager.getConnection("jdbc:infafas://u:p@localhost:" + server.getPort() + "/zone") )
		{
			c.createStatement().executeUpdate("CREATE TABLE Z (DT DATE)");
			c.createStatement().executeUpdate("INSERT INTO Z VALUES (NULL)");
			PreparedStatement u = c.prepareStatement("UPDATE Z SET DT = ?");
			u.setDate(1, Date.valueOf("2020-05-06"));
			u.executeUpdate();
			ResultSet rs = c.createStatement().executeQuery("SELECT DT FROM Z");
			assertTrue(rs.next());
			assertEquals(Date.valueOf("2020-05-06"), rs.getDate(1));
		}
		finally
		{
			TimeZone.setDefault(Zone);
		}
	}
}
