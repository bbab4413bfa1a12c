/*
 * Contract for reading and saving loader options, the base and roam directories, and compilation
 * and build identifiers. The constants name the argument that selects the application and the
 * known application names, with Lanladex as the default.
 */
package com.lanladex.loader3.configuration;

import java.io.File;
import java.io.IOException;

public interface ILoaderConfiguration {

	String APPLICATION_ARGUMENT = "app";

	String LANLADEX_APPLICATION = "Lanladex";

	String CLOUDBOX_ONLINE_RESTORE_APPLICATION = "CloudboxOnlineRestore";

	String DEFAULT_APPLICATION_NAME = LANLADEX_APPLICATION;

	public String getOption(String name);

	public void setOption(String key, String value) throws IOException;

	public File getBasePath();

	public File getRoamPath();

	/**
	 * @return Is this the server compilation?
	 */
	public boolean isServerCompilation();

	public byte getCompilationId();

	public int getBuildNumber();

	public String getApplicationName();

}
