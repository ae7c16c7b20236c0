package com.pelnelio.java.utils.extension;

import com.pelnelio.java.utils.Result;

public final class ExtensionUtils {

	private ExtensionUtils() {
	}

	/**
	 * Create class from the "class" attribute
	 *
	 * @return Result IExtensionInformation attribute "class" or error while creating class
	 */
	public static IExtensionHandler<Result<Object, Throwable>> createClassAttr() {
		return e -> {
			try {
				return Result.ok(e.createExecutableExtension("class"));
			} catch (Throwable t) {
				return Result.err(t);
			}
		};
	}

	/**
	 * Create extension from some attribute.
	 *
	 * @param name attribute holding the class name
	 * @return Result IExtensionInformation attribute or error while creating class
	 */
	public static IExtensionHandler<Result<Object, Throwable>> createExecutableExtension(String name) {
		return e -> {
			try {
				return Result.ok(e.createExecutableExtension(name));
			} catch (Throwable t) {
				return Result.err(t);
			}
		};
	}

}
