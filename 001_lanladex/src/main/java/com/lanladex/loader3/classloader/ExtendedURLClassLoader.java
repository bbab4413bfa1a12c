package com.lanladex.loader3.classloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * A URLClassLoader extended with the ability to load native libraries from jar files.
 */
public class ExtendedURLClassLoader extends URLClassLoader {

    /**
     * Defaults to a new folder under java.io.tmpdir that only this user may use, e.g.
     * /tmp/<appName>1234567890; it is removed at exit when empty.
     */
    private File libraryDir;
    private HashMap<String, String> loadedLibraries;

    public ExtendedURLClassLoader(URL[] urls, ClassLoader parent, String appName) {
        super(urls, parent);
        init(appName);
    }

    public ExtendedURLClassLoader(URL[] urls, ClassLoader parent, String appName, URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
        init(appName);
    }

    private void init(String appName) {
        try {
            libraryDir = Files.createTempDirectory(appName).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        libraryDir.deleteOnExit();
        loadedLibraries = new HashMap<String, String>();
    }

    /**
     * Gets the directory used to store the extracted native libraries.
     * 
     * @return The native library directory path.
     */
    public String getLibraryDirectory() {
        return libraryDir.getAbsolutePath();
    }

    /**
     * Sets the directory used to store the extracted native libraries.
     * 
     * @param libdir The native library directory path.
     */
    public void setLibraryDirectory(String libdir) {
        // Only affects libraries extracted after this call; already cached paths keep their old
        // location.
        libraryDir = new File(libdir);
    }

    /**
     * Finds the absolute file name of a native library from the specified abstract name.
     * If a library with the specified name is contained within the classpath,
     * it is extracted from there.
     */
    @Override
    protected String findLibrary(String libname) {
        // Maps the abstract name to the platform file name, e.g. "foo" becomes "libfoo.so" on
        // Linux or "foo.dll" on Windows.
        String filename = System.mapLibraryName(libname);
        // Each library is extracted at most once per loader; later requests return the cached
        // path.
        String previouslyLoaded = loadedLibraries.get(filename);
        if (previouslyLoaded != null) {
            return previouslyLoaded;
        }

        // look for the lib as Resource in the jar
        // lib has top level, default location: /[libname]
        InputStream libInJar = getResourceAsStream(filename);
        if (libInJar != null) {
            return storeLibrary(libInJar, filename);
        }

        // lib not found, look for platform specific location
        // /[osname]/[osarch]/[osversion]/lib/[libname]
        StringBuffer sb = new StringBuffer();
        // Whitespace is stripped because OS names such as "Windows 7" or "Mac OS X" contain
        // spaces, giving e.g. "Windows7/x86/6.1/lib/foo.dll".
        sb.append(removeWhiteSpace(System.getProperty("os.name")));
        sb.append('/');
        sb.append(removeWhiteSpace(System.getProperty("os.arch")));
        sb.append('/');
        sb.append(removeWhiteSpace(System.getProperty("os.version")));
        sb.append("/lib/");
        sb.append(filename);
        libInJar = getResourceAsStream(sb.toString());
        if (libInJar != null) {
            return storeLibrary(libInJar, filename);
        }

        // native library could not be found
        return null;
    }

    private String storeLibrary(InputStream libInJar, String filename) {
        // The result of mkdirs is not checked; a missing directory shows up as an IOException when
        // opening the output file.
        if (!libraryDir.exists()) {
            libraryDir.mkdirs();
        }

        // copy native lib into the library directory
        FileOutputStream fos = null;
        try {
            try {
                File outFile = new File(libraryDir, filename);
                fos = new FileOutputStream(outFile);
                byte[] buffer = new byte[64 * 1024];
                int read = -1;
                while ((read = libInJar.read(buffer)) >= 0) {
                    fos.write(buffer, 0, read);
                }
                // Only a fully copied file is cached; on failure nothing is recorded and the
                // failure is thrown as an UnsatisfiedLinkError.
                loadedLibraries.put(filename, outFile.getCanonicalPath());
                return outFile.getCanonicalPath();
            } finally {
                if (fos != null) {
                    fos.close();
                }
                // The resource stream is closed in every case, including a failed copy.
                libInJar.close();
            }
        } catch (IOException e) {
            // copying native lib failed
            throw (UnsatisfiedLinkError) new UnsatisfiedLinkError("Could not extract " + filename).initCause(e);
        }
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
}
