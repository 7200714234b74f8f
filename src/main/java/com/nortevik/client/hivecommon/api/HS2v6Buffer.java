/*
 * Reads cells from a column-oriented HiveServer2 fetch result, where each column carries one typed
 * list of values and a null bitmap with one bit per row. When a batch arrives,
 * handleInitializeBuffer resets a shared null cursor and caches each column's bitmap. If
 * conversion in the fetch thread is enabled, it also pre-parses string-encoded DECIMAL, TIMESTAMP
 * and DATE columns. getData takes a value from the column list at rowIndex but decides nullness
 * from the cursor fields, which parseRow advances one bit per call, so the cursor must stay on the
 * row being read. getString instead works out the bit from the row index, and setNumRows takes the
 * row count from the first column's list.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.dataengine.utilities.DSITypeUtilities;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.IServerVersion;
import com.nortevik.client.hivecommon.IServerVersionUtils;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TBinaryColumn;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TBoolColumn;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TByteColumn;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TDoubleColumn;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TI16Column;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TI32Column;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TI64Column;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TStringColumn;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Buffer for column-based result sets.
 */
public class HS2v6Buffer extends HS2Buffer {

  /**
   * Byte position of the current row in every column's null bitmap. Together with the bit field
   * below it forms a cursor equal to row/8 and row%8, shared by all columns.
   */
  public int m_indexInNullArray = 0;
  /**
   * Bit position 0 to 7 inside that byte. parseRow moves it forward and carries into
   * m_indexInNullArray after bit 7.
   */
  public int m_bitIndexInCurrentNullByte = 0;

  /**
   * Maps a bit position to its mask, least significant bit first: row 10 lies in byte 1 at bit 2
   * and is tested with 0x04.
   */
  private static final byte[] BITMASK_TO_CELL_MAP = {
      (byte) 0x01,
      (byte) 0x02,
      (byte) 0x04,
      (byte) 0x08,
      (byte) 0x10,
      (byte) 0x20,
      (byte) 0x40,
      (byte) 0x80
  };

  // this is initialized in handleInitializeBuffer()
  // use to provide cleaner interface for checkIfNull()
  private List<byte[]> m_nullLists;

  /**
   * Supplies m_columnTypes, the declared JDBC type of each column, which decides whether a string
   * column is pre-converted.
   */
  private HiveOperationContext m_context;

  /**
   * Has one entry per column index. The entry is null when no pre-conversion applies, or a list of
   * converted values in row order. When conversion was skipped the list is empty, and getData then
   * parses the string itself.
   */
  private ArrayList<ArrayList<Object>> m_convertedColsVals;
  /**
   * Constructor.
   * @param log
   * @param settings
   * @param context
   */
  public HS2v6Buffer(ILogger log, HiveJDBCSettings settings, HiveOperationContext context) {
    super(log, settings);
    m_context = context;
  }

  /**
   * Unlike the row-based version, the value comes from the column's list at rowIndex while the
   * null test uses the cursor fields, not rowIndex. If the two fall out of step, a cell is judged
   * by another row's null bit. Fixed-size types end at the final return false, and character and
   * binary types return the DSITypeUtilities copy result.
   */
  @Override
  public boolean getData(
      int dsiColumnIndex,
      long startCopyOffset,
      long lengthToCopy,
      DataWrapper outputBuffer,
      int rowIndex,
      short dsiType,
      String query,
		  HiveJDBCSettings settings)
      throws ErrorException {

    IServerVersionUtils versionUtil = settings.m_platformVersionUtils;
    IServerVersion serverVersion = settings.m_serverVersion;

    switch (dsiType) {
      case Types.TINYINT:
        /** {@link Byte} */
        TByteColumn resultsByte = m_hiveServer2Buffer.getResults().getColumns().get(dsiColumnIndex).getByteVal();
        // A set bit at the cursor means NULL; only a clear bit lets the value at rowIndex be read.
        if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
          outputBuffer.setTinyInt(resultsByte.getValues().get(rowIndex).byteValue());
        }
        else {
          outputBuffer.setNull(dsiType);
          return false;
        }
        break;

      case Types.SMALLINT:
        /** {@link Short} if the column holds I16 values
         *  {@link Integer} otherwise */
         if(m_hiveServer2Buffer.getResults().getColumns().get(dsiColumnIndex).isSetI16Val()){
             TI16Column resultsShort = m_hiveServer2Buffer.getResults().getColumns().get(dsiColumnIndex).getI16Val();
             if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
                 outputBuffer.setSmallInt(resultsShort.getValues().get(rowIndex).shortValue());
             }
             else {
                 outputBuffer.setNull(dsiType);
                 return false;
             }
         } else {
             TI32Column resultsInteger = m_hiveServer2Buffer.getResults().getColumns().get
                     (dsiColumnIndex).getI32Val();
             if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
                 outputBuffer.setInteger(resultsInteger.getValues().get(rowIndex).intValue());
             }
             else {
                 outputBuffer.setNull(dsiType);
                 return false;
             }
         }
        break;

      case Types.INTEGER:
        /** {@link Integer} */
        TI32Column resultsInteger = m_hiveServer2Buffer.getResults().getColumns().get
            (dsiColumnIndex).getI32Val();
        if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
          outputBuffer.setInteger(resultsInteger.getValues().get(rowIndex).intValue());
        }
        else {
          outputBuffer.setNull(dsiType);
          return false;
        }
        break;

      case Types.BIGINT:
        /** {@link Long} */
        TI64Column results = m_hiveServer2Buffer.getResults().getColumns().get
            (dsiColumnIndex).getI64Val();
        if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
          outputBuffer.setBigInt(results.getValues().get(rowIndex).longValue());
        }
        else {
          outputBuffer.setNull(dsiType);
          return false;
        }
        break;

      case Types.REAL:
        /** {@link Float} */
        TDoubleColumn resultReal = m_hiveServer2Buffer.getResults().getColumns().get
            (dsiColumnIndex).getDoubleVal();
        if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
          outputBuffer.setReal(resultReal.getValues().get(rowIndex).floatValue());
        }
        else {
          outputBuffer.setNull(dsiType);
          return false;
        }
        break;

      case Types.DOUBLE:
        /** {@link Double} */
        TDoubleColumn resultDouble = m_hiveServer2Buffer.getResults().getColumns().get
            (dsiColumnIndex).getDoubleVal();
        if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
          outputBuffer.setDouble(resultDouble.getValues().get(rowIndex).doubleValue());
        }
        else {
          outputBuffer.setNull(dsiType);
          return false;
        }
        break;

      case Types.BOOLEAN:
        /**
         * {@link Boolean}
         * Un-used String is handled as BOOLEAN by hive Data Engine
         */
        if (versionUtil.hasIssueWithNullTypeData(serverVersion)){
          // On servers flagged by this check, a BOOLEAN column can arrive as a string list, and
          // the name of the set Thrift field tells which list is present.
          String stringVal = m_hiveServer2Buffer.getResults().getColumns().get
                  (dsiColumnIndex).getSetField().getFieldName();
          // Such a string column is accepted only where the cell is NULL. A non-null value raises
          // a retrieval error instead of being read as a boolean.
          if (stringVal.equals("stringVal")) {
            if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
              throw HiveJDBCCommonDriver.s_HiveMessages
                      .createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                              new String[]{"Incorrect data type returned from server."});
            } else {
              outputBuffer.setNull(dsiType);
              return false;
            }
          }
        }
        TBoolColumn resultBoolean = m_hiveServer2Buffer.getResults().getColumns().get
            (dsiColumnIndex).getBoolVal();
        if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
          outputBuffer.setBoolean(resultBoolean.getValues().get(rowIndex));
        }
        else {
          outputBuffer.setNull(dsiType);
          return false;
        }
        break;

      case Types.DATE:
        /** {@link Date} */
        TStringColumn resultString = m_hiveServer2Buffer.getResults().getColumns().get
            (dsiColumnIndex).getStringVal();
        if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {

          // trying to get converted col val
          ArrayList<Object> convertedColVals = m_convertedColsVals.get(dsiColumnIndex);
          if ( null != convertedColVals && ! m_convertedColsVals.get(dsiColumnIndex).isEmpty()) {
            outputBuffer.setDate((Date) convertedColVals.get(rowIndex));
          } else {
            outputBuffer.setDate(Date.valueOf(resultString.getValues().get(rowIndex)));
          }
        }
        else {
          outputBuffer.setNull(dsiType);
          return false;
        }
        break;
      case Types.TIMESTAMP:
        /** {@link Timestamp} */
        TStringColumn timeStampColumn = m_hiveServer2Buffer.getResults().getColumns().get
            (dsiColumnIndex).getStringVal();
        if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
          // trying to get converted col val
          ArrayList<Object> convertedColVals = m_convertedColsVals.get(dsiColumnIndex);
          // Same lookup as for DATE: a non-empty list holds Timestamp objects already built by
          // convertTimestamp, otherwise the string is converted now.
          if ( null != convertedColVals && ! m_convertedColsVals.get(dsiColumnIndex).isEmpty()) {
            outputBuffer.setTimestamp((Timestamp) convertedColVals.get(rowIndex));
          } else {
            String tsString = timeStampColumn.getValues().get(rowIndex);
            Timestamp ts = null;
            outputBuffer.setTimestamp(convertTimestamp(tsString));
          }
        }
        else {
          outputBuffer.setNull(dsiType);
          return false;
        }
        break;
      case Types.DECIMAL:
        /** {@link BigDecimal}  */
        TStringColumn decimalColumn = m_hiveServer2Buffer.getResults().getColumns().get
        (dsiColumnIndex).getStringVal();
        if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
          // trying to get converted col val
          ArrayList<Object> convertedColVals = m_convertedColsVals.get(dsiColumnIndex);
          if ( null != convertedColVals && ! m_convertedColsVals.get(dsiColumnIndex).isEmpty()) {
            outputBuffer.setDecimal((BigDecimal) convertedColVals.get(rowIndex));
          } else {
            String decimalStr = decimalColumn.getValues().get(rowIndex);
            // Malformed decimal text throws NumberFormatException from the BigDecimal constructor.
            outputBuffer.setDecimal(new BigDecimal(decimalStr));
          }
        }
        else {
          outputBuffer.setNull(dsiType);
          return false;
        }
        break;
      case Types.VARCHAR:
      case Types.BINARY:
      case Types.CHAR:
        /** {@link String}, or {@link ByteBuffer} for binary */
        if (dsiType == Types.BINARY){
          TBinaryColumn binaryColumn = m_hiveServer2Buffer.getResults().getColumns().get(dsiColumnIndex).getBinaryVal();
          if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, m_nullLists.get(dsiColumnIndex))) {
            ByteBuffer byteBuffer = binaryColumn.getValues().get(rowIndex);
            // A missing buffer or a null backing array is reported as NULL even when the null bit
            // is clear.
            if (null == byteBuffer || null == byteBuffer.array()) {
              outputBuffer.setNull(dsiType);
              return false;
            }
            // The bytes between position and limit are copied through a duplicate, so the stored
            // buffer's position is untouched. Later calls for the same cell, e.g. with a larger
            // startCopyOffset, still see every byte.
            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.duplicate().get(bytes);
            return DSITypeUtilities.outputBinary(bytes 
              , outputBuffer
              , startCopyOffset
              , lengthToCopy);
          } else {
            outputBuffer.setNull(dsiType);
            return false;
          }
        }
        TStringColumn stringColumn = m_hiveServer2Buffer.getResults().getColumns().get
            (dsiColumnIndex).getStringVal();
        if (!checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte,
            m_nullLists.get(dsiColumnIndex))) {
          // CHAR and VARCHAR share the string list and differ only in the output helper that
          // copies the text.
          if (dsiType == Types.CHAR){
            return DSITypeUtilities.outputCharStringData(stringColumn.getValues().get(rowIndex)
                , outputBuffer
                , startCopyOffset
                , lengthToCopy);
          }

          return DSITypeUtilities.outputVarCharStringData(stringColumn.getValues().get(rowIndex)
              , outputBuffer
              , startCopyOffset
              , lengthToCopy);
        }
        else {
          outputBuffer.setNull(dsiType);
          return false;
        }
      default:
        throw HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name() ,
                new String[]{"Data Type May Not Supported"});
    }
    // Reached only by the fixed-size branches, after a non-null value has been written.
    return false;
  }

  @Override
  public List<Integer> getIntColumn(int colIndex) {
    // Returns the column's integer list without consulting the null bitmap, unlike getString.
    return getHiveServer2Buffer().getResults().getColumns().get(colIndex).getI32Val().getValues();
  }

  @Override
  public int getNumColumns() {
    // Counts columns rather than the cells of a row, so it also works for a batch with no rows.
    return m_hiveServer2Buffer.getResults().getColumnsSize();
  }

  @Override
  public String getString(int rowIndex, int colIndex) {
    TStringColumn strColumns = m_hiveServer2Buffer.getResults().getColumns().get(colIndex).getStringVal();
    // Works out the null bit from rowIndex rather than from the shared cursor, so it can be called
    // for any row in any order without disturbing getData.
    if (checkIfNull(rowIndex, strColumns.getNulls())) {
      return null;
    }
    return strColumns.getValues().get(rowIndex);
  }

  @Override
  public List<String> getStringColumn(int colIndex) {
    // Returns the whole string list; null cells are not filtered out by the bitmap here.
    return getHiveServer2Buffer().getResults().getColumns().get(colIndex).getStringVal().getValues();
  }

  @Override
  public void parseRow(int rowIndex) throws ErrorException {
    // The rowIndex argument is not used. Each call moves the cursor forward by exactly one row,
    // e.g. from byte 0 bit 7 to byte 1 bit 0 when reaching row 8.
    m_bitIndexInCurrentNullByte++;
    if (8 == m_bitIndexInCurrentNullByte) {
      m_bitIndexInCurrentNullByte = 0;
      m_indexInNullArray++;
    }
  }

  @Override
  public void setNumRows() throws ErrorException {
    // Missing results or a missing column list is treated as a fetch error rather than as an empty
    // batch.
    if (null != m_hiveServer2Buffer.getResults()) {
      List<TColumn> columns = m_hiveServer2Buffer.getResults().getColumns();
      if (null != columns) {
        if (0 == columns.size()) {
          // no columns means no rows
          m_numRows = 0;
        } else {
          // use the first one to get the number of rows in the batch
          TColumn c = columns.get(0);
          // Every column in a batch is taken to have the same length. The typed list that is set
          // decides which size is read, with the string list as the fallback.
          if (c.isSetBinaryVal()){
            m_numRows = c.getBinaryVal().getValuesSize();
          } else if (c.isSetBoolVal()) {
            m_numRows = c.getBoolVal().getValuesSize();
          } else if (c.isSetByteVal()) {
            m_numRows = c.getByteVal().getValuesSize();
          } else if (c.isSetDoubleVal()) {
            m_numRows = c.getDoubleVal().getValuesSize();
          } else if (c.isSetI16Val()) {
            m_numRows = c.getI16Val().getValuesSize();
          } else if (c.isSetI32Val()){
            m_numRows = c.getI32Val().getValuesSize();
          } else if (c.isSetI64Val()){
            m_numRows = c.getI64Val().getValuesSize();
          } else {
            m_numRows = c.getStringVal().getValuesSize();
          }
        }
      } else {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), "Thrift column information request error");
      }
    } else {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), "Thrift column information request error");
    }
  }

  @Override
  protected void handleInitializeBuffer() {
    // Must run after the batch's results are set, because it walks getNumColumns columns.
    // Resetting to byte 0 bit 0 puts the cursor on row 0 of the new batch.
    this.m_indexInNullArray = 0;
    this.m_bitIndexInCurrentNullByte = 0;
    this.m_nullLists = new ArrayList<byte[]>();
    this.m_convertedColsVals = new ArrayList<ArrayList<Object>>();
    byte[] nulls;
    for (int i = 0; i < getNumColumns(); i++) {
      TColumn c=m_hiveServer2Buffer.getResults().getColumns().get(i);
      // Non-string columns get their null entry here. String columns get theirs in the final else
      // branch, which keeps entries aligned with column indexes.
      if (! c.isSetStringVal()) {
        m_convertedColsVals.add(null);
      }
      // get type here, so we don't have to check type for every nullbyte checking
      if (c.isSetBinaryVal()){
        nulls = c.getBinaryVal().getNulls();
      } else if (c.isSetBoolVal()) {
        nulls = c.getBoolVal().getNulls();
      } else if (c.isSetByteVal()) {
        nulls = c.getByteVal().getNulls();
      } else if (c.isSetDoubleVal()) {
        nulls = c.getDoubleVal().getNulls();
      } else if (c.isSetI16Val()) {
        nulls = c.getI16Val().getNulls();
      } else if (c.isSetI32Val()){
        nulls= c.getI32Val().getNulls();
      } else if (c.isSetI64Val()){
        nulls = c.getI64Val().getNulls();
      } else {
        nulls = c.getStringVal().getNulls();
        // Conversion happens only when the setting enables it. The list is added before it is
        // filled, so it stays empty when column types are unknown or the declared type is not
        // DECIMAL, TIMESTAMP or DATE.
        if (m_settings.m_dataConversionInFetchThread) {
          // parse the timestamp, date, decimal string value into timestamp, date, decimal correspondingly
          ArrayList<Object> convertedValues = new ArrayList<Object>();
          m_convertedColsVals.add(convertedValues);

          if (null != m_context.m_columnTypes) {
            TStringColumn strCol = c.getStringVal();
            List<String> colVals = strCol.getValues();
            // Values are converted in row order, so a position in the list equals the row index
            // that getData looks up.
            for (String s : colVals) {
              boolean proCol = true;
              // empty values are stored as null so the positions match the rows
              switch (m_context.m_columnTypes[i]) {
                case Types.DECIMAL:
                  if (null != s && ! s.isEmpty()) {
                    convertedValues.add(new BigDecimal(s));
                  } else {
                    convertedValues.add(null);
                  }
                  break;
                case Types.TIMESTAMP:
                  if (null != s && ! s.isEmpty()) {
                    convertedValues.add(convertTimestamp(s));
                  } else {
                    convertedValues.add(null);
                  }
                  break;
                case Types.DATE:
                  if (null != s && ! s.isEmpty()) {
                    convertedValues.add(Date.valueOf(s));
                  } else {
                    convertedValues.add(null);
                  }
                  break;
                default:
                  // Any other declared type marks the column as not convertible.
                  proCol = false;
              }
              if (! proCol) {
                // This break leaves the for loop after the first value. A non-convertible string
                // column therefore keeps an empty list, and getData falls back to parsing per
                // call.
                break;
              }
            }
          }
        } else {
          m_convertedColsVals.add(null);
        }
      }
      // Exactly one bitmap is added per loop pass, so m_nullLists lines up with the column indexes
      // used by getData.
      m_nullLists.add(nulls);
    }
  }

  private static boolean checkIfNull(int rowNo, byte[] nullBytes) {
    // Maps a row number to its byte and bit, e.g. row 13 to byte 1, bit 5, tested with mask 0x20.
    return checkIfNull(rowNo / 8, rowNo % 8, nullBytes);
  }

  private static boolean checkIfNull(int byteIndex, int bitIndex, byte[] nullBytes) {
    // The server may send fewer null bytes than there are rows; a row
    // past the end of the null bytes is treated as not null.
    if (byteIndex >= nullBytes.length) {
      return false;
    }
    // A set bit marks the cell NULL.
    return (nullBytes[byteIndex] & BITMASK_TO_CELL_MAP[bitIndex]) != 0;

  }

}
