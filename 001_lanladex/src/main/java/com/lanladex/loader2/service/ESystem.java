/*
 * Maps the host operating system to one of four platform values and derives file locations from
 * it: the data base directory, the roaming directory, the config file, older install locations and
 * the admin settings file. guess reads the os.name property, and the other methods switch on the
 * resulting constant. When the lanladex.dev property is set, the base, roaming and config paths
 * are made relative to the working directory. resolveFile expands a leading home or
 * environment-variable reference in the form each platform uses.
 */
package com.lanladex.loader2.service;

import java.io.File;
import java.io.FilenameFilter;

public enum ESystem
{
    VISTA, XP, OSX, LINUX;

    public final static String CONFIG_FILENAME = "Lanladex.cfg";
    public final static String BASE_DIR = "Lanladex";
    public final static String ROAM_DIR = "Roaming";

    public static ESystem guess()
    {
        // os.name is lower-cased before the checks below. Any name that contains neither "windows"
        // nor "os x" falls through to LINUX.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows"))
        {
            // A Windows name containing "vista" or "7", such as "windows 7", maps to VISTA. Any
            // other Windows name, such as "windows xp", maps to XP.
            if (os.contains("vista") || os.contains("7"))
            {
                return VISTA;
            }
            else
            {
                return XP;
            }
        }
        else if (os.contains("os x"))
        {
            return OSX;
        }
        else
        {
            return LINUX;
        }
    }

    public File findBase()
    {
        // In dev mode the base is a relative path, so it resolves against the working directory.
        if (isDev())
        {
            return new File(getBaseName());
        }
        switch (this)
        {
            case LINUX:
                // For example, home /home/u gives /home/u/lanladex, because getBaseName
                // lower-cases the name on Linux.
                return new File(System.getProperty("user.home"), getBaseName());
            case OSX:
                return new File(System.getProperty("user.home"), "Library/Application Support/" + getBaseName());
            case VISTA:
            case XP:
                {
                    // LOCALAPPDATA is preferred and APPDATA is the fallback. If neither is set,
                    // the break below leads to the home-directory default.
                    final String localPath = System.getenv("LOCALAPPDATA");
                    if (localPath != null)
                    {
                        return new File(localPath, getBaseName());
                    }
                    final String roamingPath = System.getenv("APPDATA");
                    if (roamingPath != null)
                    {
                        return new File(roamingPath, getBaseName());
                    }
                }
                break;
        }
        return new File(System.getProperty("user.home"), getBaseName());
    }

    /**
     * The base argument is used only in the final fallback. On Windows with both variables set,
     * the roaming directory goes under APPDATA, apart from a base that findBase put under
     * LOCALAPPDATA.
     */
    public File findRoam(File base)
    {
        if (isDev())
        {
            return new File(getBaseName(), ROAM_DIR);
        }
        switch (this)
        {
            case VISTA:
            case XP:
                {
                    final String localPath = System.getenv("LOCALAPPDATA");
                    final String roamingPath = System.getenv("APPDATA");

                    // Both variables must be set. With only one set, findBase already placed the
                    // base there, so the roaming directory goes under that base instead.
                    if (roamingPath != null && localPath != null)
                    {
                        return new File(roamingPath, getBaseName());
                    }
                }
        }

        // Linux, OS X and Windows without both variables reach this line; for example, base
        // ~/lanladex gives ~/lanladex/Roaming.
        return new File(base, ROAM_DIR);
    }

    public boolean isDev()
    {
        // Only the presence of the property matters, so any value turns dev mode on.
        if (System.getProperty("lanladex.dev") != null)
        {
            return true;
        }

        return false;
    }

    /**
     * On Linux the file goes in ".config" beside the base directory, for example ~/lanladex becomes
     * ~/.config/Lanladex.cfg.
     */
    public File getConfigFile()
    {
        if (isDev())
        {
            return new File(getBaseName(), CONFIG_FILENAME);
        }
        File base = findBase();
        switch (this)
        {
            case LINUX:
                return new File(base.getParentFile(), ".config" + File.separator + CONFIG_FILENAME);
            default:
                return new File(base, CONFIG_FILENAME);
        }
    }

    /**
     * Locations of earlier installs. Unlike findBase these ignore dev mode, and for XP they
     * require a disk search.
     */
    public File getOldBase()
    {
        switch (this)
        {
            case VISTA:
                return new File(new File(System.getProperty("user.home")).getParentFile(), "Public/AppData/Lanladex");
            case OSX:
                return new File("/Users/Shared/LanladexSharedData");
            case XP:
                // Returns null when the search under C:\ finds no match.
                return findOldWindowsBase(new File("C:\\"));
            default:
                return new File(System.getProperty("user.home"), "lanladex");
        }
    }

    /**
     * Searches depth-first for a directory whose name starts with "Lanladex" and that holds a "Data"
     * entry. The search descends only into entries starting with "Caleido" or "Program". It
     * returns null if nothing matches or a directory cannot be listed.
     */
    private File findOldWindowsBase(File current)
    {
        if (!current.exists() || !current.isDirectory())
        {
            return null;
        }
        // Only entries with these prefixes are listed, which keeps the recursion to a few branches
        // of the drive.
        File[] files = current.listFiles(new FilenameFilter()
        {

            public boolean accept(File dir, String name)
            {
                if (name.startsWith("Caleido") || name.startsWith("Lanladex") || name.startsWith("Program"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
        if (files == null)
        {
            return null;
        }
        for (File file : files)
        {
            // A Lanladex entry without Data is skipped and is not searched any deeper.
            if (file.getName().startsWith("Lanladex"))
            {
                if (new File(file, "Data").exists())
                {
                    return file;
                }
            }
            else
            {
                File found = findOldWindowsBase(file);
                if (found != null)
                {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Linux uses the lower-case "lanladex"; every other system uses "Lanladex".
     */
    public String getBaseName()
    {
        if (this == LINUX)
        {
            return BASE_DIR.toLowerCase();
        }
        return BASE_DIR;
    }

    public File getOldRoam()
    {
        String home = System.getProperty("user.home");
        if (this == VISTA)
        {
            return new File(home, "/AppData/Local/" + BASE_DIR + "/");
        }
        if (this == OSX)
        {
            return new File(home, "/Library/Application Support/" + BASE_DIR + "/");
        }

        // Every system other than VISTA and OSX, XP included, uses the hidden .lanladex directory
        // in home.
        return new File(home, "/.lanladex/");
    }

    public File getAdminSettings()
    {
        switch (this)
        {
            case VISTA:
            case XP:
                // Windows reads the file under the Program Files location; all other systems read
                // it from /etc.
                return new File(System.getenv("PROGRAMFILES"), "Lanladex/lanladex.conf");
            default:
                return new File("/etc/lanladex.conf");

        }
    }

    /**
     * Only a prefix at the very start is expanded. If the variable is unset or empty, the path is
     * returned as given.
     */
    public File resolveFile(String file)
    {
        String start = null;
        int end = 0;
        switch (this)
        {
            case OSX:
            case LINUX:
                // A leading ~ becomes user.home and the rest keeps its separator, so ~/x gives
                // home plus /x.
                if (file.charAt(0) == '~')
                {
                    start = System.getProperty("user.home");
                    end = 1;
                }
                else if (file.charAt(0) == '$')
                {
                    // The variable name runs from after $ to the first / or to the end of the
                    // string. For example, $HOME/docs reads HOME and keeps /docs.
                    int position = file.indexOf('/');
                    if (position == -1)
                    {
                        end = file.length();
                    }
                    else
                    {
                        end = position;
                    }
                    start = System.getenv(file.substring(1, end));
                }
                break;
            case VISTA:
            case XP:
                if (file.charAt(0) == '%')
                {
                    // A closing % is required. For %APPDATA%\foo it is found at index 8, APPDATA
                    // is read and \foo is kept; without a closing %, nothing is expanded.
                    int position = file.indexOf('%', 1);
                    if (position >= 0)
                    {
                        start = System.getenv(file.substring(1, position));
                        end = position + 1;
                    }
                }
                break;
        }

        // A name that is not set, such as $NOPE/x, leaves the path unchanged.
        if (start == null || start.length() <= 0)
        {
            return new File(file);
        }

        return new File(start, file.substring(end));

    }

}
