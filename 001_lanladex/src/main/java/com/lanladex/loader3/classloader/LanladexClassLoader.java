/*
 * Defines classes, resources and native libraries from bytes that an IResourceItemProvider returns
 * by name. Under ClassLoader's usual parent-first delegation, findClass and findResource run after
 * the parent has failed. A native library is looked up first at its top-level file name, then
 * under an OS/architecture/version path. It is written into libraryDir, and its canonical path is
 * cached per mapped file name. An interrupt during a provider lookup re-sets the thread's
 * interrupt flag and is treated as not found.
 */
package com.lanladex.loader3.classloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * A classloader that loads classes and resources by using an IResourceItemProvider.
 * Also, loads native libraries contained in the classpath.
 */
public class LanladexClassLoader extends ClassLoader {

    private IResourceItemProvider itemProvider;
    /**
     * Maps the platform file name from System.mapLibraryName to a canonical path. An entry is
     * added only after a successful extraction, so failed lookups are tried again on every call.
     */
    private HashMap<String, String> loadedLibraries;
    private final File libraryDir;

    public LanladexClassLoader(ClassLoader parent, IResourceItemProvider itemProvider, File libraryDir) {
        super(parent);
        this.itemProvider = itemProvider;
        this.libraryDir = libraryDir;
        loadedLibraries = new HashMap<String, String>();
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return findLanladexClass(name);
    }

    protected Class<?> findLanladexClass(String name) throws ClassNotFoundException {
        try {
            // retrieve resource
            String filename = name.replace('.', '/') + ".class";
            IResourceItem data = itemProvider.getResource(filename);
            // A missing item and an item with null bytes are both treated as absent.
            if (data == null || data.getBytes() == null) {
                throw new ClassNotFoundException(name + " not found");
            }
            
            // define class
            synchronized (this) {
                int i = name.lastIndexOf('.');
                if (i != -1) {
                    String pkgname = name.substring(0, i);
                    // The package is defined once, with every attribute null, before its first
                    // class; getPackage also sees packages known to ancestor loaders.
                    if (getPackage(pkgname) == null) {
                        definePackage(pkgname, null, null, null, null, null, null, null);
                    }
                }
                byte[] bytes = data.getBytes();
                return defineClass(name, bytes, 0, bytes.length);
            }
        } catch (IOException e) {
            // I/O failures from the provider surface as ClassNotFoundException with the original
            // exception as cause.
            throw new ClassNotFoundException("error loading class " + name, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ClassNotFoundException("error loading class " + name, e);
        }
    }

    /**
     * Finds the absolute file name of a native library from the specified abstract name.
     * If a library with the specified name is contained within the classpath,
     * it is extracted from there.
     */
    @Override
    protected String findLibrary(String name) {
    	// For example, "foo" maps to "libfoo.so" on Linux and "foo.dll" on Windows.
    	String filename = System.mapLibraryName(name);
        String previouslyLoaded = loadedLibraries.get(filename);
        if (previouslyLoaded != null) {
            return previouslyLoaded;
        }
        try {
			File library = getLibrary(filename);
			if (library == null) {
				return null;
			}
            loadedLibraries.put(filename, library.getCanonicalPath());
            return library.getCanonicalPath();
		} catch (IOException e) {
			// Returning null makes the runtime fall back to its usual search along
			// java.library.path.
			e.printStackTrace();
            return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
    }
    
    protected File getLibrary(String name) throws IOException, InterruptedException {
		// look for the lib as Resource in the jar
        // lib has top level, default location: /[libname]
        IResourceItem libResource = itemProvider.getResource(name);
        // Fallback path example: with os.name "Windows 10", os.arch "amd64" and os.version "10.0",
        // this is "Windows10/amd64/10.0/lib/foo.dll"; whitespace is stripped from each property.
        if (libResource == null) {
        	// lib not found, look for platform specific location
            // /[osname]/[osarch]/[osversion]/lib/[libname]
        	StringBuffer sb = new StringBuffer();
        	sb.append(removeWhiteSpace(System.getProperty("os.name")));
        	sb.append('/');
        	sb.append(removeWhiteSpace(System.getProperty("os.arch")));
        	sb.append('/');
        	sb.append(removeWhiteSpace(System.getProperty("os.version")));
        	sb.append("/lib/");
        	sb.append(name);
        	libResource = itemProvider.getResource(sb.toString());
        }
        
        // lookup succeeded?
        if (libResource == null || libResource.getBytes() == null) {
        	// no
        	return null;
        }
        
        // store in the library directory
        if (!libraryDir.exists() && !libraryDir.mkdirs()) {
        	// A directory that cannot be created is only logged; the write below then fails with
        	// an IOException.
        	System.err.println("Directory to store native libraries could not be created: " + libraryDir.getAbsolutePath());
        }
        File file = new File(libraryDir, name);
	    byte[] data = libResource.getBytes();
	    // An existing file of the same length is reused as it is and not rewritten; only a missing
	    // file or a size mismatch triggers a write.
	    if (!file.exists() || file.length() != data.length) {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
            } catch (IOException e) {
        		e.printStackTrace(System.err);
            	// The trace is printed here and the exception is rethrown, so findLibrary prints
            	// it a second time before returning null.
            	throw e;
            } finally {
                fos.close();
            }
	    }
	    return file;
	}

    private String removeWhiteSpace(String s) {
        StringBuffer sb = new StringBuffer();
        for (char ch : s.toCharArray()) {
            if (!Character.isWhitespace(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
    
	@Override
	protected URL findResource(String name) {
		try {
			IResourceItem data = itemProvider.getResource(name);
			// The returned URL comes from the item itself, so reading it serves the item's data
			// rather than a file on disk.
			return (data == null || data.getBytes() == null) ? null : data.getURL();
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	protected Enumeration<URL> findResources(String name) {
		// The provider returns at most one item per name, so this enumeration holds zero or one
		// URL; parent results are merged by ClassLoader.getResources.
		final URL url = findResource(name);
		return new Enumeration<URL>() {
			private boolean hasMore = url != null;
			@Override
			public boolean hasMoreElements() {
				return hasMore;
			}
			@Override
			public URL nextElement() {
				hasMore = false;
				return url;
			}
		};
	}
}
