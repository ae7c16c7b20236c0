package com.pelnelio.java.utils.enums;

/**
 * Severity of a library log message.
 */
public enum Severity {
	ERROR, WARNING, INFO
}
