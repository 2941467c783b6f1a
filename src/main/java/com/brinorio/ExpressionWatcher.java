package com.brinorio;

/**
 * Told when the value of a watched expression changes.
 */
public interface ExpressionWatcher {
	void changed(Object value);
}
