// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.parser;

import com.nortevik.client.sqlengine.parser.parsetree.IPTNode;
import com.nortevik.client.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.nortevik.client.sqlengine.parser.parsetree.PTNonterminalNode;
import com.nortevik.client.sqlengine.parser.parsetree.PTTerminalNode;
import com.nortevik.client.sqlengine.parser.type.PTNonterminalType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SQL statements into parse trees of their tokens.
 */
public final class PTParser
{
    /** A token: blanks, a comment, a quoted literal or identifier, a word, or one character. */
    private static final Pattern s_token = Pattern.compile(
        "(?s)\\s+|--[^\n]*|/\\*.*?(\\*/|$)|'[^'\\\\]*(\\\\.[^'\\\\]*)*'?|\"[^\"\\\\]*(\\\\.[^\"\\\\]*)*\"?|`[^`]*`?|\\w+|.");

    /**
     * Parses a statement into a root of its kind (by its first word) over its tokens but comments;
     * a ? outside quotes is a PTDynamicParameterNode; a later SELECT opens a nested SELECT_STATEMENT
     * node up to the parenthesis closing the one it is in. null when the statement has no token.
     */
    public static IPTNode parse(String sql, IPTLimitChecker limitChecker)
    {
        Deque<PTNonterminalNode> nodes = new ArrayDeque<PTNonterminalNode>();
        Deque<Integer> depths = new ArrayDeque<Integer>();
        int depth = 0;
        Matcher m = s_token.matcher(sql);
        while (m.find())
        {
            String text = m.group();
            if (Character.isWhitespace(text.charAt(0)) || text.startsWith("--") || text.startsWith("/*"))
            {
                continue;
            }
            if (nodes.isEmpty())
            {
                nodes.push(new PTNonterminalNode(kindOf(text)));
                depths.push(0);
            }
            else if ("SELECT".equalsIgnoreCase(text))
            {
                PTNonterminalNode select = new PTNonterminalNode(PTNonterminalType.SELECT_STATEMENT);
                nodes.peek().addChild(select);
                nodes.push(select);
                depths.push(depth);
            }
            else if (")".equals(text))
            {
                depth--;
                while (1 < nodes.size() && depth < depths.peek())
                {
                    nodes.pop();
                    depths.pop();
                }
            }
            nodes.peek().addChild("?".equals(text) ? new PTDynamicParameterNode() : new PTTerminalNode());
            depth += "(".equals(text) ? 1 : 0;
        }
        return nodes.peekLast();
    }

    private static PTNonterminalType kindOf(String firstWord)
    {
        for (PTNonterminalType type : PTNonterminalType.values())
        {
            if (type.name().equals(firstWord.toUpperCase(Locale.ENGLISH) + "_STATEMENT"))
            {
                return type;
            }
        }
        return PTNonterminalType.OTHER_STATEMENT;
    }
}
