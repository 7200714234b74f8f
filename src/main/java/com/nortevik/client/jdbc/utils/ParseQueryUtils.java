package com.nortevik.client.jdbc.utils;

/**
 * Scans the text of SQL queries: comments, quoted literals and identifiers, keywords and
 * parentheses outside them, and the semicolons that end a query.
 */
public final class ParseQueryUtils {
    /**
     * @return The query without the semicolons (and the white space among them) that end it.
     */
    public static String stripSemiColons(String query) {
        int end = query.length();
        // Trailing white space goes too, with or without semicolons. "SELECT 1 ; ;\n" gives
        // "SELECT 1".
        while (0 < end && (';' == query.charAt(end - 1) || Character.isWhitespace(query.charAt(end - 1)))) {
            end--;
        }
        return query.substring(0, end);
    }

    /**
     * @return The query without the white space and comments ("--" to the end of the line, and "/* ... *&#47;") that
     *         start it.
     */
    public static String parseCommentsOnSingleQuery(String query) {
        int index = 0;
        while (index < query.length()) {
            if (Character.isWhitespace(query.charAt(index))) {
                index++;
            } else if (query.startsWith("--", index) || query.startsWith("/*", index)) {
                index = skipLiteralOrComment(query, index);
            } else {
                break;
            }
        }
        return query.substring(index);
    }

    /**
     * @return The index after the comment, the '...' or "..." literal (with backslash escapes) or the `...` identifier
     *         that starts at index (the end of the query when it is not closed); index itself when none starts there.
     */
    public static int skipLiteralOrComment(String query, int index) {
        int length = query.length();
        // index must be below the length, or charAt throws.
        char quote = query.charAt(index);
        if (query.startsWith("--", index)) {
            int end = query.indexOf('\n', index);
            // The newline is consumed with the comment.
            return (end < 0) ? length : end + 1;
        }
        if (query.startsWith("/*", index)) {
            int end = query.indexOf("*/", index + 2);
            return (end < 0) ? length : end + 2;
        }
        if ('\'' != quote && '"' != quote && '`' != quote) {
            return index;
        }
        for (int i = index + 1; i < length; i++) {
            char c = query.charAt(i);
            if (quote == c) {
                return i + 1;
            }
            // A backslash in '...' or "..." skips the next character, so \' does not end the
            // literal. Backticks have no escapes. A doubled quote such as 'it''s' reads as two
            // adjacent literals, which are still skipped together.
            if ('\\' == c && '`' != quote) {
                i++;
            }
        }
        return length;
    }

    /**
     * @return The index of the first occurrence at or after from of the keyword (a whole word, any case) outside comments,
     *         literals and quoted identifiers, -1 when there is none.
     */
    public static int indexOfKeyword(String query, String keyword, int from) {
        int length = query.length();
        // The keyword must stand as a whole word: "from" is found in "x from y" but not in
        // "fromage" or "t_from".
        for (int i = from; i < length;) {
            int next = skipLiteralOrComment(query, i);
            if (next != i) {
                i = next;
            } else if (query.regionMatches(true, i, keyword, 0, keyword.length())
                && (0 == i || !isWordChar(query.charAt(i - 1)))
                && (i + keyword.length() == length || !isWordChar(query.charAt(i + keyword.length())))) {
                return i;
            } else {
                i++;
            }
        }
        return -1;
    }

    /**
     * @return The index of the parenthesis that closes the one at open, outside comments and literals; -1 when it is
     *         not closed.
     */
    public static int findClosingParenthesis(String query, int open) {
        int depth = 0;
        // open must point at '('; otherwise depth stays 0 and open itself is returned. In "f(a,
        // ')', (b))" with open 1, the answer is 13.
        for (int i = open; i < query.length();) {
            int next = skipLiteralOrComment(query, i);
            if (next != i) {
                i = next;
                continue;
            }
            char c = query.charAt(i++);
            depth += ('(' == c) ? 1 : ((')' == c) ? -1 : 0);
            if (0 == depth) {
                return i - 1;
            }
        }
        return -1;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || '_' == c;
    }
}
