/*
 * Connects through DriverManager with the URL from the first argument or a local default,
 * recreates a three-column table, inserts two rows with one prepared statement and prints them
 * back in id order. The shape column holds plain text: an OscarGisStruct is built from a point
 * literal on the way in and again from each fetched string.
 */
import com.fenvevo.gis.OscarGisStruct;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Signs in to the server (the stand-in of stubs/ here), writes and reads a few rows, and carries a
 * GIS value as a java.sql.Struct.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "jdbc:oscar://127.0.0.1:2003/fenvevo";
		try (Connection conn = DriverManager.getConnection(url, "fenvevo", "fenvevo");
				Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists example_places");
			st.executeUpdate("create table example_places(id int, name varchar(40), shape text)");
			OscarGisStruct point = new OscarGisStruct("POINT(116.39 39.91)");
			// The struct's first attribute is taken as the text to store; the cast throws if it is
			// not a String.
			String shape = (String) point.getAttributes()[0];
			int n = 0;
			try (PreparedStatement ps = conn.prepareStatement("insert into example_places values (?, ?, ?)")) {
				Object[][] rows = { { 1, "Beijing", shape }, { 2, "Greenwich", "POINT(0 51.48)" } };
				for (Object[] row : rows) {
					ps.setInt(1, (Integer) row[0]);
					ps.setString(2, (String) row[1]);
					ps.setString(3, (String) row[2]);
					// Sums the update counts, so 2 is printed when both inserts succeed.
					n += ps.executeUpdate();
				}
			}
			System.out.println("inserted " + n + " rows");
			try (ResultSet rs = st.executeQuery("select id, name, shape from example_places order by id")) {
				while (rs.next()) {
					OscarGisStruct value = new OscarGisStruct(rs.getString(3));
					System.out.println(rs.getInt(1) + " " + rs.getString(2) + " " + value.getAttributes()[0]);
				}
			}
		}
	}
}
