package com.brinorio;

import com.brinorio.schema.Type;

/**
 * Something scripts and widgets read and write by name, or by a dotted path through related objects.
 */
public interface Evaluable {
	Object evaluate(String path);

	void evaluate(String path, Object value) throws ScriptError;

	Type getType();

	Object get(String name);

	void set(String name, Object value) throws ScriptError;

	boolean isWritable(String name);
}
