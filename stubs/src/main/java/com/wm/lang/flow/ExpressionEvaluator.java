// Stand-in for the webMethods Integration Server's ExpressionEvaluator, for a small grammar:
//   condition := test (("and" | "or") test)*      ("and" binds tighter)
//   test      := %path% | %path% ("==" | "!=") ("\"text\"" | word | $null)
// %path% alone is true when the field is present; a field compares by its text.
package com.wm.lang.flow;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

public class ExpressionEvaluator
{
	private final List<String> tokens;
	private final IData pipeline;
	private int at;

	private ExpressionEvaluator(String condition, IData pipeline)
	{
		this.tokens = tokenize(condition);
		this.pipeline = pipeline;
	}

	public static boolean evalToBoolean(String condition, IData pipeline)
	{
		ExpressionEvaluator evaluator = new ExpressionEvaluator(condition, pipeline);
		boolean result = evaluator.or();
		if (evaluator.at < evaluator.tokens.size()) {
			throw new IllegalArgumentException("Unexpected '" + evaluator.tokens.get(evaluator.at) + "' in: " + condition);
		}
		return result;
	}

	private boolean or()
	{
		boolean result = and();
		while (accept("or")) {
			result = and() | result;
		}
		return result;
	}

	private boolean and()
	{
		boolean result = test();
		while (accept("and")) {
			result = test() & result;
		}
		return result;
	}

	/**
	 * Every test must begin with a %field%, so parentheses, not, and relational operators such as
	 * < or > end in IllegalArgumentException here, though the real evaluator accepts them.
	 */
	private boolean test()
	{
		String field = next();
		if (!field.startsWith("%")) {
			throw new IllegalArgumentException("A test starts with %field%, not '" + field + "'");
		}
		Object value = new MapWmPathInfo(field.substring(1)).get(pipeline);
		boolean equals = accept("==");
		if (!equals && !accept("!=")) {
			return value != null;
		}
		String operand = next();
		boolean same = operand.equals("$null") ? value == null
				: value != null && value.toString().equals(operand.startsWith("\"") ? operand.substring(1) : operand);
		return same == equals;
	}

	private boolean accept(String token)
	{
		if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(token)) {
			at++;
			return true;
		}
		return false;
	}

	private String next()
	{
		if (at >= tokens.size()) {
			throw new IllegalArgumentException("The condition ends too early");
		}
		return tokens.get(at++);
	}

	// Tokens: "%path" (a field), "\"text" (a quoted text), "==", "!=" and words.
	private static List<String> tokenize(String condition)
	{
		List<String> tokens = new ArrayList<String>();
		int i = 0, n = condition.length();
		while (i < n) {
			char c = condition.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '%' || c == '"') {
				int end = condition.indexOf(c, i + 1);
				if (end < 0) {
					throw new IllegalArgumentException("Unclosed " + c + " in: " + condition);
				}
				tokens.add(condition.substring(i, end));
				i = end + 1;
			} else if ((c == '=' || c == '!') && condition.startsWith("=", i + 1)) {
				tokens.add(condition.substring(i, i + 2));
				i += 2;
			} else {
				int start = i;
				while (i < n && !Character.isWhitespace(condition.charAt(i)) && "%\"=!".indexOf(condition.charAt(i)) < 0) {
					i++;
				}
				if (i == start) {
					throw new IllegalArgumentException("Unexpected '" + c + "' in: " + condition);
				}
				tokens.add(condition.substring(start, i));
			}
		}
		return tokens;
	}
}
