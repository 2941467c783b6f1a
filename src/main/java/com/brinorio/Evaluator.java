package com.brinorio;

import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dotted paths ("person.name") through Evaluables and through their types.
 */
public class Evaluator {
	private static final Pattern EXPRESSION = Pattern.compile("\\{([^}]+)\\}");

	/** The value at path; null when a step before the last is null or not an Evaluable. */
	public static Object evaluate(Evaluable scope, String path) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			return scope.get(path);
		}
		Object next = scope.get(path.substring(0, dot));
		return next instanceof Evaluable ? evaluate((Evaluable) next, path.substring(dot + 1)) : null;
	}

	/** Sets the last step of path on the object the steps before it reach. */
	public static void evaluate(Evaluable scope, String path, Object value) throws ScriptError {
		int dot = path.lastIndexOf('.');
		Evaluable target = dot < 0 ? scope : parent(scope, path, dot);
		if (target == null) {
			throw new ScriptError("Cannot set `" + path + "`: `" + path.substring(0, dot) + "` is not set");
		}
		target.set(path.substring(dot + 1), value);
	}

	public static boolean isWritable(Evaluable scope, String path) {
		int dot = path.lastIndexOf('.');
		Evaluable target = dot < 0 ? scope : parent(scope, path, dot);
		return target != null && target.isWritable(path.substring(dot + 1));
	}

	/** The variable at the end of path, looked up through the attributes of each step's type; null if none. */
	public static Variable getVariable(Type type, String path) {
		Variable variable = null;
		for (String name : path.split("\\.")) {
			if (type == null) {
				return null;
			}
			variable = type.getAttribute(name);
			type = variable == null ? null : variable.getType();
		}
		return variable;
	}

	/** Replaces each {path} in text with the path's value as its type writes it; null text stays null. */
	public static String interpolate(String text, Evaluable scope) {
		if (text == null) {
			return null;
		}
		Matcher matcher = EXPRESSION.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String path = matcher.group(1).trim();
			Object value = scope.evaluate(path);
			Variable variable = getVariable(scope.getType(), path);
			String shown = variable != null ? variable.getType().format(value, null) : value == null ? "" : value.toString();
			matcher.appendReplacement(result, Matcher.quoteReplacement(shown));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static Evaluable parent(Evaluable scope, String path, int dot) {
		Object parent = evaluate(scope, path.substring(0, dot));
		return parent instanceof Evaluable ? (Evaluable) parent : null;
	}
}
