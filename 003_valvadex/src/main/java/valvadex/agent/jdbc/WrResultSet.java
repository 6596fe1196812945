/*
 * Wraps a JDBC result set so that reading its rows also produces one fetch record for tracing.
 * Almost every call passes straight through to the inner result set. The exceptions are next() and
 * close(). next() counts each row it moves onto. The first of these two methods to mark the set
 * finished (next() returning false, or close()) sends the row count, the sqlhash and dbc given at
 * construction, and the start time to TraceSQL.fetch. That report uses the context from
 * TraceContextManager.getLocalContext(). The closed field is shared by both paths, so each
 * instance reports at most once.
 */
package valvadex.agent.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.util.DateUtil;

/**
 * Most methods are final and only forward to inner. The state below is touched only by the
 * constructor, next() and close().
 */
public class WrResultSet implements ResultSet {
    /**
     * The driver's result set that does the real work. It is set once in the constructor and never
     * null-checked, so every forwarded call needs a non-null value here.
     */
    private ResultSet inner;
    /**
     * Counts the calls to next() that returned true, starting at 0. It is not reset, and cursor
     * moves other than next() do not change it. For example, reading three rows leaves it at 3.
     */
    private int rs_count;
    /**
     * Records whether the fetch report has been handled, not whether inner is closed. It becomes
     * true on the first next() that returns false or the first close(), and never turns back to
     * false.
     */
    private boolean closed = false;
    /**
     * Passed through untouched as the sqlhash argument of TraceSQL.fetch.
     */
    private int sqlhash;
    /**
     * Passed through untouched as the dbc argument of TraceSQL.fetch.
     */
    private int dbc;
    /**
     * Start time sent with the fetch report, taken from DateUtil.nanoToMillis() when the wrapper
     * is created. Time before the first next() call is therefore included.
     */
    private long start;
    /**
     * Stores the inner result set and the two trace values, and fixes the start time right away.
     * The row count starts at 0 and the report flag at false, so a new wrapper has reported
     * nothing.
     */
    public WrResultSet(ResultSet inner,int sqlhash,int dbc){
        this.inner = inner;
        this.sqlhash = sqlhash;
        this.dbc = dbc;
        start = DateUtil.nanoToMillis();
    }

    /**
     * The getObject overloads with a type map, and the plain ones below, forward the column label
     * or index unchanged. They read the current row without affecting the row count or the report.
     */
    public final Object getObject(String columnLabel, Map<String,Class<?>> map) throws SQLException {
        return this.inner.getObject(columnLabel, map);
    }

    public final Object getObject(int columnIndex, Map<String,Class<?>> map) throws SQLException {
        return this.inner.getObject(columnIndex, map);
    }

    public final Object getObject(int columnIndex) throws SQLException {
        return this.inner.getObject(columnIndex);
    }

    public final Object getObject(String columnLabel) throws SQLException {
        return this.inner.getObject(columnLabel);
    }

    /**
     * Typed column getters from here on only read the row at the inner cursor. Which row that is
     * depends on next() and the other cursor moves, none of which the getters change.
     */
    public final boolean getBoolean(String columnLabel) throws SQLException {
        return this.inner.getBoolean(columnLabel);
    }

    public final boolean getBoolean(int columnIndex) throws SQLException {
        return this.inner.getBoolean(columnIndex);
    }

    public final byte getByte(String columnLabel) throws SQLException {
        return this.inner.getByte(columnLabel);
    }

    public final byte getByte(int columnIndex) throws SQLException {
        return this.inner.getByte(columnIndex);
    }

    public final short getShort(int columnIndex) throws SQLException {
        return this.inner.getShort(columnIndex);
    }

    public final short getShort(String columnLabel) throws SQLException {
        return this.inner.getShort(columnLabel);
    }

    public final int getInt(String columnLabel) throws SQLException {
        return inner.getInt(columnLabel);
    }

    public final int getInt(int columnIndex) throws SQLException {
        return inner.getInt(columnIndex);
    }

    public final long getLong(String columnLabel) throws SQLException {
        return inner.getLong(columnLabel);
    }

    public final long getLong(int columnIndex) throws SQLException {
        return inner.getLong(columnIndex);
    }

    public final float getFloat(int columnIndex) throws SQLException {
        return this.inner.getFloat(columnIndex);
    }

    public final float getFloat(String columnLabel) throws SQLException {
        return this.inner.getFloat(columnLabel);
    }

    public final double getDouble(String columnLabel) throws SQLException {
        return this.inner.getDouble(columnLabel);
    }

    public final double getDouble(int columnIndex) throws SQLException {
        return this.inner.getDouble(columnIndex);
    }

    /**
     * The byte array comes straight from the inner result set. Whatever the driver returns,
     * including null for SQL NULL, reaches the caller as-is.
     */
    public final byte[] getBytes(int columnIndex) throws SQLException {
        return this.inner.getBytes(columnIndex);
    }

    public final byte[] getBytes(String columnLabel) throws SQLException {
        return this.inner.getBytes(columnLabel);
    }

    public final Array getArray(String columnLabel) throws SQLException {
        return this.inner.getArray(columnLabel);
    }

    public final Array getArray(int columnIndex) throws SQLException {
        return this.inner.getArray(columnIndex);
    }

    /**
     * Advances the inner cursor and counts the move on success. When the rows run out it sends the
     * fetch report once. Example: a query with three rows gives true, true, true (count 3), then
     * false, which reports 3. An empty result reports 0 on the first call.
     */
    public final boolean next() throws SQLException {
        // The inner call comes first, so an exception from the driver leaves both the count and
        // the report flag unchanged.
        boolean b =  this.inner.next();
        if(b) {
            // Only successful moves are counted, so the final false call adds nothing to the
            // count.
            rs_count ++;
        }else{
            // Guards against a second report. Calling next() again after false, or close()
            // afterwards, sends nothing more.
            if(!closed) {
                // The flag is set before the context lookup. If there is no context, the report is
                // dropped for good rather than retried on a later call.
                closed = true;
                TraceContext c = TraceContextManager.getLocalContext();
                // A null context means no trace is active for this thread, so nothing is sent. The
                // flag stays set either way.
                if (c != null)
                    TraceSQL.fetch(c, sqlhash, start, rs_count, dbc);
            }
        }
        return b;
    }

    /**
     * URL getters forward unchanged and do not touch the row count or report state.
     */
    public final URL getURL(String columnLabel) throws SQLException {
        return this.inner.getURL(columnLabel);
    }

    public final URL getURL(int columnIndex) throws SQLException {
        return this.inner.getURL(columnIndex);
    }

    /**
     * Closes inner and, if next() has not already reported, sends the report with the rows counted
     * so far. Example: a caller reads two of five rows and closes, so the report carries 2.
     */
    public final void close() throws SQLException {
        // Inner is closed before the report check. If this throws, the exception leaves before the
        // flag is set, so a later next() or close() can still report.
        this.inner.close();
        // Skipped when next() already returned false, so a normal read-to-end followed by close()
        // reports once, not twice.
        if(!closed) {
            closed = true;
            TraceContext c = TraceContextManager.getLocalContext();
            if (c != null)
                TraceSQL.fetch(c, sqlhash, start, rs_count, dbc);
        }
    }

    /**
     * Returns the inner result set's type constant unchanged.
     */
    public final int getType() throws SQLException {
        return this.inner.getType();
    }

    /**
     * Moves the inner cursor backwards without changing the count. Rows revisited this way and
     * then passed again with next() are counted again.
     */
    public final boolean previous() throws SQLException {
        return this.inner.previous();
    }

    /**
     * Ref getters forward unchanged and read only the current row.
     */
    public final Ref getRef(String columnLabel) throws SQLException {
        return this.inner.getRef(columnLabel);
    }

    public final Ref getRef(int columnIndex) throws SQLException {
        return this.inner.getRef(columnIndex);
    }

    /**
     * String getters forward the label or index and return the driver's value, including null for
     * SQL NULL.
     */
    public final String getString(String columnLabel) throws SQLException {
        return this.inner.getString(columnLabel);
    }

    public final String getString(int columnIndex) throws SQLException {
        return this.inner.getString(columnIndex);
    }

    /**
     * Time, date and timestamp getters, with or without a Calendar, pass the Calendar straight to
     * the driver. Any time zone conversion is the driver's.
     */
    public final Time getTime(String columnLabel, Calendar calendar) throws SQLException {
        return this.inner.getTime(columnLabel, calendar);
    }

    public final Time getTime(int columnIndex, Calendar calendar) throws SQLException {
        return this.inner.getTime(columnIndex, calendar);
    }

    public final Time getTime(String columnLabel) throws SQLException {
        return this.inner.getTime(columnLabel);
    }

    public final Time getTime(int columnIndex) throws SQLException {
        return this.inner.getTime(columnIndex);
    }

    public final Date getDate(int columnIndex, Calendar calendar) throws SQLException {
        return this.inner.getDate(columnIndex, calendar);
    }

    public final Date getDate(String columnLabel) throws SQLException {
        return this.inner.getDate(columnLabel);
    }

    public final Date getDate(String columnLabel, Calendar calendar) throws SQLException {
        return this.inner.getDate(columnLabel, calendar);
    }

    public final Date getDate(int columnIndex) throws SQLException {
        return this.inner.getDate(columnIndex);
    }

    /**
     * first() and last() move the inner cursor directly. Rows skipped by such a jump are never
     * added to the count.
     */
    public final boolean first() throws SQLException {
        return this.inner.first();
    }

    public final boolean last() throws SQLException {
        return this.inner.last();
    }

    /**
     * Asks inner about the last column read. Calls that go through this wrapper reach inner in the
     * same order, so the answer matches the getter called just before.
     */
    public final boolean wasNull() throws SQLException {
        return this.inner.wasNull();
    }

    /**
     * The scale overloads forward both arguments unchanged. The wrapper does no rounding of its
     * own.
     */
    public final BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return this.inner.getBigDecimal(columnIndex, scale);
    }

    public final BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return this.inner.getBigDecimal(columnLabel, scale);
    }

    /**
     * The scale-free BigDecimal getters also return the driver's value unchanged.
     */
    public final BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return this.inner.getBigDecimal(columnLabel);
    }

    public final BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return this.inner.getBigDecimal(columnIndex);
    }

    /**
     * Calendar-taking timestamp getters, like the date and time ones, leave the conversion to the
     * driver.
     */
    public final Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
        return this.inner.getTimestamp(columnIndex, calendar);
    }

    public final Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException {
        return this.inner.getTimestamp(columnLabel, calendar);
    }

    public final Timestamp getTimestamp(String columnLabel) throws SQLException {
        return this.inner.getTimestamp(columnLabel);
    }

    public final Timestamp getTimestamp(int columnIndex) throws SQLException {
        return this.inner.getTimestamp(columnIndex);
    }

    /**
     * Stream getters return the driver's stream object itself. Reading or closing that stream is
     * between the caller and the driver.
     */
    public final InputStream getAsciiStream(String columnLabel) throws SQLException {
        return this.inner.getAsciiStream(columnLabel);
    }

    public final InputStream getAsciiStream(int columnIndex) throws SQLException {
        return this.inner.getAsciiStream(columnIndex);
    }

    /**
     * Forwarded as-is, whatever support the driver has for this older stream form.
     */
    public final InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return this.inner.getUnicodeStream(columnLabel);
    }

    public final InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return this.inner.getUnicodeStream(columnIndex);
    }

    /**
     * Binary stream getters behave the same way: the driver's stream goes back unchanged.
     */
    public final InputStream getBinaryStream(String columnLabel) throws SQLException {
        return this.inner.getBinaryStream(columnLabel);
    }

    public final InputStream getBinaryStream(int columnIndex) throws SQLException {
        return this.inner.getBinaryStream(columnIndex);
    }

    /**
     * Warnings come from inner and are cleared on inner. The wrapper adds no warnings of its own.
     */
    public final SQLWarning getWarnings() throws SQLException {
        return this.inner.getWarnings();
    }

    public final void clearWarnings() throws SQLException {
        this.inner.clearWarnings();
    }

    /**
     * The cursor name is whatever the driver reports.
     */
    public final String getCursorName() throws SQLException {
        return this.inner.getCursorName();
    }

    /**
     * Metadata describes the inner result set's columns. The wrapper adds or hides none.
     */
    public final ResultSetMetaData getMetaData() throws SQLException {
        return this.inner.getMetaData();
    }

    /**
     * Label-to-index mapping is done entirely by inner, so it matches the labels accepted by the
     * forwarded getters.
     */
    public final int findColumn(String columnLabel) throws SQLException {
        return this.inner.findColumn(columnLabel);
    }

    /**
     * Character stream getters return the driver's Reader unchanged.
     */
    public final Reader getCharacterStream(int columnIndex) throws SQLException {
        return this.inner.getCharacterStream(columnIndex);
    }

    public final Reader getCharacterStream(String columnLabel) throws SQLException {
        return this.inner.getCharacterStream(columnLabel);
    }

    /**
     * Position checks ask inner and ignore the closed flag. isAfterLast() can be true before
     * next() has returned false through this wrapper, for example after afterLast().
     */
    public final boolean isBeforeFirst() throws SQLException {
        return this.inner.isBeforeFirst();
    }

    public final boolean isAfterLast() throws SQLException {
        return this.inner.isAfterLast();
    }

    public final boolean isFirst() throws SQLException {
        return this.inner.isFirst();
    }

    public final boolean isLast() throws SQLException {
        return this.inner.isLast();
    }

    /**
     * beforeFirst() and afterLast() move the cursor without touching the count or flag. After a
     * read-to-end report of 3 and a rewind, reading the three rows again raises the count to 6,
     * but no further report is sent.
     */
    public final void beforeFirst() throws SQLException {
        this.inner.beforeFirst();
    }

    public final void afterLast() throws SQLException {
        this.inner.afterLast();
    }

    /**
     * Returns the driver's row number for the current position. It is not rs_count, and the two
     * differ once any cursor move other than next() has been used.
     */
    public final int getRow() throws SQLException {
        return this.inner.getRow();
    }

    /**
     * absolute() and relative() move inner directly, so rows skipped by them are not counted. A
     * relative move past the end does not send the report either.
     */
    public final boolean absolute(int row) throws SQLException {
        return this.inner.absolute(row);
    }

    public final boolean relative(int rows) throws SQLException {
        return this.inner.relative(rows);
    }

    /**
     * Fetch direction and size hints go straight to the driver. They do not change how next()
     * counts rows.
     */
    public final void setFetchDirection(int direction) throws SQLException {
        this.inner.setFetchDirection(direction);
    }

    public final int getFetchDirection() throws SQLException {
        return this.inner.getFetchDirection();
    }

    /**
     * The fetch size set here is the driver's batching hint. The count still rises by one per row
     * returned through next(), not per batch.
     */
    public final void setFetchSize(int rows) throws SQLException {
        this.inner.setFetchSize(rows);
    }

    public final int getFetchSize() throws SQLException {
        return this.inner.getFetchSize();
    }

    /**
     * Reports the inner concurrency mode. Whether the update methods below work depends on it and
     * on the driver.
     */
    public final int getConcurrency() throws SQLException {
        return this.inner.getConcurrency();
    }

    /**
     * The row state checks ask inner about the current row.
     */
    public final boolean rowUpdated() throws SQLException {
        return this.inner.rowUpdated();
    }

    public final boolean rowInserted() throws SQLException {
        return this.inner.rowInserted();
    }

    public final boolean rowDeleted() throws SQLException {
        return this.inner.rowDeleted();
    }

    /**
     * Update methods from here forward the column and value to inner unchanged. They change
     * neither the count nor the report state, and their effect depends on the driver and the
     * result set's concurrency.
     */
    public final void updateNull(String columnLabel) throws SQLException {
        this.inner.updateNull(columnLabel);
    }

    public final void updateNull(int columnIndex) throws SQLException {
        this.inner.updateNull(columnIndex);
    }

    public final void updateBoolean(String columnLabel, boolean b) throws SQLException {
        this.inner.updateBoolean(columnLabel, b);
    }

    public final void updateBoolean(int columnIndex, boolean b) throws SQLException {
        this.inner.updateBoolean(columnIndex, b);
    }

    public final void updateByte(int columnIndex, byte b) throws SQLException {
        this.inner.updateByte(columnIndex, b);
    }

    public final void updateByte(String columnLabel, byte b) throws SQLException {
        this.inner.updateByte(columnLabel, b);
    }

    public final void updateShort(String columnLabel, short s) throws SQLException {
        this.inner.updateShort(columnLabel, s);
    }

    public final void updateShort(int columnIndex, short s) throws SQLException {
        this.inner.updateShort(columnIndex, s);
    }

    public final void updateInt(int columnIndex, int i) throws SQLException {
        this.inner.updateInt(columnIndex, i);
    }

    public final void updateInt(String columnLabel, int i) throws SQLException {
        this.inner.updateInt(columnLabel, i);
    }

    public final void updateLong(int columnIndex, long l) throws SQLException {
        this.inner.updateLong(columnIndex, l);
    }

    public final void updateLong(String columnLabel, long l) throws SQLException {
        this.inner.updateLong(columnLabel, l);
    }

    public final void updateFloat(int columnIndex, float f) throws SQLException {
        this.inner.updateFloat(columnIndex, f);
    }

    public final void updateFloat(String columnLabel, float f) throws SQLException {
        this.inner.updateFloat(columnLabel, f);
    }

    public final void updateDouble(String columnLabel, double f) throws SQLException {
        this.inner.updateDouble(columnLabel, f);
    }

    public final void updateDouble(int columnIndex, double f) throws SQLException {
        this.inner.updateDouble(columnIndex, f);
    }

    public final void updateBigDecimal(String columnLabel, BigDecimal bigDecimal) throws SQLException {
        this.inner.updateBigDecimal(columnLabel, bigDecimal);
    }

    public final void updateBigDecimal(int columnIndex, BigDecimal bigDecimal) throws SQLException {
        this.inner.updateBigDecimal(columnIndex, bigDecimal);
    }

    /**
     * String updates forward the value as given, including null.
     */
    public final void updateString(String columnLabel, String str) throws SQLException {
        this.inner.updateString(columnLabel, str);
    }

    public final void updateString(int columnIndex, String str) throws SQLException {
        this.inner.updateString(columnIndex, str);
    }

    public final void updateBytes(String columnLabel, byte[] bs) throws SQLException {
        this.inner.updateBytes(columnLabel, bs);
    }

    public final void updateBytes(int columnIndex, byte[] bs) throws SQLException {
        this.inner.updateBytes(columnIndex, bs);
    }

    /**
     * Date, time and timestamp updates hand the value object to the driver unchanged.
     */
    public final void updateDate(String columnLabel, Date date) throws SQLException {
        this.inner.updateDate(columnLabel, date);
    }

    public final void updateDate(int columnIndex, Date date) throws SQLException {
        this.inner.updateDate(columnIndex, date);
    }

    public final void updateTime(int columnIndex, Time time) throws SQLException {
        this.inner.updateTime(columnIndex, time);
    }

    public final void updateTime(String columnLabel, Time time) throws SQLException {
        this.inner.updateTime(columnLabel, time);
    }

    public final void updateTimestamp(int columnIndex, Timestamp timestamp) throws SQLException {
        this.inner.updateTimestamp(columnIndex, timestamp);
    }

    public final void updateTimestamp(String columnLabel, Timestamp timestamp) throws SQLException {
        this.inner.updateTimestamp(columnLabel, timestamp);
    }

    /**
     * Ascii stream updates forward every form: no length, an int length or a long length. The
     * stream is passed on, not read here.
     */
    public final void updateAsciiStream(int columnIndex, InputStream inputStream) throws SQLException {
        this.inner.updateAsciiStream(columnIndex, inputStream);
    }

    public final void updateAsciiStream(int columnIndex, InputStream inputStream, long length) throws SQLException {
        this.inner.updateAsciiStream(columnIndex, inputStream, length);
    }

    public final void updateAsciiStream(String columnLabel, InputStream inputStream, long length) throws SQLException {
        this.inner.updateAsciiStream(columnLabel, inputStream, length);
    }

    public final void updateAsciiStream(int columnIndex, InputStream inputStream, int length) throws SQLException {
        this.inner.updateAsciiStream(columnIndex, inputStream, length);
    }

    public final void updateAsciiStream(String columnLabel, InputStream inputStream, int length) throws SQLException {
        this.inner.updateAsciiStream(columnLabel, inputStream, length);
    }

    public final void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException {
        this.inner.updateAsciiStream(columnLabel, inputStream);
    }

    /**
     * Binary stream updates forward every length form to the matching inner overload.
     */
    public final void updateBinaryStream(String columnLabel, InputStream inputStream, long length) throws SQLException {
        this.inner.updateBinaryStream(columnLabel, inputStream, length);
    }

    public final void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException {
        this.inner.updateBinaryStream(columnLabel, inputStream);
    }

    public final void updateBinaryStream(int columnIndex, InputStream inputStream, int length) throws SQLException {
        this.inner.updateBinaryStream(columnIndex, inputStream, length);
    }

    public final void updateBinaryStream(String columnLabel, InputStream inputStream, int length) throws SQLException {
        this.inner.updateBinaryStream(columnLabel, inputStream, length);
    }

    public final void updateBinaryStream(int columnIndex, InputStream inputStream, long length) throws SQLException {
        this.inner.updateBinaryStream(columnIndex, inputStream, length);
    }

    public final void updateBinaryStream(int columnIndex, InputStream inputStream) throws SQLException {
        this.inner.updateBinaryStream(columnIndex, inputStream);
    }

    /**
     * Character stream updates pass the Reader and any length straight to inner.
     */
    public final void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        this.inner.updateCharacterStream(columnIndex, reader, length);
    }

    public final void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        this.inner.updateCharacterStream(columnLabel, reader);
    }

    public final void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        this.inner.updateCharacterStream(columnLabel, reader, length);
    }

    public final void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        this.inner.updateCharacterStream(columnLabel, reader, length);
    }

    public final void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
        this.inner.updateCharacterStream(columnIndex, reader);
    }

    public final void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException {
        this.inner.updateCharacterStream(columnIndex, reader, length);
    }

    /**
     * The scale overloads forward the scale to the driver along with the object.
     */
    public final void updateObject(int columnIndex, Object object, int scale) throws SQLException {
        this.inner.updateObject(columnIndex, object, scale);
    }

    public final void updateObject(int columnIndex, Object object) throws SQLException {
        this.inner.updateObject(columnIndex, object);
    }

    public final void updateObject(String columnLabel, Object object, int scale) throws SQLException {
        this.inner.updateObject(columnLabel, object, scale);
    }

    public final void updateObject(String columnLabel, Object object) throws SQLException {
        this.inner.updateObject(columnLabel, object);
    }

    /**
     * Row changes are carried out by inner. Inserting, updating or deleting a row does not change
     * the number of rows counted by next().
     */
    public final void insertRow() throws SQLException {
        this.inner.insertRow();
    }

    public final void updateRow() throws SQLException {
        this.inner.updateRow();
    }

    public final void deleteRow() throws SQLException {
        this.inner.deleteRow();
    }

    /**
     * Refreshing or cancelling row updates acts only on inner's current row.
     */
    public final void refreshRow() throws SQLException {
        this.inner.refreshRow();
    }

    public final void cancelRowUpdates() throws SQLException {
        this.inner.cancelRowUpdates();
    }

    /**
     * Moving to the insert row and back is handled by inner. The count is unchanged, since next()
     * is not involved.
     */
    public final void moveToInsertRow() throws SQLException {
        this.inner.moveToInsertRow();
    }

    public final void moveToCurrentRow() throws SQLException {
        this.inner.moveToCurrentRow();
    }

    /**
     * Returns whatever statement object inner reports as its owner.
     */
    public final Statement getStatement() throws SQLException {
        return this.inner.getStatement();
    }

    /**
     * Blob and Clob getters return the driver's LOB objects unchanged. Their lifetime follows the
     * driver's rules.
     */
    public final Blob getBlob(int columnIndex) throws SQLException {
        return this.inner.getBlob(columnIndex);
    }

    public final Blob getBlob(String columnLabel) throws SQLException {
        return this.inner.getBlob(columnLabel);
    }

    public final Clob getClob(int columnIndex) throws SQLException {
        return this.inner.getClob(columnIndex);
    }

    public final Clob getClob(String columnLabel) throws SQLException {
        return this.inner.getClob(columnLabel);
    }

    /**
     * Ref updates forward the column and Ref as given.
     */
    public final void updateRef(String columnLabel, Ref ref) throws SQLException {
        this.inner.updateRef(columnLabel, ref);
    }

    public final void updateRef(int columnIndex, Ref ref) throws SQLException {
        this.inner.updateRef(columnIndex, ref);
    }

    /**
     * Blob updates forward the stream, the length or the Blob object to the matching inner
     * overload.
     */
    public final void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        this.inner.updateBlob(columnLabel, inputStream, length);
    }

    public final void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        this.inner.updateBlob(columnIndex, inputStream, length);
    }

    public final void updateBlob(String columnLabel, Blob blob) throws SQLException {
        this.inner.updateBlob(columnLabel, blob);
    }

    public final void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        this.inner.updateBlob(columnIndex, inputStream);
    }

    public final void updateBlob(int columnIndex, Blob blob) throws SQLException {
        this.inner.updateBlob(columnIndex, blob);
    }

    public final void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        this.inner.updateBlob(columnLabel, inputStream);
    }

    /**
     * Clob updates likewise forward the Reader, the length or the Clob unchanged.
     */
    public final void updateClob(int columnIndex, Reader reader) throws SQLException {
        this.inner.updateClob(columnIndex, reader);
    }

    public final void updateClob(String columnLabel, Clob clob) throws SQLException {
        this.inner.updateClob(columnLabel, clob);
    }

    public final void updateClob(String columnLabel, Reader reader) throws SQLException {
        this.inner.updateClob(columnLabel, reader);
    }

    public final void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        this.inner.updateClob(columnIndex, reader, length);
    }

    public final void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        this.inner.updateClob(columnLabel, reader, length);
    }

    public final void updateClob(int columnIndex, Clob clob) throws SQLException {
        this.inner.updateClob(columnIndex, clob);
    }

    /**
     * Array updates pass the Array object straight to inner.
     */
    public final void updateArray(String columnLabel, Array array) throws SQLException {
        this.inner.updateArray(columnLabel, array);
    }

    public final void updateArray(int columnIndex, Array array) throws SQLException {
        this.inner.updateArray(columnIndex, array);
    }

    /**
     * RowId values are read from and written to inner as they are.
     */
    public final RowId getRowId(int columnIndex) throws SQLException {
        return this.inner.getRowId(columnIndex);
    }

    public final RowId getRowId(String columnLabel) throws SQLException {
        return this.inner.getRowId(columnLabel);
    }

    public final void updateRowId(int columnIndex, RowId rowId) throws SQLException {
        this.inner.updateRowId(columnIndex, rowId);
    }

    public final void updateRowId(String columnLabel, RowId rowId) throws SQLException {
        this.inner.updateRowId(columnLabel, rowId);
    }

    /**
     * Holdability is inner's setting. Whether the cursor survives a commit is decided by the
     * driver, not by this wrapper.
     */
    public final int getHoldability() throws SQLException {
        return this.inner.getHoldability();
    }

    /**
     * Asks inner, not the closed field. After next() returns false, closed is true here while this
     * can still return false until close() is called.
     */
    public final boolean isClosed() throws SQLException {
        return this.inner.isClosed();
    }

    /**
     * National-character string updates forward unchanged, like updateString.
     */
    public final void updateNString(int columnIndex, String str) throws SQLException {
        this.inner.updateNString(columnIndex, str);
    }

    public final void updateNString(String columnLabel, String str) throws SQLException {
        this.inner.updateNString(columnLabel, str);
    }

    /**
     * NClob updates forward the Reader, the length or the NClob object to inner.
     */
    public final void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        this.inner.updateNClob(columnLabel, reader, length);
    }

    public final void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        this.inner.updateNClob(columnLabel, nClob);
    }

    public final void updateNClob(String columnLabel, Reader reader) throws SQLException {
        this.inner.updateNClob(columnLabel, reader);
    }

    public final void updateNClob(int columnIndex, Reader reader) throws SQLException {
        this.inner.updateNClob(columnIndex, reader);
    }

    public final void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        this.inner.updateNClob(columnIndex, reader, length);
    }

    public final void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        this.inner.updateNClob(columnIndex, nClob);
    }

    /**
     * NClob getters return the driver's objects unchanged.
     */
    public final NClob getNClob(int columnIndex) throws SQLException {
        return this.inner.getNClob(columnIndex);
    }

    public final NClob getNClob(String columnLabel) throws SQLException {
        return this.inner.getNClob(columnLabel);
    }

    /**
     * SQLXML values are read and written through inner with no change.
     */
    public final SQLXML getSQLXML(int columnIndex) throws SQLException {
        return this.inner.getSQLXML(columnIndex);
    }

    public final SQLXML getSQLXML(String columnLabel) throws SQLException {
        return this.inner.getSQLXML(columnLabel);
    }

    public final void updateSQLXML(String columnLabel, SQLXML sqlxml) throws SQLException {
        this.inner.updateSQLXML(columnLabel, sqlxml);
    }

    public final void updateSQLXML(int columnIndex, SQLXML sqlxml) throws SQLException {
        this.inner.updateSQLXML(columnIndex, sqlxml);
    }

    /**
     * National-character string getters return the driver's value, including null for SQL NULL.
     */
    public final String getNString(int columnIndex) throws SQLException {
        return this.inner.getNString(columnIndex);
    }

    public final String getNString(String columnLabel) throws SQLException {
        return this.inner.getNString(columnLabel);
    }

    /**
     * National character streams come from the driver unchanged.
     */
    public final Reader getNCharacterStream(int columnIndex) throws SQLException {
        return this.inner.getNCharacterStream(columnIndex);
    }

    public final Reader getNCharacterStream(String columnLabel) throws SQLException {
        return this.inner.getNCharacterStream(columnLabel);
    }

    /**
     * National character stream updates forward the Reader and any length to inner.
     */
    public final void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        this.inner.updateNCharacterStream(columnIndex, reader, length);
    }

    public final void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
        this.inner.updateNCharacterStream(columnIndex, reader);
    }

    public final void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        this.inner.updateNCharacterStream(columnLabel, reader, length);
    }

    public final void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        this.inner.updateNCharacterStream(columnLabel, reader);
    }

    /**
     * Unlike the methods above, this typed getter is not final. The conversion to the requested
     * class is done by the driver.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type)
            throws SQLException {
        return inner.getObject(columnIndex, type);
    }

    /**
     * Label form of the typed getter, also not final and also forwarded unchanged.
     */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type)
            throws SQLException {
        return inner.getObject(columnLabel, type);
    }

    /**
     * Unwrapping is answered by inner alone, so asking for this wrapper's own class goes to the
     * driver rather than returning this object.
     */
    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
        return inner.unwrap(iface);
    }

    /**
     * Answers only for what inner wraps or implements. This wrapper's own class is not checked
     * here.
     */
    public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
        return inner.isWrapperFor(iface);
    }
}
