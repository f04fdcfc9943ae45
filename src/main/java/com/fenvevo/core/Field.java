package com.fenvevo.core;

import java.sql.ResultSetMetaData;
import java.sql.Types;

/**
 * One column of a row description: its name, where it comes from and its type.
 */
public class Field {

	/** SQL type codes of the server's time and timestamp with time zone. */
	public static final int TIME_WITH_TIMEZONE = 27;
	public static final int TIMESTAMP_WITH_TIMEZONE = 29;
	/** SQL type code of the server's BFILE. */
	public static final int BFILE = -11;

	private String name;
	private String schemaName = "";
	private String tableName = "";
	private int tableOid;
	private int columnIndex;
	private int typeOid;
	private String typeName = "";
	private int precision;
	private int scale;
	private int nullable = ResultSetMetaData.columnNullableUnknown;

	public Field() {
	}

	public Field(String name, String schemaName, String tableName, int tableOid, int columnIndex, int typeOid,
			String typeName, int precision, int scale, int nullable) {
		this.name = name;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.tableOid = tableOid;
		this.columnIndex = columnIndex;
		this.typeOid = typeOid;
		this.typeName = typeName;
		this.precision = precision;
		this.scale = scale;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public int getTableOid() {
		return tableOid;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public int getTypeOid() {
		return typeOid;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public int getNullable() {
		return nullable;
	}

	/**
	 * The java.sql.Types code of the server type, or the driver's own codes 27 and 29 for the time
	 * types with a time zone and -11 for BFILE.
	 */
	public int getSQLType() {
		return sqlTypeOf(typeName);
	}

	public static int sqlTypeOf(String typeName) {
		switch (typeName == null ? "" : typeName.toLowerCase()) {
		case "int2": case "smallint": return Types.SMALLINT;
		case "int4": case "integer": case "oid": return Types.INTEGER;
		case "int8": case "bigint": return Types.BIGINT;
		case "numeric": case "decimal": return Types.NUMERIC;
		case "float4": case "real": return Types.REAL;
		case "float8": case "double precision": return Types.DOUBLE;
		case "bool": case "boolean": return Types.BOOLEAN;
		case "bpchar": case "char": return Types.CHAR;
		case "varchar": case "name": return Types.VARCHAR;
		case "text": return Types.LONGVARCHAR;
		case "bytea": return Types.BINARY;
		case "date": return Types.DATE;
		case "time": return Types.TIME;
		case "timetz": return TIME_WITH_TIMEZONE;
		case "timestamp": return Types.TIMESTAMP;
		case "timestamptz": return TIMESTAMP_WITH_TIMEZONE;
		case "blob": return Types.BLOB;
		case "clob": return Types.CLOB;
		case "bfile": return BFILE;
		case "xml": return Types.SQLXML;
		case "refcursor": return Types.REF_CURSOR;
		default: return typeName != null && typeName.startsWith("_") ? Types.ARRAY : Types.OTHER;
		}
	}
}
