package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseStatement;
import com.fenvevo.core.Encoding;
import com.fenvevo.util.OSCARbyte;
import com.fenvevo.util.OSQLException;
import com.fenvevo.util.OtherType;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DataTruncation;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

public class OscarStatement implements BaseStatement, Statement {

	protected BaseConnection connection;

	protected Encoding encoding;

	protected Encoding clientEncoding;

	/**
	 * Evaluated once, when the statement is created.
	 */
	protected boolean logFlag = (Driver.getLogLevel() >= 2);

	protected int sessionId;
	protected int pid;

	/**
	 * Converts obj to the form the target JDBC type expects and binds it, and each target type
	 * raises its own OSCAR error code when it rejects a value. Null always becomes setNull. The
	 * fourth argument is used only by DECIMAL and NUMERIC, as the scale.
	 */
	public void setObject(int parameterIndex, Object obj, int type,
						  int precision) throws SQLException {
		if(logFlag){
			Driver.writeLog(sessionId,pid,OscarStatement.class+", setObject(int parameterIndex, Object x, int targetSqlType, int scale),"+
					"parameterIndex: "+parameterIndex+",x: "+obj+",targetSqlType: "+type+",scale: "+precision);
		}

		// Checked before the null test so that a closed statement rejects nulls too.
		checkClosed();
		if (obj == null) {
			setNull(parameterIndex, type);
			return;
		}
		switch (type) {
			// BFILE locator
			case -11:
				if (obj instanceof OscarBfile) {
					// A BFILE locator follows the same scheme as BLOB: it is wrapped in a function
					// call when the server version supports it, and sent as plain text otherwise.
					if (connection.getVersion().isConvertLobLocatorByFunc()) {
						bind(parameterIndex, "bfile_locator('" + ((OscarBfile) obj).getLocatorStr() + "')", Types.VARBINARY);
					} else {
						setString(parameterIndex, ((OscarBfile) obj).getLocatorStr(), Types.VARBINARY);
					}
				} else {
					throw new OSQLException("OSCAR-00716", "88888", 716);
				}
				break;
			case Types.BIT:
				if (obj instanceof Boolean) {
					if (((Boolean) obj).booleanValue()) {
						setString(parameterIndex, "1", 0);
					} else {
						setString(parameterIndex, "0", 0);
					}
				} else if (obj instanceof BigDecimal
						|| obj instanceof Integer || obj instanceof Long
						|| obj instanceof Float || obj instanceof Double
						|| obj instanceof Short || obj instanceof String
						|| obj instanceof Character || obj instanceof BigInteger) {
					// Numbers and text are accepted, but only "true" and "false" in any case are
					// mapped. Any other text, such as "1" or "5", is sent as given.
					String b = obj.toString();
					if (b.equalsIgnoreCase("true")) {
						setString(parameterIndex, "1", 0);
					} else if (b.equalsIgnoreCase("false")) {
						setString(parameterIndex, "0", 0);
					} else {
						if (b.length() > 0 && b.charAt(0) == 0)
							b = "";
						setString(parameterIndex, b, 0);
					}
				} else {
					throw new OSQLException("OSCAR-00717", "88888", 717);
				}
				break;
			case Types.BIGINT:
				if (obj instanceof Long || obj instanceof Integer
						|| obj instanceof Short || obj instanceof Byte) {
					bind(parameterIndex, obj, 0);
				} else if (obj instanceof Double) {
					// longValue() clamps out-of-range doubles to Long.MAX_VALUE or Long.MIN_VALUE,
					// so these strict comparisons reject them. For example, 1e19 becomes
					// Long.MAX_VALUE and raises 704.
					if (((Double) obj).longValue() < Long.MAX_VALUE
							&& ((Double) obj).longValue() > Long.MIN_VALUE) {
						// DataTruncation takes the index, parameter=true, read=false, then the
						// data and transfer sizes in bytes: 8 for a double, 4 for a float, -1 when
						// the size is unknown. The warning is added for every Double, even a whole
						// value.
						addWarning(new DataTruncation(parameterIndex, true,
								false, 8, 8));
						bind(parameterIndex, ((Double) obj).longValue(), 0);
					} else {
						throw new OSQLException("OSCAR-00704", "88888", 704);
					}
				} else if (obj instanceof Float) {
					// floatValue() is compared with Long.MAX_VALUE promoted to float. Inside the
					// range, longValue() truncates toward zero, so 2.9f binds 2.
					if (((Float) obj).floatValue() > Long.MAX_VALUE
							|| ((Float) obj).floatValue() < Long.MIN_VALUE) {
						throw new OSQLException("OSCAR-00704", "88888", 704);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							4, 8));
					bind(parameterIndex, ((Float) obj).longValue(), 0);
				} else if (obj instanceof BigDecimal) {
					BigDecimal bigDecimal = (BigDecimal) obj;
					if (bigDecimal
							.compareTo(new BigDecimal(Long.MAX_VALUE)) == 1
							|| bigDecimal.compareTo(new BigDecimal(Long.MIN_VALUE)) == -1) {
						throw new OSQLException("OSCAR-00704", "88888", 704);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							-1, 8));
					bind(parameterIndex, bigDecimal.longValue(), 0);
				} else if (obj instanceof Boolean) {
					bind(parameterIndex, ((Boolean) obj).booleanValue() == true ? 1L
							: 0L, 0);
				} else if (obj instanceof String) {
					// Blank or whitespace-only text binds SQL NULL instead of failing. The other
					// numeric, DECIMAL, FLOAT and REAL cases do the same.
					if (obj.toString().trim().equals("")) {
						setNull(parameterIndex, type);
						break;
					}
					// The 704 thrown inside this try is caught by the handler below. Out-of-range
					// and unparseable strings alike are therefore sent as text rather than
					// rejected.
					try {
						BigDecimal bigDecimal = new BigDecimal((String) obj);
						if (bigDecimal
								.compareTo(new BigDecimal(Long.MAX_VALUE)) == 1
								|| bigDecimal.compareTo(new BigDecimal(Long.MIN_VALUE)) == -1) {
							throw new OSQLException("OSCAR-00704", "88888", 704);
						}
						bind(parameterIndex, bigDecimal.longValue(), 0);
					} catch (Exception e) {
						setString(parameterIndex, obj.toString(), 0);
					}
				} else if (obj instanceof Character) {
					try {
						// Only a digit character converts: '7' binds 7, while 'a' raises 704.
						bind(parameterIndex, Long.parseLong(obj.toString()), 0);
					} catch (Exception e) {
						throw new OSQLException("OSCAR-00704", "88888", 704, e);
					}
				} else {
					throw new OSQLException("OSCAR-00704", "88888", 704);
				}
				break;
			case Types.INTEGER:
				if (obj instanceof Integer || obj instanceof Short
						|| obj instanceof Byte) {
					bind(parameterIndex, obj, 0);
				} else if (obj instanceof Float) {
					if (((Float) obj).floatValue() > Integer.MAX_VALUE
							|| ((Float) obj).floatValue() < Integer.MIN_VALUE) {
						throw new OSQLException("OSCAR-00703", "88888", 703);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							4, 4));
					bind(parameterIndex, ((Float) obj).intValue(), 0);

				} else if (obj instanceof Double) {
					if (((Double) obj).doubleValue() > Integer.MAX_VALUE
							|| ((Double) obj).doubleValue() < Integer.MIN_VALUE) {
						throw new OSQLException("OSCAR-00703", "88888", 703);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							8, 4));
					bind(parameterIndex, ((Double) obj).intValue(), 0);
				} else if (obj instanceof Long) {
					// A Long in range is whole, so it is narrowed without a truncation warning.
					if (((Long) obj).longValue() > Integer.MAX_VALUE
							|| ((Long) obj).longValue() < Integer.MIN_VALUE) {
						throw new OSQLException("OSCAR-00703", "88888", 703);
					}
					bind(parameterIndex, ((Long) obj).intValue(), 0);
				} else if (obj instanceof Boolean) {
					bind(parameterIndex, ((Boolean) obj).booleanValue() == true ? 1
							: 0, 0);
				} else if (obj instanceof BigDecimal) {
					BigDecimal bigDecimal = (BigDecimal) obj;
					// The value is range-checked and cast through double, dropping the fraction,
					// so 12.7 binds 12.
					if (bigDecimal.doubleValue() > Integer.MAX_VALUE
							|| bigDecimal.doubleValue() < Integer.MIN_VALUE) {
						throw new OSQLException("OSCAR-00703", "88888", 703);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							-1, 4));
					bind(parameterIndex, (int) bigDecimal.doubleValue(), 0);
				} else if (obj instanceof String) {
					if (obj.toString().trim().equals("")) {
						setNull(parameterIndex, type);
						break;
					}
					double d = 0;
					try {
						d = Double.parseDouble((String) obj);
					} catch (Exception e) {
						// fall back to the leading (optionally signed) digits
						StringBuffer sf = new StringBuffer((String) obj);
						int i = 0;
						while (i < sf.length()) {
							if (!(Character.isDigit(sf.charAt(i)) || i == 0
									&& (sf.charAt(i) == '-' || sf.charAt(i) == '+')))
								break;
							i++;
						}
						// For example, "12abc" keeps "12" and binds 12, while "abc" or "-" leaves
						// nothing parseable and the original text is sent. Only INTEGER has this
						// prefix fallback; SMALLINT and TINYINT send unparseable text unchanged.
						String nx = sf.substring(0, i);
						try {
							d = Double.parseDouble(nx);
						} catch (Exception e2) {
							setString(parameterIndex, obj.toString(), 0);
							break;
						}
					}
					if (d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) {
						throw new OSQLException("OSCAR-00703", "88888", 703);
					}
					// The cast truncates toward zero with no warning: "3.9" binds 3, "-3.9" binds
					// -3, "1e3" binds 1000.
					bind(parameterIndex, (int) d, 0);
				} else if (obj instanceof Character) {
					try {
						bind(parameterIndex, Integer.valueOf(obj.toString()), 0);
					} catch (Exception e) {
						throw new OSQLException("OSCAR-00703", "88888", 703, e);
					}
				} else {
					throw new OSQLException("OSCAR-00703", "88888", 703);
				}
				break;
			case Types.SMALLINT:
				if (obj instanceof Integer) {
					if (((Integer) obj).intValue() > Short.MAX_VALUE
							|| ((Integer) obj).intValue() < Short.MIN_VALUE) {
						throw new OSQLException("OSCAR-00702", "88888", 702);
					}
					bind(parameterIndex, obj, 0);
				} else if (obj instanceof Float) {
					if (((Float) obj).floatValue() > Short.MAX_VALUE
							|| ((Float) obj).floatValue() < Short.MIN_VALUE) {
						throw new OSQLException("OSCAR-00702", "88888", 702);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							4, 2));
					bind(parameterIndex, ((Float) obj).intValue(), 0);
				} else if (obj instanceof Double) {
					if (((Double) obj).doubleValue() > Short.MAX_VALUE
							|| ((Double) obj).doubleValue() < Short.MIN_VALUE) {
						throw new OSQLException("OSCAR-00702", "88888", 702);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							8, 2));
					bind(parameterIndex, ((Double) obj).intValue(), 0);
				} else if (obj instanceof Long) {
					if (((Long) obj).longValue() > Short.MAX_VALUE
							|| ((Long) obj).longValue() < Short.MIN_VALUE) {
						throw new OSQLException("OSCAR-00702", "88888", 702);
					}
					bind(parameterIndex, ((Long) obj).intValue(), 0);
				} else if (obj instanceof Boolean) {
					bind(parameterIndex, ((Boolean) obj).booleanValue() == true ? 1
							: 0, 0);
				} else if (obj instanceof Byte || obj instanceof Short) {
					bind(parameterIndex, obj, 0);
				} else if (obj instanceof BigDecimal) {
					BigDecimal bigDecimal = (BigDecimal) obj;
					if (bigDecimal.doubleValue() > Short.MAX_VALUE
							|| bigDecimal.doubleValue() < Short.MIN_VALUE) {
						throw new OSQLException("OSCAR-00702", "88888", 702);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							-1, 2));
					bind(parameterIndex, (int) bigDecimal.doubleValue(),
							0);
				} else if (obj instanceof String) {
					if (obj.toString().trim().equals("")) {
						setNull(parameterIndex, type);
						break;
					}
					double d = 0;
					try {
						d = Double.parseDouble((String) obj);
					} catch (Exception e) {
						setString(parameterIndex, obj.toString(), 0);
						break;
					}
					if (d > Short.MAX_VALUE || d < Short.MIN_VALUE) {
						throw new OSQLException("OSCAR-00702", "88888", 702);
					}
					bind(parameterIndex, (int) d, 0);
				} else if (obj instanceof Character) {
					try {
						bind(parameterIndex, Integer.valueOf(obj.toString()),
								0);
					} catch (Exception e) {
						throw new OSQLException("OSCAR-00702", "88888", 702, e);
					}
				} else {
					throw new OSQLException("OSCAR-00702", "88888", 702);
				}
				break;
			case Types.TINYINT:
				if (obj instanceof Integer) {
					if (((Integer) obj).intValue() > Byte.MAX_VALUE
							|| ((Integer) obj).intValue() < Byte.MIN_VALUE) {
						throw new OSQLException("OSCAR-00701", "88888", 701);
					}
					bind(parameterIndex, obj, 0);
				} else if (obj instanceof Float) {
					if (((Float) obj).floatValue() > Byte.MAX_VALUE
							|| ((Float) obj).floatValue() < Byte.MIN_VALUE) {
						throw new OSQLException("OSCAR-00701", "88888", 701);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							4, 1));
					bind(parameterIndex, ((Float) obj).intValue(), 0);
				} else if (obj instanceof Double) {
					if (((Double) obj).doubleValue() > Byte.MAX_VALUE
							|| ((Double) obj).doubleValue() < Byte.MIN_VALUE) {
						throw new OSQLException("OSCAR-00701", "88888", 701);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							8, 1));
					bind(parameterIndex, ((Double) obj).intValue(), 0);
				} else if (obj instanceof Long) {
					if (((Long) obj).longValue() > Byte.MAX_VALUE
							|| ((Long) obj).longValue() < Byte.MIN_VALUE) {
						throw new OSQLException("OSCAR-00701", "88888", 701);
					}
					bind(parameterIndex, ((Long) obj).intValue(), 0);
				} else if (obj instanceof Boolean) {
					bind(parameterIndex, ((Boolean) obj).booleanValue() == true ? 1
							: 0, 0);
				} else if (obj instanceof BigDecimal) {
					BigDecimal bigDecimal = (BigDecimal) obj;
					if (bigDecimal.doubleValue() > Byte.MAX_VALUE
							|| bigDecimal.doubleValue() < Byte.MIN_VALUE) {
						throw new OSQLException("OSCAR-00701", "88888", 701);
					}
					addWarning(new DataTruncation(parameterIndex, true, false,
							-1, 1));
					bind(parameterIndex, (int) bigDecimal.doubleValue(),
							0);
				} else if (obj instanceof String) {
					if (obj.toString().trim().equals("")) {
						setNull(parameterIndex, type);
						break;
					}
					double d = 0;
					try {
						d = Double.parseDouble((String) obj);
					} catch (Exception e) {
						setString(parameterIndex, obj.toString(), 0);
						break;
					}
					if (d > Byte.MAX_VALUE || d < Byte.MIN_VALUE) {
						throw new OSQLException("OSCAR-00701", "88888", 701);
					}
					bind(parameterIndex, (int) d, 0);
				} else if (obj instanceof Character) {
					try {
						bind(parameterIndex, Integer.valueOf(obj.toString()),
								0);
					} catch (Exception e) {
						throw new OSQLException("OSCAR-00701", "88888", 701, e);
					}
				} else if (obj instanceof Byte) {
					bind(parameterIndex, obj, 0);
				} else if (obj instanceof Short) {
					if (((Short) obj).intValue() > Byte.MAX_VALUE
							|| ((Short) obj).intValue() < Byte.MIN_VALUE) {
						throw new OSQLException("OSCAR-00701", "88888", 701);
					}
					bind(parameterIndex, obj, 0);
				} else {
					throw new OSQLException("OSCAR-00701", "88888", 701);
				}
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				// -2147483638 marks an unspecified scale: the value keeps its own scale
				if (obj instanceof Integer || obj instanceof Byte
						|| obj instanceof Short || obj instanceof Long
						|| obj instanceof Float || obj instanceof Double
						|| obj instanceof BigInteger) {
					// A Float or Double NaN prints as "NaN", which BigDecimal cannot parse, so it
					// is sent as text.
					if (obj.toString().equals("NaN")) {
						setString(parameterIndex, obj.toString(), 0);
					} else {
						if (precision == -2147483638) {
							// Parsing toString() keeps the short decimal form: Double 0.1 becomes
							// 0.1, not the long binary expansion that new BigDecimal(0.1) would
							// give.
							bind(parameterIndex, new BigDecimal(obj.toString()),
									0);
						} else {
							// ROUND_HALF_UP rounds 2.345 at scale 2 to 2.35 and -2.345 to -2.35.
							bind(parameterIndex,
									new BigDecimal(obj.toString())
											.setScale(precision,
													BigDecimal.ROUND_HALF_UP),
									0);
						}
					}
				} else if (obj instanceof Boolean) {
					if (precision == -2147483638) {
						bind(parameterIndex, new BigDecimal(
								((Boolean) obj).booleanValue() == true ? 1 : 0),
								0);
					} else if (precision<0) {
						throw new OSQLException("OSCAR-00707", "88888", 707);
					} else {
						bind(
								parameterIndex,
								new BigDecimal(
										((Boolean) obj).booleanValue() == true ? 1
												: 0).setScale(precision),
								0);
					}
				} else if (obj instanceof BigDecimal) {
					if (precision == -2147483638) {
						bind(parameterIndex, (BigDecimal) obj, 0);
					} else {
						bind(
								parameterIndex,
								((BigDecimal) obj).setScale(precision,
										BigDecimal.ROUND_HALF_UP), 0);
					}
				} else if (obj instanceof String) {
					if (obj.toString().trim().equals("")) {
						setNull(parameterIndex, type);
						break;
					}
					try {
						if (precision == -2147483638) {
							bind(parameterIndex, new BigDecimal(obj.toString().trim()),
									0);
						} else {
							// Text is trimmed before parsing, but on failure the untrimmed
							// original is sent.
							bind(parameterIndex, new BigDecimal(obj.toString().trim())
									.setScale(precision, BigDecimal.ROUND_HALF_UP),
									0);
						}
					} catch (Exception e) {
						setString(parameterIndex, obj.toString(), 0);
					}
				} else {
					throw new OSQLException("OSCAR-00707", "88888", 707);
				}
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				if (obj instanceof Integer || obj instanceof Byte
						|| obj instanceof Short || obj instanceof Long
						|| obj instanceof Float || obj instanceof Double) {
					bind(parameterIndex, obj, 0);
				} else if (obj instanceof Boolean) {
					bind(parameterIndex, new Double(
							((Boolean) obj).booleanValue() == true ? 1 : 0), 0);
				} else if (obj instanceof BigDecimal) {
					BigDecimal bigDecimal = (BigDecimal) obj;
					// Beyond double range, doubleValue() returns an infinity, which fails these
					// checks, so 1E400 raises 706.
					if (bigDecimal.doubleValue() > Double.MAX_VALUE
							|| bigDecimal.doubleValue() < (-(Double.MAX_VALUE))) {
						throw new OSQLException("OSCAR-00706", "88888", 706);
					}
					bind(parameterIndex, new Double(bigDecimal.doubleValue()),
							0);
				} else if (obj instanceof String) {
					if (obj.toString().trim().equals("")) {
						setNull(parameterIndex, type);
						break;
					}
					double d = 0;
					try {
						d = Double.parseDouble((String) obj);
					} catch (Exception e) {
						setString(parameterIndex, obj.toString(), 0);
						break;
					}
					bind(parameterIndex, new Double(d), 0);
				} else if (obj instanceof Character) {
					try {
						bind(parameterIndex, Double.parseDouble(obj.toString()),
								0);
					} catch (Exception e) {
						throw new OSQLException("OSCAR-00706", "88888", 706, e);
					}
				} else {
					throw new OSQLException("OSCAR-00706", "88888", 706);
				}
				break;
			case Types.REAL:
				if (obj instanceof Integer || obj instanceof Byte
						|| obj instanceof Short || obj instanceof Long
						|| obj instanceof Float) {
					bind(parameterIndex, obj, 0);
				} else if (obj instanceof Double) {
					// A Double within float range is bound as the Double itself, not narrowed to
					// float.
					if (((Double) obj).doubleValue() > Float.MAX_VALUE
							|| ((Double) obj).doubleValue() < (-(Float.MAX_VALUE))) {
						throw new OSQLException("OSCAR-00705", "88888", 705);
					}
					bind(parameterIndex, obj, 0);
				} else if (obj instanceof Boolean) {
					bind(parameterIndex, new Float(
							((Boolean) obj).booleanValue() == true ? 1 : 0), 0);
				} else if (obj instanceof BigDecimal) {
					BigDecimal bigDecimal = (BigDecimal) obj;
					if (bigDecimal.doubleValue() > Float.MAX_VALUE
							|| bigDecimal.doubleValue() < (-(Float.MAX_VALUE))) {
						throw new OSQLException("OSCAR-00705", "88888", 705);
					}
					bind(parameterIndex, new Float(bigDecimal.doubleValue()),
							0);
				} else if (obj instanceof String) {
					if (obj.toString().trim().equals("")) {
						setNull(parameterIndex, type);
						break;
					}
					double d = 0;
					try {
						d = Double.parseDouble((String) obj);
					} catch (Exception e) {
						setString(parameterIndex, obj.toString(), 0);
						break;
					}
					if (d > Float.MAX_VALUE || d < (-(Float.MAX_VALUE))) {
						throw new OSQLException("OSCAR-00705", "88888", 705);
					}
					bind(parameterIndex, new Float((float) d), 0);
				} else if (obj instanceof Character) {
					try {
						bind(parameterIndex, Float.parseFloat(obj.toString()),
								0);
					} catch (Exception e) {
						throw new OSQLException("OSCAR-00705", "88888", 705, e);
					}
				} else {
					throw new OSQLException("OSCAR-00705", "88888", 705);
				}
				break;
			case Types.LONGVARBINARY:
			case Types.BINARY:
			case Types.VARBINARY:
				if (obj instanceof byte[]) {
					// In hex mode the bytes go through OSCARbyte.toOSCARString. Otherwise they are
					// decoded as text with the client encoding, and a decoding failure raises 713.
					if (this.connection.sendBinaryTypeAsHex()) {
						setString(parameterIndex, OSCARbyte
								.toOSCARString((byte[]) (byte[]) obj), 0);
					} else {
						String s = null;
						try {
							s = this.clientEncoding
									.decode((byte[]) (byte[]) obj);
						} catch (Exception e) {
							throw new OSQLException("OSCAR-00713", "88888", 713,
									e);
						}
						setString(parameterIndex, s, 0);
					}
				} else if (obj instanceof String) {
					// In hex mode a String is first encoded with the connection encoding, not the
					// client encoding used for byte[] above.
					if (this.connection.sendBinaryTypeAsHex()) {
						setString(parameterIndex, OSCARbyte
								.toOSCARString(this.encoding
										.encode((String) obj)), 0);
					} else {
						setString(parameterIndex, (String) obj, 0);
					}
				} else if (obj instanceof OtherType) {
					OtherType otherType = (OtherType) obj;
					if (otherType.getObj() instanceof InputStream) {
						setBinaryStream(parameterIndex,
								(InputStream) otherType.getObj(), otherType
										.getLength());
					} else {
						throw new OSQLException("OSCAR-00709", "88888", 709);
					}
				} else {
					throw new OSQLException("OSCAR-00709", "88888", 709);
				}
				break;
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				String s = null;
				if (obj instanceof byte[]) {
					try {
						s = this.clientEncoding.decode((byte[]) (byte[]) obj);
					} catch (Exception e) {
						throw new OSQLException("OSCAR-00713", "88888", 713, e);
					}
					setString(parameterIndex, s, 0);
				} else if (obj instanceof OscarBlob) {
						if(connection.getVersion().isConvertLobLocatorByFunc()){
							// An OscarBlob under a character type is accepted only when locators
							// are converted by function; otherwise it raises 713.
							bind(parameterIndex,"blob_locator('" + ((OscarBlob)obj).getLocatorStr()+"')",Types.BINARY);
						}else{
							throw new OSQLException("OSCAR-00713","88888", 713);
						}
				}else if (obj instanceof OtherType) {
					OtherType otherType = (OtherType) obj;
					if (otherType.getObj() instanceof Reader) {
						setCharacterStream(parameterIndex, (Reader) otherType
								.getObj(), otherType.getLength());
					} else if(otherType.getObj() instanceof InputStream){
						setAsciiStream(parameterIndex, (InputStream)otherType.getObj(), otherType.getLength());
					} else {
						throw new OSQLException("OSCAR-00709", "88888", 709);
					}
				} else {
					s = obj.toString();
					// A value whose first character is NUL is sent as an empty string. The BIT and
					// CLOB cases apply the same rule.
					if (s.length() > 0 && s.charAt(0) == 0) {
						s = "";
					}
					setString(parameterIndex, s, 0);
				}
				break;
			case Types.BOOLEAN:

				String b = null;
				if (obj instanceof Boolean) {
					if (((Boolean) obj).booleanValue()) {
						setString(parameterIndex, "1", 0);
					} else {
						setString(parameterIndex, "0", 0);
					}

				} else if (obj instanceof BigDecimal || obj instanceof Integer
						|| obj instanceof Long || obj instanceof Float
						|| obj instanceof Double || obj instanceof Short
						|| obj instanceof Byte || obj instanceof String
						|| obj instanceof Character || obj instanceof BigInteger) {
					b = obj.toString();
					// With one character, only 1, t, T, y or Y is true and anything else is false.
					// So the Integer 5 gives 0, while 10 goes to the numeric test below and gives
					// 1.
					if (b.length() == 1) {
						if (b.charAt(0) == '1' || b.charAt(0) == 't'
								|| b.charAt(0) == 'y' || b.charAt(0) == 'T'
								|| b.charAt(0) == 'Y') {
							setString(parameterIndex, "1", 0);
						} else {
							setString(parameterIndex, "0", 0);
						}
					} else if (b.length() > 1) {
						if (b.equalsIgnoreCase("true")) {
							setString(parameterIndex, "1", 0);
						} else if (b.equalsIgnoreCase("false")) {
							setString(parameterIndex, "0", 0);
						} else if (b.equalsIgnoreCase("yes")) {
							setString(parameterIndex, "1", 0);
						} else if (b.equalsIgnoreCase("no")) {
							setString(parameterIndex, "0", 0);
						} else {
							double t = 0;
							try {
								t = Double.parseDouble(b);
							} catch (Exception e) {
								throw new OSQLException("OSCAR-00708", "88888",
										708, e);
							}
							// Any magnitude of at least 1e-10 counts as true: "0.5" gives 1 and
							// "1e-11" gives 0. Unparseable text raises 708.
							if (t >= 0.0000000001 || t <= -0.0000000001) {
								setString(parameterIndex, "1", 0);
							} else {
								setString(parameterIndex, "0", 0);
							}
						}
					} else {
						// Empty text maps to false.
						setString(parameterIndex, "0", 0);
					}
				} else {
					throw new OSQLException("OSCAR-00708", "88888", 708);
				}

				break;
			case 27:
			case Types.TIME:
				if (obj instanceof Timestamp) {
					// This keeps the text after the first space of Timestamp.toString(), that is
					// hh:mm:ss plus fractional seconds, which Time.toString() would drop.
					setString(parameterIndex, ((Timestamp) obj).toString().substring(((Timestamp) obj).toString().indexOf(" ")+1), 0);
				} else if (obj instanceof Time) {
					setString(parameterIndex, obj.toString(), 0);
				} else if (obj instanceof String) {
					try {
						// A full timestamp is tried first and reduced to hh:mm:ss, losing the date
						// and the fraction. Next comes a bare time, and last the trimmed text is
						// sent unchanged. The outer catch only sees failures from setString.
						try {
							long tx = Timestamp.valueOf(obj.toString().trim())
									.getTime();
							setString(parameterIndex, (new Time(tx)).toString(),
									0);
						} catch (Exception e) {
							try {
								setString(parameterIndex, Time.valueOf(
										obj.toString().trim()).toString(),0);
							} catch (Exception e1) {
								setString(parameterIndex, obj.toString().trim(), 0);
							}
						}
					} catch (Exception e) {
						throw new OSQLException("OSCAR-00711", "88888", 711, e);
					}

				} else {
					throw new OSQLException("OSCAR-00711", "88888", 711);
				}
				break;
			case Types.TIMESTAMP:
			case 29:
				// Timestamp extends java.util.Date, so it must be tested first. Its toString()
				// keeps the nanoseconds that new Timestamp(getTime()) below would cut to
				// milliseconds.
				if (obj instanceof Timestamp) {
					java.sql.Timestamp timestampDate = (java.sql.Timestamp) obj;
					// A time of Long.MAX_VALUE or Long.MIN_VALUE milliseconds stands for an
					// unbounded value and is sent as "infinity" or "-infinity".
					if(Long.MAX_VALUE==timestampDate.getTime()){
						setString(parameterIndex, "infinity",0);
					}else if (Long.MIN_VALUE==timestampDate.getTime()){
						setString(parameterIndex, "-infinity",0);
					}else{
						setString(parameterIndex, obj.toString(),0);
					}

					break;
				}else if (obj instanceof java.util.Date) {
					java.util.Date tempDate = (java.util.Date) obj;
					if(Long.MAX_VALUE==tempDate.getTime()){
						setString(parameterIndex, "infinity",0);
					}else if (Long.MIN_VALUE==tempDate.getTime()){
						setString(parameterIndex, "-infinity",0);
					}else{
						setString(parameterIndex, new java.sql.Timestamp(tempDate.getTime())
								.toString(),0);
					}
					break;
				} else if (obj instanceof String) {
					try {
						try {
							// The infinity keywords pass through as given, in their own case. A
							// date-only "yyyy-mm-dd" becomes local midnight. A full timestamp
							// makes Date.valueOf throw and is parsed by Timestamp.valueOf instead,
							// and anything else goes as raw text.
							if("infinity".equalsIgnoreCase((String)obj)||"-infinity".equalsIgnoreCase((String)obj)){
								setString(parameterIndex,(String)obj, 0);
							}else{
								long tx = Date.valueOf(obj.toString().trim()).getTime();
								setString(parameterIndex, (new Timestamp(tx)).toString(), 0);
							}
						} catch (Exception e) {
							try{
								Timestamp xv = Timestamp.valueOf(obj.toString().trim());
								setString(parameterIndex, xv.toString(), 0);
							}catch(IllegalArgumentException arg){
								setString(parameterIndex, obj.toString(), 0);
							}
						}
					} catch (Exception e) {
						throw new OSQLException("OSCAR-00712", "88888", 712, e);
					}
				} else {
					throw new OSQLException("OSCAR-00712", "88888", 712);
				}
				break;
			case Types.DATE:
				// Timestamp and java.sql.Date both extend java.util.Date, so both are tested
				// before it.
				if (obj instanceof Timestamp) {
					java.sql.Timestamp timestampDate = (java.sql.Timestamp) obj;
					if(Long.MAX_VALUE==timestampDate.getTime()){
						setString(parameterIndex, "infinity",0);
					}else if (Long.MIN_VALUE==timestampDate.getTime()){
						setString(parameterIndex, "-infinity",0);
					}else{
						// This keeps the date part before the first space of Timestamp.toString().
						setString(parameterIndex, obj.toString()
								.substring(0, obj.toString().indexOf(" ")),0);
					}
					break;
				}else if (obj instanceof java.sql.Date) {
					java.sql.Date sqlDate = (java.sql.Date) obj;
					if(Long.MAX_VALUE==sqlDate.getTime()){
						setString(parameterIndex,  "infinity");
					}else if (Long.MIN_VALUE==sqlDate.getTime()){
						setString(parameterIndex,  "-infinity");
					}else{
						// The date is formatted with time fields in the default time zone, so a
						// value built by java.sql.Date.valueOf shows 00:00:00.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						setString(parameterIndex,  sdf.format(sqlDate));
					}
					break;
				}else if (obj instanceof java.util.Date) {
					java.util.Date tempDate = (java.util.Date) obj;
					if(Long.MAX_VALUE==tempDate.getTime()){
						setString(parameterIndex, "infinity",0);
					}else if (Long.MIN_VALUE==tempDate.getTime()){
						setString(parameterIndex, "-infinity",0);
					}else{
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						setString(parameterIndex,  sdf.format(tempDate),0);
					}
					break;
				} else if (obj instanceof String) {
					try {
						try {
							if("infinity".equalsIgnoreCase((String)obj)||"-infinity".equalsIgnoreCase((String)obj)){
								setString(parameterIndex,(String)obj, 0);
							}else{
								long tx = Timestamp.valueOf(obj.toString().trim()).getTime();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								setString(parameterIndex, sdf.format(new java.util.Date(tx)), 0);
							}
						} catch (Exception e) {
							// Text that is not a full timestamp is parsed by
							// com.fenvevo.sql.Date.valueOf. Any failure there ends in 710, without
							// the cause attached.
							setDate(parameterIndex, com.fenvevo.sql.Date.valueOf(obj.toString().trim()));
						}
					} catch (Exception e) {
						throw new OSQLException("OSCAR-00710", "88888", 710);
					}

				} else {
					throw new OSQLException("OSCAR-00710",
							"88888", 710);
				}
				break;
			case Types.OTHER:
				setString(parameterIndex, obj.toString(), 0);
				break;
			case Types.SQLXML:
				if(obj instanceof SQLXML)
					setSQLXML(parameterIndex, (SQLXML)obj);
				else{
					// Any other value under SQLXML is wrapped using its toString() text.
					OscarSQLXML oscarSQLXML = new OscarSQLXML(connection, obj.toString());
					setSQLXML(parameterIndex, oscarSQLXML);
				}

				break;
			case Types.ARRAY:
				setString(parameterIndex, getArrayToString(obj),0);
				break;
			case Types.BLOB:
				if(obj instanceof Blob){
					if(obj instanceof OscarBlob){
						// An empty OscarBlob binds the EMPTY_BLOB() expression. Otherwise the
						// locator is wrapped in blob_locator('...') when the server version
						// converts locators by function, or sent as plain text.
						if(((OscarBlob)obj).isEmptyLob()){
							bind(parameterIndex, "EMPTY_BLOB()",Types.BINARY);
						}else if(connection.getVersion().isConvertLobLocatorByFunc()){
							bind(parameterIndex, "blob_locator('" + ((OscarBlob)obj).getLocatorStr()+"')",Types.BINARY);
						}else{
							setString(parameterIndex,((OscarBlob)obj).getLocatorStr(),Types.BINARY);
						}
					}else{
						Blob blob = (Blob) obj;
						// A Blob from another driver is read whole into memory before binding.
						byte[] btBlob = blob.getBytes(1,(int)blob.length());
						setBlobString(parameterIndex, btBlob,Types.BLOB);
					}
				}else if(obj instanceof byte[]){
					setBlobString(parameterIndex, (byte[]) obj,0);
				}else if(obj instanceof InputStream){
					setBinaryStream(parameterIndex, (InputStream)obj);
				}else if (obj instanceof OtherType) {
					OtherType ot = (OtherType) obj;
					if (ot.getObj() instanceof InputStream) {
						setBinaryStream(parameterIndex,(InputStream) ot.getObj(), ot.getLength());
					} else {
						throw new OSQLException("OSCAR-00709", "88888", 709);
					}
				}else{
					throw new OSQLException("OSCAR-00714", "88888", 714);
				}
				break;
			case Types.CLOB:
				String sClob = "";
				if (obj instanceof Clob) {
					if(obj instanceof OscarClob){
						if(((OscarClob)obj).isEmptyLob()){
							bind(parameterIndex, "EMPTY_CLOB()",Types.LONGVARCHAR);
						}else if(connection.getVersion().isConvertLobLocatorByFunc()){
							bind(parameterIndex, "clob_locator('" + ((OscarClob)obj).getLocatorStr()+"')",Types.LONGVARCHAR);
						}else{
							setString(parameterIndex, ((OscarClob)obj).getLocatorStr(),Types.LONGVARCHAR);
						}
					}else{
						// A Clob from another driver is read whole into a string, and the
						// leading-NUL rule then applies.
						sClob = clob2String((Clob)obj);
						if (sClob.length() > 0 && sClob.charAt(0) == 0) {
							sClob = "";
						}
						bind(parameterIndex, sClob, 24);
					}
				} else if (obj instanceof String) {
					sClob = obj.toString();
					if (sClob.length() > 0 && sClob.charAt(0) == 0) {
						sClob = "";
					}
					setString(parameterIndex, sClob, 0);
				} else if (obj instanceof byte[]) {
					sClob = clientEncoding.decode((byte[]) (byte[]) obj);
					setString(parameterIndex, sClob, 0);
				} else if(obj instanceof Reader){
					setCharacterStream(parameterIndex, (Reader)obj);
				} else if (obj instanceof OtherType) {
					OtherType ot = (OtherType) obj;
					if (ot.getObj() instanceof Reader) {
						setCharacterStream(parameterIndex, (Reader) ot.getObj(),
								ot.getLength());
					} else if (ot.getObj() instanceof InputStream) {
						setAsciiStream(parameterIndex, (InputStream) ot.getObj(),
								ot.getLength());
					} else {
						throw new OSQLException("OSCAR-00709", "88888", 709);
					}
				} else {
					throw new OSQLException("OSCAR-00715", "88888", 715);
				}
				break;
			default:
				// Type codes not listed above raise 411.
				throw new OSQLException("OSCAR-00411", "88888", 411);
		}
	}


}
