package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.jdbc.utils.ParseQueryUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells what kind of statement a query is from its text.
 */
public final class HiveJDBCQueryAnalyserUtils
{
    // A name: back-quoted, quoted or plain parts joined by dots.
    private static final String NAME = "((?:`[^`]*`|'[^']*'|\"[^\"]*\"|[^\\s.`'\";]+)(?:\\.(?:`[^`]*`|[^\\s.`'\";]+))*)";
    /**
     * Every pattern is applied with matches() to the whole query after comments and trailing
     * semicolons are removed, so any text after the name makes the match fail. (?is) makes
     * keywords case-insensitive.
     */
    private static final Pattern USE_CATALOG = Pattern.compile("(?is)USE\\s+CATALOG\\s+" + NAME + "\\s*");
    private static final Pattern SET_CATALOG = Pattern.compile("(?is)SET\\s+CATALOG\\s+" + NAME + "\\s*");
    private static final Pattern USE =
        Pattern.compile("(?is)USE\\s+(?:(?:SCHEMA|DATABASE|NAMESPACE)\\s+)?" + NAME + "\\s*");
    /**
     * Groups 1 to 3 hold a quoted part without its quotes and group 4 a plain part. Back-quotes
     * come first, so a dot inside back-quotes does not split the part.
     */
    private static final Pattern NAME_PART = Pattern.compile("`([^`]*)`|'([^']*)'|\"([^\"]*)\"|([^.]+)");

    /** The query's first keyword in upper case, after white space and comments; empty when none. */
    public static String queryAnalysis(String query)
    {
        if (null == query)
        {
            return "";
        }
        // Comments are removed first, so a keyword that follows a comment is still found.
        String text = ParseQueryUtils.parseCommentsOnSingleQuery(query);
        int index = 0;
        // The keyword is the leading run of letters, digits and underscores: "select*" gives
        // "SELECT", and a text that starts with any other character gives "".
        while (index < text.length() && (Character.isLetterOrDigit(text.charAt(index)) || '_' == text.charAt(index)))
        {
            index++;
        }
        // Locale.ROOT keeps the result the same under any default locale, such as one with a
        // dotless i.
        return text.substring(0, index).toUpperCase(Locale.ROOT);
    }

    public static boolean isUseCatalogStatement(String query)
    {
        return USE_CATALOG.matcher(strip(query)).matches();
    }

    /** The catalog of a "USE CATALOG name" query, unquoted; null for another query. */
    public static String analyzeUseCatalogStatement(String query)
    {
        return getLastNamePart(USE_CATALOG, query);
    }

    public static boolean isSetDatabricksCatalogStatement(String query)
    {
        return SET_CATALOG.matcher(strip(query)).matches();
    }

    /** The catalog of a "SET CATALOG name" query, unquoted; null for another query. */
    public static String analyzeSetDatabricksCatalogStatement(String query)
    {
        return getLastNamePart(SET_CATALOG, query);
    }

    /** true for "USE [SCHEMA|DATABASE|NAMESPACE] name". */
    public static boolean isUseStatement(String query)
    {
        // The USE CATALOG test comes first, so a catalog switch is never taken for a schema
        // switch.
        return !isUseCatalogStatement(query) && USE.matcher(strip(query)).matches();
    }

    /** The schema (last name part) of a USE query, unquoted; null for another query. */
    public static String analyzeUseStatement(String query)
    {
        // The isUseStatement test makes a USE CATALOG query give null here.
        return isUseStatement(query) ? getLastNamePart(USE, query) : null;
    }

    /** The statement after a query's leading "WITH name AS (...), ..."; the query when not found. */
    public static String removeWithExpression(String query)
    {
        int index = ParseQueryUtils.indexOfKeyword(query, "WITH", 0);
        while (0 <= index)
        {
            int as = ParseQueryUtils.indexOfKeyword(query, "AS", index);
            int open = (as < 0) ? -1 : query.indexOf('(', as);
            // The parenthesis must follow AS with only white space between them. Otherwise close
            // is -1 and the whole query comes back unchanged.
            int close = (open < 0 || !query.substring(as + 2, open).isBlank())
                ? -1 : ParseQueryUtils.findClosingParenthesis(query, open);
            if (close < 0)
            {
                break;
            }
            String rest = query.substring(close + 1).trim();
            // A comma after the closing parenthesis means another "name AS (...)" follows. For
            // example, "WITH a AS (SELECT 1) SELECT * FROM a" gives "SELECT * FROM a".
            if (!rest.startsWith(","))
            {
                return rest;
            }
            // The next AS is searched for from just after that comma.
            index = query.indexOf(',', close) + 1;
        }
        return query;
    }

    private static String getLastNamePart(Pattern pattern, String query)
    {
        Matcher matcher = pattern.matcher(strip(query));
        if (!matcher.matches())
        {
            return null;
        }
        // Each find matches one alternative, so the last non-null group of the last part wins:
        // "`cat`.sch" gives "sch".
        String name = null;
        Matcher part = NAME_PART.matcher(matcher.group(1));
        while (part.find())
        {
            for (int group = 1; group <= 4; group++)
            {
                name = (null != part.group(group)) ? part.group(group) : name;
            }
        }
        return name;
    }

    private static String strip(String query)
    {
        // Semicolons are stripped after comments, so "USE db; -- x" still matches.
        return ParseQueryUtils.stripSemiColons(ParseQueryUtils.parseCommentsOnSingleQuery(query));
    }
}
