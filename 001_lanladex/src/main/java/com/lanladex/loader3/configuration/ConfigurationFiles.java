/*
 * Loads two property sets once, at construction: a system-wide admin file and a per-user file.
 * Lookups go to either set, but only the user set can be changed, and each change rewrites the
 * whole user file. The user file's location comes from the lanladex.configFile system property if
 * set, else from Paths and the ESystem value; the admin file's location depends only on ESystem. A
 * missing or unreadable file gives an empty set, not an error.
 */
package com.lanladex.loader3.configuration;

import com.lanladex.loader2.service.ESystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

public class ConfigurationFiles {

    /**
     * The system.
     */
    private final ESystem system;

    /**
     * Name of the config file.
     */
    private final String configFileName;

    /**
     * Filled once by the constructor and never written afterwards.
     */
    private Properties adminConfig;

    /**
     * The only set that changes at run time; setConfigOption saves it back to disk after each
     * change.
     */
    private Properties config;

    private final Paths paths;

    private final String applicationName;

    public ConfigurationFiles(ESystem system, Paths paths, String applicationName) throws IOException {
        this.system = system;
        this.paths = paths;
        this.applicationName = applicationName;

        // For example, the application name "Lanladex" gives the user file name "Lanladex.cfg".
        this.configFileName = applicationName + ".cfg";

        // Both sets are assigned before the constructor returns, so the getters, which do not
        // check for null, can rely on them; a read error aborts construction.
        loadAdminConfigFile();
        loadConfigFile();
    }

    public String getAdminConfigOption(String key) {
        return this.adminConfig.getProperty(key);
    }

    public String getConfigOption(String key) {
        return this.config.getProperty(key);
    }

    /**
     * A null value removes the key. The file is rewritten on every call, and if the write fails
     * the in-memory change stays.
     */
    public void setConfigOption(String key, String value) throws IOException {
        if (value == null) {
            this.config.remove(key);
        } else {
            this.config.setProperty(key, value);
        }
        save(getConfigFile(), this.config);
    }

    private void loadAdminConfigFile() throws IOException {
        File admin = getAdminConfigFile();

        this.adminConfig = load(admin);
    }

    private void loadConfigFile() throws IOException {
        File normalConfig = getConfigFile();

        this.config = load(normalConfig);
    }

    /**
     * Find the lanladex configuration file.
     * 
     * @return the user configuration file location, either the one given by the system property
     *         'lanladex.configFile' or the system dependent default.
     * 
     *         TODO This has to be refactored, including removing all the system dependent code out
     *         of here.
     */
    protected File getConfigFile() {
        // Read on every call, so the property's value at save time, not at load time, decides
        // where the file is written.
        String configOverride = System.getProperty("lanladex.configFile");
        if (configOverride != null) {
            return new File(configOverride);
        }

        if (this.paths.isDev()) {
            return new File(this.paths.getBasePathName(), this.configFileName);
        } else {
            File base = this.paths.findBase();
            switch (this.system) {
            case LINUX:
                // For example, the base /home/u/Lanladex gives /home/u/.config/Lanladex.cfg.
                return new File(base.getParentFile(), ".config" + File.separator + this.configFileName);
            default:
                return new File(base, this.configFileName);
            }
        }
    }

    protected File getAdminConfigFile() {
        switch (this.system) {
        case VISTA:
            // Fall through
        case XP:
            // For example, "Lanladex" gives PROGRAMFILES/Lanladex/lanladex.conf. Locale.ENGLISH keeps the
            // lowercasing the same under any default locale.
            return new File(System.getenv("PROGRAMFILES"), this.applicationName + "/" + this.applicationName.toLowerCase(Locale.ENGLISH) + ".conf");
        // Every other system value, Linux included, uses /etc; for example, "Lanladex" gives
        // /etc/lanladex.conf.
        default:
            return new File("/etc/" + this.applicationName.toLowerCase(Locale.ENGLISH) + ".conf");
        }
    }

    protected Properties load(File configFile) throws IOException {
        Properties props = new Properties();
        // A null, missing or unreadable file leaves the set empty rather than throwing.
        if (configFile != null && configFile.canRead()) {
            FileInputStream fis = new FileInputStream(configFile);
            try {
                props.load(fis);
            } finally {
                fis.close();
            }
        }
        return props;
    }

    protected void save(File configFile, Properties storedProps) throws FileNotFoundException, IOException {
        // getAbsoluteFile is needed because a bare relative name such as "Lanladex.cfg" has no
        // parent. This creates any missing directories, such as .config on Linux.
        configFile.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(configFile);
        try {
            storedProps.store(fos, this.applicationName + " Startup Configuration");
        } finally {
            fos.close();
        }
    }

    public void diagnostics(StringBuilder sb) {
        // The admin section appears only if the file can be read now; the user section always
        // appears, with its path, even when empty.
        if (this.adminConfig != null && getAdminConfigFile().canRead()) {
            sb.append("Admin configuration options:");
            for (Object key : this.adminConfig.keySet()) {
                sb.append(" ");
                sb.append(key);
                sb.append("=");
                sb.append(this.adminConfig.get(key));
            }
            sb.append("\n");
        }
        if (this.config != null) {
            sb.append("Configuration options (");
            sb.append(getConfigFile().getAbsolutePath());
            sb.append("):");
            for (Object key : this.config.keySet()) {
                sb.append(" ");
                sb.append(key);
                sb.append("=");
                sb.append(this.config.get(key));
            }
            sb.append("\n");
        }
    }

}
