package com.nortevik.client.hivecommon;

/**
 * The authentication mechanisms; the ordinals of the first four are the AuthMech numbers
 * 0 to 3 that users give.
 */
public enum AuthMech
{
    NOAUTH(0, "No Authentication"),
    SASL_KERBEROS(1, "Kerberos"),
    SASL_PLAIN_UID(2, "User Name"),
    UIDPWD(3, "User Name And Password"),
    NOAUTH_SSL(4, "No Authentication (SSL)"),
    SASL_PLAIN_UIDPWD_SSL(5, "User Name And Password (SSL)"),
    OAUTH(11, "OAuth 2.0");

    private final int m_value;
    private final String m_displayName;

    AuthMech(int value, String displayName)
    {
        m_value = value;
        m_displayName = displayName;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    /**
     * @return The mechanism of the AuthMech number that a user gives, or null when it names none.
     */
    public static AuthMech fromValue(int value)
    {
        for (AuthMech mech : values())
        {
            if (mech.m_value == value)
            {
                return mech;
            }
        }
        return null;
    }
}
