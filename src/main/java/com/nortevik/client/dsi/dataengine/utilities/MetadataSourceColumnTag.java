package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The columns that metadata sources answer.
 */
public enum MetadataSourceColumnTag
{
    CATALOG_NAME,
    SCHEMA_NAME,
    // The other columns are named like the JDBC column they fill.
    TABLE_NAME, TABLE_TYPE, REMARKS, TYPE_CAT, TYPE_SCHEM, TYPE_NAME, SELF_REFERENCING_COL_NAME, REF_GENERATION,
    COLUMN_NAME, DATA_TYPE, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, COLUMN_DEF,
    SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, SCOPE_CATALOG, SCOPE_SCHEMA,
    SCOPE_TABLE, SOURCE_DATA_TYPE, IS_AUTOINCREMENT, IS_GENERATEDCOLUMN, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX,
    CREATE_PARAMS, CASE_SENSITIVE, SEARCHABLE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE, AUTO_INCREMENT,
    LOCAL_TYPE_NAME, MINIMUM_SCALE, MAXIMUM_SCALE, FUNCTION_NAME, FUNCTION_TYPE, SPECIFIC_NAME, KEY_SEQ, PK_NAME,
    PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME,
    FKCOLUMN_NAME, UPDATE_RULE, DELETE_RULE, FK_NAME, DEFERRABILITY;

    /** The tag of a JDBC metadata column as JDBC or a server names it, null when there is none. */
    public static MetadataSourceColumnTag forColumn(String column)
    {
        switch (column.toUpperCase())
        {
            case "TABLE_CAT": case "TABLE_CATALOG": case "FUNCTION_CAT": return CATALOG_NAME;
            case "TABLE_SCHEM": case "FUNCTION_SCHEM": return SCHEMA_NAME;
            case "IS_AUTO_INCREMENT": return IS_AUTOINCREMENT;
            default:
                for (MetadataSourceColumnTag tag : values())
                {
                    if (tag.name().equalsIgnoreCase(column))
                    {
                        return tag;
                    }
                }
                return null;
        }
    }
}
