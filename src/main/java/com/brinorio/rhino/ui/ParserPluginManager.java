package com.brinorio.rhino.ui;

/**
 * Hook for item kinds outside the parser's table; no plugins exist, so it holds nothing.
 */
public class ParserPluginManager {
}
