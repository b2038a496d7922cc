/*
 * Runs RuntimeActivity in toolkit mode, which it detects by this exact class.
 */
package org.fentevo.runtime;

public final class ToolkitActivity extends RuntimeActivity {}
