/*
 * Reads serialized objects while resolving each class descriptor, optionally through a chosen
 * class loader, and rejecting any class outside a fixed set of basic types or the caller's allow
 * list. load drives the read, and resolveClass plus validateClass run for each class met in it,
 * using the parser's current loader and list.
 */
package com.pelnelio.java.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.Set;

/**
 * To use safely, you must {@link #setAllowedClasses(Class...)} so that only known parsable classes can be loaded.
 */
public class SafeObjectParser implements AutoCloseable {

	private final SafeObjectInputStream stream;
	private ClassLoader clazzLoader;

	public SafeObjectParser(InputStream in, Collection<Class<?>> allowedClasses) throws IOException {
		stream = new SafeObjectInputStream(in);
		setAllowedClasses(allowedClasses);
	}

	public SafeObjectParser(InputStream in, Class<?>... allowedClasses) throws IOException {
		// Set.of rejects duplicate or null classes with an exception, so passing the same class
		// twice fails here.
		this(in, Set.of(allowedClasses));
	}
	
	public SafeObjectParser setClassLoader(ClassLoader clazzLoader) {
		this.clazzLoader = clazzLoader;
		return this;
	}
	
	public ObjectInputStream getStream() {
		return stream;
	}
	
	public SafeObjectParser setAllowedClasses(Class<?>... allowedClasses) {
		return setAllowedClasses(Set.of(allowedClasses));
	}
	
	public SafeObjectParser setAllowedClasses(Collection<Class<?>> allowedClasses) {
		stream.allowedClasses = allowedClasses;
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T load() throws ClassNotFoundException, IOException {
		// Unchecked cast: a wrong target type only fails where the caller uses the result.
		Object obj = stream.readObject();
		return (T) obj;
	}
	@Override
	public void close() throws IOException {
		if(stream != null) {
			stream.close();
		}
	}
	
	protected class SafeObjectInputStream extends ObjectInputStream {
		/**
		 * While null, only arrays, String, Number and Boolean types pass validation.
		 */
		private Collection<Class<?>> allowedClasses;
		
		protected SafeObjectInputStream(InputStream in) throws IOException {
			super(in);
		}
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			
			Class<?> clazz;
			// The chosen loader is tried first; if it cannot find the class, default resolution is
			// used instead.
			if(clazzLoader != null) {
				try {
					clazz = clazzLoader.loadClass(desc.getName());
				}catch(ClassNotFoundException ex) {
					clazz = super.resolveClass(desc);
				}
			}else {
				clazz = super.resolveClass(desc);
			}
			
			validateClass(clazz);
			return clazz;
		}
		
		private void validateClass(Class<?> clazz) {
			// Check if the class is in the allowed list
			if (clazz.isArray()) {
				// Arrays are allowed; their elements are resolved and checked on their own.
				return;
			}
			if (clazz.equals(String.class)) {
				return;
			}
			if (Number.class.isAssignableFrom(clazz)) {
				return;
			}
			if (Boolean.class.isAssignableFrom(clazz)) {
				return;
			}
			
			if (allowedClasses != null) {
				if(allowedClasses.contains(clazz)) {
					return;
				}
				// Subtypes of an allowed class also pass, so allowing Object would let every class
				// through.
				if(allowedClasses.stream().anyMatch(c -> c.isAssignableFrom(clazz))) {
					return;
				}
			}
			throw new SecurityException("Deserialized class is not in the allowed list: " + clazz);
		}
	}
}
