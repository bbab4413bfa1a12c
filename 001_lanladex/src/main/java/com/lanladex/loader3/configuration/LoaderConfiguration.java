package com.lanladex.loader3.configuration;

import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.impl.CompilationFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Read the loader configuration options.
 * 
 * <br /><br /><i><u>Implementation note:</u><br />
 * <ul> 
 *   <li>In case of multiple configuration parameter sources, they are processed in the following precedence:<br />
 *       (from highest to lowest priority)
 *       <ol>
 *       <li>Parameters from the admin configuration file (/etc on Linux, PROGRAMFILES directory on Windows),
 *       <li>Parameters from command line options,
 *       <li>Parameters from SYSTEM Properties (properties starting with 'lanladex.'),
 *       <li>Parameters from user defined configuration file.
 *       </ol>
 *       </ul>
 * </i>
 * 
 */
public class LoaderConfiguration implements ILoaderConfiguration {

	/**
	 * For example, the option "delay" is looked up as the system property "lanladex.delay".
	 */
	public static final String PROPERTY_PREFIX = "lanladex.";

	public static final String DEFAULT_UPDATER_CLASS_NAME = "com.lanladex.updater.impl.Updater";

	/**
	 * The static map is mutable. An application name missing from it makes readLoaderOptions throw
	 * unless a start class is set explicitly.
	 */
	public static Map<String, String> DEFAULT_START_CLASS_NAMES = new HashMap<String, String>();

	static {
		DEFAULT_START_CLASS_NAMES.put(LANLADEX_APPLICATION, "com.lanladex.platform.Lanladex");
		DEFAULT_START_CLASS_NAMES.put(CLOUDBOX_ONLINE_RESTORE_APPLICATION, "com.lanladex.platform.RestoreApp");
	}

	/**
	 * Delay for the client start up.
	 * 
	 */
	protected static final String DELAY = "delay";

	protected static final String COMPILATION = "compilation";

	protected static final String COMPILATION_SOURCE = "source";

	protected static final String BUILD_NUMBER = "build";

	protected static final String UPDATER_COMPILATION = "updatercompilation";

	protected static final String UPDATER_COMPILATION_SOURCE = "updatersource";

	protected static final String UPDATER_BUILD_NUMBER = "updaterbuild";

	protected static final String BASE_PATH = "basepath";

	protected static final String ROAM_PATH = "roampath";

	protected static final String UPDATER_CLASS = "updaterclass";

	protected static final String START_CLASS = "class";

	/**
	 * Command line parameters.
	 */
	protected IConfigurationParameters commandLineParameters;

	/**
	 * The system.
	 */
	private final ESystem system;

	/**
	 * The Lanladex compilation read from the configuration options
	 */
	private byte compilationId = -1;
	/**
	 * The Lanladex compilation source read from the configuration options
	 */
	private ECompilationSource compilationSource;

	/**
	 * The Build Number
	 */
	private int buildNumber = -1;

	/**
	 * The updater compilation read from the configuration options
	 */
	private byte updaterCompilationId = -1;
	/**
	 * The updater compilation source read from the configuration options
	 */
	private ECompilationSource updaterCompilationSource;

	/**
	 * The updater build number
	 */
	private int updaterBuildNumber = -1;

	/**
	 * The base path
	 */
	private File basePath;

	/**
	 * The roam path
	 */
	private File roamPath;

	/**
	 * The updater class name
	 */
	private String updaterClassName;

	/**
	 * The start class name
	 */
	private String startClassName;

	/**
	 * Delay before the Lanladex client is started
	 */
	private long delay;

	private Paths paths;

	private ConfigurationFiles configurationFiles;

	public LoaderConfiguration(ESystem system) {
		this.system = system;
	}

	/**
	 * Read the configuration from the files.
	 * 
	 * @throws IOException
	 */
	public void loadConfiguration(IConfigurationParameters configurationParameters) throws IOException {
		// This must be set first, because getApplicationName reads it and the paths and file names
		// depend on that name.
		this.commandLineParameters = configurationParameters;

		String applicationName = getApplicationName();

		this.paths = new Paths(this.system, applicationName);

		this.configurationFiles = new ConfigurationFiles(this.system, this.paths, applicationName);

		// This runs after the files load, because getOption reads both of them.
		readLoaderOptions();
	}

	public String getApplicationName() {
		String name = this.commandLineParameters.getOption(APPLICATION_ARGUMENT);
		if (name == null) {
			return DEFAULT_APPLICATION_NAME;
		} else {
			return name;
		}
	}

	/**
	 * Read the loader parts of the configuration options.
	 */
	protected void readLoaderOptions() {
		/*
		 * get the application path
		 */
		String basePathOption = getOption(BASE_PATH);
		// The base path is resolved before the roam path, because the default roam path is derived
		// from it.
		if (basePathOption != null) {
			this.basePath = this.paths.resolvePath(basePathOption);
		} else {
			this.basePath = this.paths.findBase();
		}
		/*
		 * get the roaming path
		 */
		String roamPathOption = getOption(ROAM_PATH);
		if (roamPathOption != null) {
			this.roamPath = this.paths.resolvePath(roamPathOption);
		} else {
			this.roamPath = this.paths.findRoam(this.basePath);
		}
		/*
		 * get the updater compilation
		 */
		String loaderCompilation = getOption(UPDATER_COMPILATION);
		if (loaderCompilation != null) {
			// An unknown name gives -1, which is rejected here. When the option is absent, the id
			// stays at its default of -1.
			this.updaterCompilationId = CompilationFactory.getCompilationId(loaderCompilation);
			if (this.updaterCompilationId == -1) {
				throw new IllegalArgumentException("Compilation " + loaderCompilation + " is not defined");
			}
		}

		/*
		 * get the updater compilation source
		 */
		String loaderSource = getOption(UPDATER_COMPILATION_SOURCE);
		if (loaderSource != null) {
			// Matching ignores case, so "jar" gives JAR. An unknown name throws
			// IllegalArgumentException from valueOf.
			this.updaterCompilationSource = ECompilationSource.valueOf(loaderSource.toUpperCase(Locale.ENGLISH));
		}

		/*
		 * get the updater build number
		 */
		String loaderBuild = getOption(UPDATER_BUILD_NUMBER);
		if (loaderBuild != null) {
			try {
				this.updaterBuildNumber = Integer.parseInt(loaderBuild);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Loader build number is not a number: " + loaderBuild);
			}
		}
		/*
		 * get the compilation
		 */
		String compilation = getOption(COMPILATION);
		if (compilation != null) {
			this.compilationId = CompilationFactory.getCompilationId(compilation);
			if (this.compilationId == -1) {
				throw new IllegalArgumentException("Compilation " + compilation + " is not defined");
			}
		}

		/*
		 * get compilation source
		 */
		String source = getOption(COMPILATION_SOURCE);
		if (source != null) {
			this.compilationSource = ECompilationSource.valueOf(source.toUpperCase(Locale.ENGLISH));
		}

		/*
		 * get build number
		 */
		String build = getOption(BUILD_NUMBER);
		if (build != null) {
			try {
				this.buildNumber = Integer.parseInt(build);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Build number is not a number: " + build);
			}
		}
		/*
		 * get updater class name
		 */
		this.updaterClassName = getOption(UPDATER_CLASS);
		if (this.updaterClassName == null) {
			this.updaterClassName = DEFAULT_UPDATER_CLASS_NAME;
		}

		/*
		 * get start class name
		 */
		this.startClassName = getOption(START_CLASS);
		if (this.startClassName == null) {
			// The lookup key is the application name. For example, "CloudboxOnlineRestore" gives
			// com.lanladex.platform.RestoreApp.
			this.startClassName = DEFAULT_START_CLASS_NAMES.get(getApplicationName());
			if (this.startClassName == null) {
				throw new IllegalArgumentException("Application " + getApplicationName()
						+ " is not valid");
			}

		}
		String delayOption = getOption(DELAY);
		if (delayOption != null) {
			// The delay stays 0 when the option is absent. A malformed value throws
			// NumberFormatException here.
			this.delay = Long.parseLong(delayOption);
		}
	}

	/**
	 * get configuration option.
	 * 
	 * @param key
	 *            Key of the parameters.
	 * @return Value of the parameter. null if not found.
	 */
	public String getOption(String key) {
		// Sources are checked in this order: admin file, command line, "lanladex."-prefixed system
		// property, then user file. The first non-null value wins, so a user setting can never
		// override the others.
		String value = this.configurationFiles.getAdminConfigOption(key);
		if (value != null) {
			return value;
		}
		value = this.commandLineParameters.getOption(key);
		if (value != null) {
			return value;
		}
		value = System.getProperty(PROPERTY_PREFIX + key);
		if (value != null) {
			return value;
		}
		value = this.configurationFiles.getConfigOption(key);
		if (value != null) {
			return value;
		}
		return null;

	}

	/**
	 * This writes only to the user file. An admin, command-line or system-property value for the
	 * same key still takes precedence over it on read.
	 */
	public void setOption(String key, String value) throws IOException {
		this.configurationFiles.setConfigOption(key, value);
	}

	public File getBasePath() {
		return this.basePath;
	}

	public File getRoamPath() {
		return this.roamPath;
	}

	public ESystem getSystem() {
		return this.system;
	}

	public byte getCompilationId() {
		return this.compilationId;
	}

	public ECompilationSource getCompilationSource() {
		return this.compilationSource;
	}

	public int getBuildNumber() {
		return this.buildNumber;
	}

	public byte getUpdaterCompilationId() {
		return this.updaterCompilationId;
	}

	public ECompilationSource getUpdaterCompilationSource() {
		return this.updaterCompilationSource;
	}

	public int getUpdaterBuildNumber() {
		return this.updaterBuildNumber;
	}

	public String getUpdaterClassName() {
		return this.updaterClassName;
	}

	public String getStartClassName() {
		return this.startClassName;
	}

	/**
	 * Returns 0 when the option is unset. A non-numeric value throws NumberFormatException.
	 */
	public int getInstancePort() {
		String port = getOption(INSTANCE_PORT);
		if (port != null) {
			return Integer.parseInt(port);
		} else {
			return 0;
		}
	}

	/**
	 * The value is saved to the user file at once.
	 */
	public void setInstancePort(int port) throws IOException {
		setOption(INSTANCE_PORT, String.valueOf(port));
	}

	/**
	 * Returns 0 when the option is unset. A non-numeric value throws NumberFormatException.
	 */
	public long getInstanceCode() {
		String code = getOption(INSTANCE_CODE);
		if (code != null) {
			return Long.parseLong(code);
		} else {
			return 0;
		}
	}

	public void setInstanceCode(long code) throws IOException {
		setOption(INSTANCE_CODE, String.valueOf(code));
	}

	public long getDelay() {

		return this.delay;
	}

	protected static final String INSTANCE_PORT = "instanceport";

	protected static final String INSTANCE_CODE = "instancecode";

	public void diagnostics(StringBuilder sb) {
		// The null checks let this run before loadConfiguration. However, getApplicationName below
		// still dereferences commandLineParameters.
		if (this.commandLineParameters != null) {
			this.commandLineParameters.diagnostics(sb);
		}
		if (this.configurationFiles != null) {
			this.configurationFiles.diagnostics(sb);
		}

		sb.append("  Application: ");
		sb.append(getApplicationName());
		sb.append("\n  Basepath: ");
		sb.append(getBasePath());
		sb.append("\n  Roampath: ");
		sb.append(getRoamPath());
		sb.append("\n  System: ");
		sb.append(getSystem());
		sb.append("\n  Compilation: ");
		sb.append(getCompilationId());
		sb.append("\n  Source: ");
		sb.append(getCompilationSource());
		sb.append("\n  Build number: ");
		sb.append(getBuildNumber());
		sb.append("\n  Updater Compilation: ");
		sb.append(getUpdaterCompilationId());
		sb.append("\n  Updater Source: ");
		sb.append(getUpdaterCompilationSource());
		sb.append("\n  Build number: ");
		sb.append(getUpdaterBuildNumber());
		sb.append("\n  Updater class name: ");
		sb.append(getUpdaterClassName());
		sb.append("\n  Start class name: ");
		sb.append(getStartClassName());
		sb.append("\n");

	}

	/**
	 * Is the server compilation?
	 * 
	 * @see com.lanladex.loader3.configuration.ILoaderConfiguration#isServerCompilation()
	 */
	public boolean isServerCompilation() {
		byte id = getCompilationId();
		// Compilation ids 6 through 8 count as server builds. The unset value -1 never matches.
		if (id >= ICompilation.SERVER && id <= ICompilation.SERVER_MANUEL) {
			// server: 6 - 8
			return true;
		} else {
			return false;
		}
	}

}
