package com.fenvevo.jdbc;

/**
 * What {@link EscapeProcessor#escapeSQL(String, boolean)} returns when the SQL held a procedure
 * call escape: the rewritten SQL, now a server-side call.
 */
public class EscapeProcessorResult {

    /** The SQL with its JDBC escapes rewritten. */
    public String escapedSql;
}
