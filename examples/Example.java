/*
 * Example: connects to a FAS server (such as the stand-in, started with stubs/bin/fas-server PORT)
 * through DriverManager, creates and fills a table, then queries it with a PreparedStatement
 * parameter and prints the rows.
 * Run (after mvn -B verify): java -cp target/fas-jdbc-4.1.0.jar examples/Example.java PORT [COUNTRY [OPTIONS]]
 * OPTIONS are added to the URL's query, e.g. SSL=ON (see the README for the key it needs).
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class Example
{
	public static void main(String[] args) throws Exception
	{
		String szURL = "jdbc:infafas://user:password@localhost:" + args[0] + "/DEMO" + ( args.length > 2 ? "?" + args[2] : "" );
		try ( Connection Connection = DriverManager.getConnection(szURL) )
		{
			try ( Statement Statement = Connection.createStatement() )
			{
				Statement.executeUpdate("DROP TABLE IF EXISTS CITIES");
				Statement.executeUpdate("CREATE TABLE CITIES (NAME VARCHAR(40), COUNTRY VARCHAR(40), POPULATION INTEGER)");
				int Rows = Statement.executeUpdate("INSERT INTO CITIES VALUES ('Helsinki', 'Finland', 674500), ('Tampere', 'Finland', 255050),"
						+ " ('Oslo', 'Norway', 717710), ('Bergen', 'Norway', 291940)");
				System.out.println(Rows + " rows inserted into CITIES");
			}
			Connection.commit();
			try ( PreparedStatement Query = Connection.prepareStatement("SELECT NAME, POPULATION FROM CITIES WHERE COUNTRY = ? ORDER BY POPULATION DESC") )
			{
				Query.setString(1, args.length > 1 ? args[1] : "Finland");
				try ( ResultSet Result = Query.executeQuery() )
				{
					while ( Result.next() )
						System.out.println(Result.getString("NAME") + "\t" + Result.getInt("POPULATION"));
				}
			}
		}
	}
}
