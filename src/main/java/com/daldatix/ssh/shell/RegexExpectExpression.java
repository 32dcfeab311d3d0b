/*
 * Pairs a pattern with the text to type when that pattern appears in shell output that has not
 * been answered yet.
 */
package com.daldatix.ssh.shell;

import java.util.regex.Pattern;

/**
 * Answers output in which the pattern is found.
 */
public class RegexExpectExpression implements ExpectExpression {
    private final Pattern pattern;
    private final String response;

    public RegexExpectExpression(Pattern pattern, String response) {
        this.pattern = pattern;
        this.response = response;
    }

    @Override
    public boolean matches(String output) {
        // Uses find, not matches, so the pattern may occur anywhere in the output, even with more
        // text after it.
        return pattern.matcher(output).find();
    }

    @Override
    public String getResponse() {
        return response;
    }
}
