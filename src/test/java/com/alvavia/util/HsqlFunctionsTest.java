/*
 * Registers the functions of HsqlFunctions, fills an in-memory HSQLDB table with two addresses and
 * a host name, and checks the row order that the registered function gives in ORDER BY.
 */
package com.alvavia.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class HsqlFunctionsTest {
    @Test
    public void registeredFunctionSortsIpAddressesNumerically() throws Exception {
        HsqlFunctions.registerFunctions();
        Class.forName("org.hsqldb.jdbcDriver");
        Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:hsqlfunctions", "sa", "");
        try {
            c.createStatement().execute("create table dev (ip varchar(20))");
            c.createStatement().execute("insert into dev values ('10.0.0.10')");
            c.createStatement().execute("insert into dev values ('10.0.0.9')");
            c.createStatement().execute("insert into dev values ('host')");
            ResultSet rs = c.createStatement().executeQuery("select ip from dev order by \"AirControl.getIpAddressSortValue\"(ip)");
            StringBuilder order = new StringBuilder();
            while (rs.next()) {
                order.append(rs.getString(1)).append(' ');
            }
            assertEquals("10.0.0.9 10.0.0.10 host ", order.toString());
        } finally {
            c.close();
            // Runs after the connection is closed, even when the assertion fails.
            HsqlFunctions.unregisterFunctions();
        }
    }
}
