/*
 * Collects startup messages and, when startup fails, builds and delivers an error report. info and
 * warn print to standard output and keep each message in an in-memory list. error builds the
 * report from three parts: the caller's message, a system header from createHeader, and
 * getDiagnostics, which reads the loader's config, compilations and updater error and then replays
 * the collected messages. The report goes to standard error, to a text file and to a Swing window.
 * Messages logged after an error call never reach that report.
 */
package com.lanladex.loader3;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Reports info messages, warnings and errors.
 */
public class Reporter {

    /**
     * Prepended only to the window text of error(String, Exception); the copies on standard error
     * and in the file do not include it.
     */
    private static final String ERROR_WINDOW_HEADER = "Lanladex closed because of an unexpected error.\n" +
                "If you want us to know about this problem,\n" +
                "send this text to support@mail.example,\n" +
                "or discuss it on http://forum.example .\n\n";

    private final Loader3 loader;
    /**
     * Startup messages in call order, filled by info and warn and never cleared.
     */
    private final ArrayList<String> msgs = new ArrayList<String>();

    public Reporter(Loader3 loader) {
        this.loader = loader;
    }

    public void info(String msg) {
        System.out.println(msg);
        msgs.add(msg);
    }

    public void warn(String msg) {
        System.out.println(msg);
        msgs.add(msg);
    }

    /**
     * Adds two list entries: the message itself and the full text of the exception and its cause
     * chain.
     */
    public void warn(String string, Throwable e) {
        warn(string);
        e.printStackTrace();
        msgs.add(stringifyException(e));
    }

    public void error(String msg) {
        // The report is the caller's message, then the header, then the diagnostics; the window
        // gets exactly this text, without ERROR_WINDOW_HEADER.
        String completeMsg = msg + "\n" + createHeader() + getDiagnostics();
        System.err.println(completeMsg);
        writeLanladexErrorFile(completeMsg);
        showErrorWindow("Error starting Lanladex", completeMsg);
    }

    public void error(String msg, Exception e) {
        // The exception text sits between the header and the diagnostics.
        String completeMsg = msg + "\n" + createHeader() + stringifyException(e) + "\n" + getDiagnostics();
        System.err.println(completeMsg);
        writeLanladexErrorFile(completeMsg);
        showErrorWindow("Error starting Lanladex",
                ERROR_WINDOW_HEADER + completeMsg);
    }

    /**
     * Each section is appended only when its loader field is non-null, so a failure early in
     * startup yields a shorter report. The order is: config, updater compilation, base
     * compilation, compilation to start, updater error, startup messages.
     */
    public String getDiagnostics() {
        StringBuilder sb = new StringBuilder();
        if (loader.config != null) {
            loader.config.diagnostics(sb);
        }
        if (loader.updaterCompilation != null) {
            sb.append("Updater Compilation:\n");
            loader.updaterCompilation.diagnostics(sb);
        }
        if (loader.updatableCompilation != null) {
            sb.append("Base Compilation before update:\n");
            loader.updatableCompilation.diagnostics(sb);
        }
        if (loader.updatedCompilation != null) {
            sb.append("Compilation to start:\n");
            loader.updatedCompilation.diagnostics(sb);
        }
        if (loader.updaterError != null) {
            sb.append("\nError while trying to update:\n");
            sb.append(stringifyException(loader.updaterError));
        }
        if (!msgs.isEmpty()) {
            sb.append("\nStartup messages:\n");
            for (String s : msgs) {
                sb.append(s);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public String createHeader() {
        String date = "Date:\t" + Calendar.getInstance().getTime();
        String os = "OS:\t" + System.getProperty("os.name") + "\t" + System.getProperty("java.version") + "\t" + System.getProperty("java.vendor");
        Runtime rt = Runtime.getRuntime();
        // All three values are in bytes as reported by Runtime.
        String mem = "Memory:\t" + rt.maxMemory() + " max\t" + rt.freeMemory() + " free\t" + rt.totalMemory() + " total";
        String localHost = "Local Host:\t";
        // A failed host lookup does not abort the header; the exception message is recorded in
        // place of the address.
        try {
            localHost += InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            localHost += e.getMessage();
        }
        String version = "Loader version: 3 (" + Loader3.LOADER_VERSION + ")";
        // Lines end with CRLF, and an empty line separates the header from what follows.
        return date + "\r\n" + os + "\r\n" + mem + "\r\n" + localHost + "\r\n" + version + "\r\n\r\n";
    }

    /**
     * Prefers the user's Desktop, then the home directory, then the working directory; an existing
     * LanladexError.txt is overwritten.
     */
    protected void writeLanladexErrorFile(String msg) {
        File home = new File(System.getProperty("user.home"), "Desktop");
        if (!home.exists())
            home = home.getParentFile();
        File file;
        if (home.exists())
            file = new File(home, "LanladexError.txt");
        else
            file = new File("LanladexError.txt");

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                PrintStream ps = new PrintStream(fos);
                ps.println(msg);
            } finally {
                fos.close();
            }
            // Write failures are only logged to standard error and never propagate, so error still
            // goes on to show the window.
            System.out.println("Wrote error report to " + file.getAbsolutePath());
		} catch (IOException e) {
            System.err.println("Could not write error report to " + file.getAbsolutePath() + ", " + e);
        }
    }

    /**
     * Prints the throwable's stack trace, then prints each cause's trace again after a dashed
     * separator. The loop stops at a null cause or at a throwable that names itself as cause. For
     * example, A caused by B, with B having no cause, gives A's trace, one separator, then B's
     * trace. The bytes are written and decoded with the platform default charset.
     */
    protected String stringifyException(Throwable e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(baos);
        e.printStackTrace(stream);
        while (e != e.getCause() && e.getCause() != null) {
            stream.println("\n--------------------------------------------\n");
            e = e.getCause();
            e.printStackTrace(stream);
        }
        stream.flush();
        return new String(baos.toByteArray());
    }

    public void showErrorWindow(String title, String message) {
        try {
            // In a headless environment nothing is shown; the report still reaches standard error
            // and the file.
            if (!GraphicsEnvironment.isHeadless()) {
                final JFrame frame = new JFrame(title);
                frame.setLayout(new GridBagLayout());
                final JTextArea text = new JTextArea(message);
                text.setEditable(false);
                // The content pane takes the text area's background so the margins around the
                // scroll pane blend with the text.
                frame.getContentPane().setBackground(text.getBackground());
                final JButton button = new JButton("Ok");
                ActionListener actionListener = new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        frame.dispose();
                    }
                };
                button.addActionListener(actionListener);
                frame.setForeground(text.getBackground());
                GridBagConstraints c = new GridBagConstraints();
                // Row 0 is the scroll pane, which fills and absorbs all extra space in both
                // directions.
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1;
                c.weighty = 1;
                c.insets = new Insets(5, 5, 5, 5);
                JScrollPane scrollpane = new JScrollPane(text);
                frame.add(scrollpane, c);
                // The same constraints object is reused for row 1. weightx stays 1, but with no
                // fill and zero weighty the button keeps its preferred size and sits at the right
                // edge.
                c.fill = GridBagConstraints.NONE;
                c.gridy = 1;
                c.anchor = GridBagConstraints.EAST;
                c.weighty = 0;
                frame.add(button, c);
                Toolkit tk = Toolkit.getDefaultToolkit();
                Dimension screenSize = tk.getScreenSize();
                // The window is one third of the screen in each dimension, offset by one third, so
                // it is centred. On a 1920x1080 screen it is 640x360 at (640, 360).
                frame.setBounds(screenSize.width / 3, screenSize.height / 3, screenSize.width / 3, screenSize.height / 3);
                // Closing the window from its title bar exits the whole JVM, while the Ok button
                // only disposes of the frame.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setVisible(true);
            }
        } catch (RuntimeException e) {
            // showing the error window is best effort
        }
    }
}
