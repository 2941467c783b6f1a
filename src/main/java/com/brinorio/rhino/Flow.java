package com.brinorio.rhino;

/**
 * Where to go after a script function: what it returns and ViewActivity performs.
 */
public interface Flow {
}
