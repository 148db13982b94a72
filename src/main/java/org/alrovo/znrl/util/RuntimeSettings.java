/*
 * Declares four private static fields and no methods.
 */
package org.alrovo.znrl.util;

public final class RuntimeSettings {
	private static long lastUpdate;
	private static int size;
	private static String label;
	private static String path;
}
