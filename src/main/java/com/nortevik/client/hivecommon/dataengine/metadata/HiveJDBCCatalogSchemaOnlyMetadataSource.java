/*
 * Serves a catalog-and-schema-only metadata request by fetching every schema that matches the
 * literal restrictions and patterns, plus the client's current catalog, once during construction,
 * and then returning them one row at a time. The schema list and a cursor index are shared by the
 * row methods. moveToNextRow advances the index and hasMoreRows checks it, while getMetadata reads
 * the catalog or schema name of the row the index points at. Because the index starts before the
 * first row, getMetadata needs a successful moveToNextRow call first.
 */
package com.nortevik.client.hivecommon.dataengine.metadata;

import com.nortevik.client.dsi.dataengine.filters.IFilter;
import com.nortevik.client.dsi.dataengine.interfaces.IMetadataSource;
import com.nortevik.client.dsi.dataengine.utilities.DSITypeUtilities;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/************************************************************************************************
 *                 A metadata source to handle CATALOG_SCHEMA_ONLY requests
 ***********************************************************************************************/
public class HiveJDBCCatalogSchemaOnlyMetadataSource implements IMetadataSource {

  private ILogger m_logger;

  /**
   * Control variable which allows to determine whether first row was fetched
   */
  private boolean m_hasStartedFetch = false;

  /**
   * Used only during initialisation, to fetch the schema list and the current catalog.
   */
  private final IHiveClient<?> m_hiveClient;

  /********************************************************************************************
   * Result data from query
   *******************************************************************************************/
  private ArrayList<HiveCommonSchemasMetadataSourceRow> m_schemas = null;

  /********************************************************************************************
   * Cursor management
   *******************************************************************************************/
  private String m_currentCatalog;
  /**
   * A value of -1 means no row has been selected yet; valid rows run from 0 to size - 1.
   */
  private int m_currentIndex = -1;

  private HiveJDBCStatement m_statement;

  /**
   * These restrictions and patterns are passed unchanged to the client's schema query.
   */
  Map<MetadataSourceColumnTag, String> m_literalRestrictions;
  ArrayList<String> m_restrictionPatterns;
  ArrayList<IFilter> m_filters;
  /**
   * Read in getMetadata for its m_enableMultiCatalog flag.
   */
  HiveJDBCSettings m_settings;

  /***************************************************************************************
   * Constructor
   **************************************************************************************/
  public HiveJDBCCatalogSchemaOnlyMetadataSource(
      ILogger logger,
      Map<MetadataSourceColumnTag, String> literalRestrictions,
      ArrayList<String> restrictionPatterns,
      ArrayList<IFilter> filters,
      IHiveClient hiveClient, HiveJDBCSettings settings, HiveJDBCStatement statement)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(logger, logger);

    m_logger = logger;
    m_hiveClient = hiveClient;
    m_currentCatalog = null;
    m_statement = statement;
    m_literalRestrictions = literalRestrictions;
    m_restrictionPatterns = restrictionPatterns;
    m_filters = filters;
    m_settings = settings;

    // Retrieve all of the schemas matching the restrictions, along with the current catalog.
    initSchemas();
  }

  /**
   * Any ErrorException from closeCursor is swallowed, so close never throws it to the caller.
   */
  public void close() {
    LogUtilities.logFunctionEntrance(m_logger);
    try {
      closeCursor();
    } catch (ErrorException e) {
      // Do nothing
    }
  }

  public void closeCursor() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    m_hasStartedFetch = false;
  }

  /**
   * Answers only CATALOG_NAME and SCHEMA_NAME for the row at m_currentIndex and returns the result
   * of the VarChar output helper; any other tag raises METADATA_COLUMN_NOT_FOUND with the tag's
   * name.
   */
  public boolean getMetadata(
      MetadataSourceColumnTag columnTag, long dataType, long buffLength, DataWrapper data)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger, columnTag, dataType, buffLength);

    switch (columnTag) {
      case CATALOG_NAME:
        {
          // With multi-catalog enabled, each row reports its own catalog; otherwise every row
          // reports the single catalog read at initialisation.
          String catalogName =
              m_settings.m_enableMultiCatalog
                  ? m_schemas.get(m_currentIndex).getCatalogName()
                  : m_currentCatalog;
          return DSITypeUtilities.outputVarCharStringData(catalogName, data, dataType, buffLength);
        }
      case SCHEMA_NAME:
        return DSITypeUtilities.outputVarCharStringData(
            m_schemas.get(m_currentIndex).getSchemaName(), data, dataType, buffLength);
      default:
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
            new String[] {columnTag.toString()});
    }
  }

  public boolean hasMoreRows() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Example with 2 schemas: at -1 the result is true, at 0 it is true, and at 1 it is false
    // because 1 < 1 fails. With no schemas it is -1 < -1, so false.
    return m_currentIndex < m_schemas.size() - 1;
  }

  /*********************************************************************************************
   * Initialize schemas
   *
   * @throws ErrorException
   ********************************************************************************************/
  private void initSchemas() throws ErrorException {
    // The null check means the client is queried at most once, even if this method is reached
    // again.
    if (null == m_schemas) {
      try {
        m_schemas = m_hiveClient.getSchemas(m_literalRestrictions, m_restrictionPatterns, m_statement);
        m_currentCatalog = m_hiveClient.getCurrentCatalog();
      } catch (Exception e) {
        // Communication-link failures are rethrown as the same ErrorException. Any other failure
        // is wrapped in a HIVE_METADATA_SCHEMA_ERR exception that keeps the original as its cause.
        if (MetadataUtils.checkForCommunicationLinkFailure(e)) {
          throw (ErrorException) e;
        } else {
        	ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name(), "Metadata Initialization Error");
        	ee.initCause(e);
            throw ee;
        }
      }
    }
  }

  public boolean moveToNextRow() {
    LogUtilities.logFunctionEntrance(m_logger);

    // Example: with an empty list the bound is -1, so the starting index of -1 fails at once and
    // no row is ever selected. With 3 schemas, calls move the index to 0, 1 and 2, and the fourth
    // call returns false.
    if (m_currentIndex >= m_schemas.size() - 1) {
      // There are no more schemas to fetch
      return false;
    }

    m_currentIndex++;

    // If not moved before, set the flag to indicate the fetch was started
    if (!m_hasStartedFetch) {
      m_hasStartedFetch = true;
    }

    return true;
  }
}
