/*
 * Reads single cells from a row-oriented HiveServer2 fetch result and writes them into a
 * DataWrapper according to the requested JDBC type. The result is held in the inherited
 * m_hiveServer2Buffer as a list of rows, each with a list of typed cell values. getData picks the
 * value holder that matches the JDBC type and reports an unset or null value as SQL NULL. It
 * converts string-encoded dates, timestamps and decimals again on every call. The helper accessors
 * read integer and string cells by row and column index, and setNumRows records the batch size in
 * the inherited m_numRows.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.dataengine.utilities.DSITypeUtilities;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.exceptions.IncorrectTypeException;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnValue;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRow;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class HS2Buffer extends HiveServer2BaseBuffer {
  private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  public HS2Buffer(ILogger log, HiveJDBCSettings settings) {
    super(log, settings);
  }

  /**
   * Finds the cell at rowIndex and dsiColumnIndex and writes it to outputBuffer. The fixed-size
   * branches return false after writing NULL, or break to the final return false after writing a
   * value. Only VARCHAR and BINARY return the result of the DSITypeUtilities copy, which works
   * from startCopyOffset for up to lengthToCopy. Any other JDBC type raises an ErrorException.
   */
  @Override
  public boolean getData(
      int dsiColumnIndex,
      long startCopyOffset,
      long lengthToCopy,
      DataWrapper outputBuffer,
      int rowIndex,
      short columnType,
      String query,
		  HiveJDBCSettings settings)
      throws ErrorException {

    TColumnValue col;
    // Both indexes are zero-based list positions, so an index outside the fetched batch throws
    // IndexOutOfBoundsException from List.get before any type is examined.
    col = m_hiveServer2Buffer.getResults().getRows().get(rowIndex).getColVals().get(dsiColumnIndex);

    // A final local copy of Types.DECIMAL is a compile-time constant, which is what lets it serve
    // as a case label below.
    final short TYPE_DECIMAL = Types.DECIMAL;

    switch (columnType) {
      case Types.TINYINT:
        /** {@link Byte} */
        if (!col.getByteVal().isSetValue()) {
          outputBuffer.setNull(columnType);
          return false;
        }
        outputBuffer.setTinyInt(col.getByteVal().getValue());
        break;

      case Types.SMALLINT:
        /** {@link Short} if {@link IServerVersionUtils#supportI16BufferForSmallInt} true
         *  {@link Integer} if {@link IServerVersionUtils#supportI16BufferForSmallInt} false */
        if (settings.m_platformVersionUtils.supportI16BufferForSmallInt(settings.m_serverVersion)){
          if (!col.getI16Val().isSetValue()) {
            outputBuffer.setNull(columnType);
            return false;
          }
          outputBuffer.setSmallInt(col.getI16Val().getValue());
        } else {
          if (!col.getI32Val().isSetValue()) {
            outputBuffer.setNull(columnType);
            return false;
          }
          // The narrowing cast keeps only the low 16 bits, so a value outside the short range
          // wraps, e.g. 40000 becomes -25536.
          outputBuffer.setSmallInt((short) col.getI32Val().getValue());
        }
        break;

      case Types.INTEGER:
        /** {@link Integer} */
        if (!col.getI32Val().isSetValue()) {
          outputBuffer.setNull(columnType);
          return false;
        }
        outputBuffer.setInteger(col.getI32Val().getValue());
        break;

      case Types.BIGINT:
        /** {@link Long} */
        if (!col.getI64Val().isSetValue()) {
          outputBuffer.setNull(columnType);
          return false;
        }
        outputBuffer.setBigInt(col.getI64Val().getValue());
        break;

      case Types.REAL:
        /** {@link Float} */
        if (!col.getDoubleVal().isSetValue()) {
          outputBuffer.setNull(columnType);
          return false;
        }
        // REAL arrives in the double holder, and the cast to float rounds it to single precision.
        outputBuffer.setReal((float) col.getDoubleVal().getValue());
        break;

      case Types.DOUBLE:
        /** {@link Double} */
        if (!col.getDoubleVal().isSetValue()) {
          outputBuffer.setNull(columnType);
          return false;
        }
        outputBuffer.setDouble(col.getDoubleVal().getValue());
        break;

      case Types.BOOLEAN:
        /** {@link Boolean} */
        if (!col.getBoolVal().isSetValue()) {
          outputBuffer.setNull(columnType);
          return false;
        }
        outputBuffer.setBoolean(col.getBoolVal().isValue());
        break;
      case Types.TIMESTAMP:
        /** {@link Timestamp} */
        String tsString = col.getStringVal().getValue();

        if (!col.getStringVal().isSetValue() || null == tsString) {
          outputBuffer.setNull(columnType);
          return false;
        }
        outputBuffer.setTimestamp(convertTimestamp(tsString));
        break;
      case Types.DATE:
        /** {@link Date} */
        // Date is sent as string from server
        if (col.getStringVal().isSetValue() && col.getStringVal().getValue() != null) {
          // Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws IllegalArgumentException
          // on any other text.
          outputBuffer.setDate(Date.valueOf(col.getStringVal().getValue()));
        } else {
          outputBuffer.setNull(columnType);
          return false;
        }
        break;
      case TYPE_DECIMAL:
        /** {@link BigDecimal} */
        // Decimal is sent as string from server
        if(!col.getStringVal().isSetValue() || col.getStringVal().getValue() == null){
          outputBuffer.setNull(columnType);
          return false;
        }
        // Malformed decimal text makes the BigDecimal constructor throw NumberFormatException.
        outputBuffer.setDecimal(new BigDecimal(col.getStringVal().getValue()));
        break;
      case Types.CHAR:
        /** {@link Character} */
        outputBuffer.setChar(col.getStringVal().getValue());
        break;
      case Types.VARCHAR:
        /** {@link String} */
        /* Fetch the string data out of the column for the requested row. */
        if (!col.getStringVal().isSetValue()) {
          outputBuffer.setNull(columnType);
          return false;
        }

        String strBuf = col.getStringVal().getValue();

        if (null == strBuf) {
          outputBuffer.setNull(columnType);
          return false;
        }
        // describe query returns columns padded with whitespace
        else if (HiveJDBCQueryAnalyserUtils.queryAnalysis(query).equalsIgnoreCase("DESCRIBE")) {
          return DSITypeUtilities.outputVarCharStringData(strBuf.trim(), outputBuffer, startCopyOffset, lengthToCopy);
        }
        else {
          return DSITypeUtilities.outputVarCharStringData(strBuf, outputBuffer, startCopyOffset, lengthToCopy);
        }
      case Types.BINARY:
        /** {@link ByteBuffer} */
        /* Fetch string data out of the column and render its UTF-8 bytes. */
        if (!col.getStringVal().isSetValue()) {
          outputBuffer.setNull(columnType);
          return false;
        }

        String strBuf1 = col.getStringVal().getValue();

        if( null == strBuf1)
        {
          outputBuffer.setNull(columnType);
          return false;
        }
        try
        {
          // String encoded as UTF-8
          return DSITypeUtilities.outputBytes(strBuf1.getBytes("UTF8"), outputBuffer,
              startCopyOffset, lengthToCopy, columnType);
        }
        catch(IncorrectTypeException e)
        {
          // exception should not be thrown
          throw HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name() ,
                  new String[]{"Data Type May Not Supported"});
        }
        catch(UnsupportedEncodingException e1){
          // exception should not be thrown since UTF8 is always supported
          throw HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                  new String[]{"Data Type May Not Supported"});
        }

      default:
        throw HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name() ,
                new String[]{"Data Type May Not Supported"});
    }

    // Reached only by the fixed-size branches, after a non-null value has been written.
    return false;
  }

  /**
   * Reads the cell's 32-bit holder and autoboxes it without a set check, so the caller must
   * already know that the column carries integers.
   */
  public Integer getInt(int rowIndex, int colIndex) {
    return m_hiveServer2Buffer.getResults().getRows().get(rowIndex).getColVals().
        get(colIndex).getI32Val().getValue();
  }

  @Override
  public List<Integer> getIntColumn(int colIndex) {
    List<Integer> colValues = new ArrayList<Integer>();
    // Collects column colIndex in row order by calling getInt once per row, up to the inherited
    // getNumRowsInBuffer count.
    for (int rowIndex = 0; rowIndex < getNumRowsInBuffer(); rowIndex++) {
      colValues.add(getInt(rowIndex, colIndex));
    }
    return colValues;
  }

  @Override
  public int getNumColumns() {
    // Counts the cells of row 0, so the batch must hold at least one row; an empty batch makes
    // get(0) throw IndexOutOfBoundsException.
    return m_hiveServer2Buffer.getResults().getRows().get(0).getColVals().size();
  }

  public String getString(int rowIndex, int colIndex) {
    // Reads the string holder directly with no set check, unlike getData.
    return m_hiveServer2Buffer.getResults().getRows().get(rowIndex).getColVals().
        get(colIndex).getStringVal().getValue();
  }

  @Override
  public List<String> getStringColumn(int colIndex) {
    List<String> colValues = new ArrayList<String>();
    for (int rowIndex = 0; rowIndex < getNumRowsInBuffer(); rowIndex++) {
      colValues.add(getString(rowIndex, colIndex));
    }
    return colValues;
  }

  @Override
  public void setNumRows() throws ErrorException {
    // The batch size is the number of rows in the fetch result.
    m_numRows = m_hiveServer2Buffer.getResults().getRowsSize();
  }

  @Override
  protected void handleInitializeBuffer() {
    // Nothing needed.
  }

  @Override
  public void close() {
    // Nothing needed
  }
}
