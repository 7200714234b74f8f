package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.WarningCode;

/**
 * Represents the different OAuth flow types that the user can specify.
 */
public enum OAuthFlow {
    /**
     * Ordinals are the configured numeric values (0, 1, 2), so reordering or inserting constants
     * changes what existing settings select.
     */
    TOKEN_PASSTHROUGH,
    CLIENT_CREDENTIALS,
    BROWSER;

    /**
     * Convenience method to convert from variant to OAuthFlow
     * @param i_value the variant value after parsing connection URL/properties
     * @param i_warningListener To send warnings when invalid values provided
     * @return OAuthFlow the desired oauth flow. Null if the value is invalid
     */
    public static OAuthFlow convertToOAuthFlow(Variant i_value, IWarningListener i_warningListener){
        // Non-numeric or failed conversions are caught here and fall through to the warning path.
        try {
            int index = i_value.getInt();
            if( index >= 0 && index < OAuthFlow.values().length )
                return OAuthFlow.values()[index];
        }
        catch (Exception ignore) { }

        //allow driver to just log warning instead of throwing
        if (null != i_warningListener) {
            i_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING, DSDriver.COMMON_COMPONENT_ID,
                CommonJDBCMessageKey.CONN_BAD_PROPERTY.name(),
                new String[]{"Auth_Flow", i_value.getString(), "Invalid OAuth flow value"}));
        }
        // Out-of-range or unreadable values yield null instead of throwing, so callers must handle
        // null.
        return null;
    }
}
