package utility;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Passa file e indirizzi al programma predefinito del sistema: xdg-open su Linux, open su macOS,
 * il gestore dei protocolli della shell su Windows.
 */
public class DesktopApi {

    public enum EnumOS {
        linux, macos, solaris, unknown, windows
    }

    public static EnumOS getOs() {
        // A name is checked for "win" before "mac"; anything that matches nothing is unknown.
        String s = System.getProperty("os.name").toLowerCase();
        if (s.contains("win")) {
            return EnumOS.windows;
        }
        if (s.contains("mac")) {
            return EnumOS.macos;
        }
        if (s.contains("solaris") || s.contains("sunos")) {
            return EnumOS.solaris;
        }
        if (s.contains("linux") || s.contains("unix")) {
            return EnumOS.linux;
        }
        return EnumOS.unknown;
    }

    public static boolean open(File file) {
        return apri(file.getAbsolutePath());
    }

    public static boolean browse(URI uri) {
        return apri(uri.toString());
    }

    /**
     * Same as browse: the URI string is handed to the system opener.
     */
    public static boolean openMail(URI uri) {
        return apri(uri.toString());
    }

    /**
     * Avvia il programma di apertura del sistema senza attenderne la fine; torna false se non è
     * stato possibile avviarlo.
     */
    private static boolean apri(String what) {
        String[] command;
        switch (getOs()) {
            case windows:
                command = new String[]{"rundll32", "url.dll,FileProtocolHandler", what};
                break;
            case macos:
                command = new String[]{"open", what};
                break;
            // Linux, Solaris and unknown systems all go to xdg-open.
            default:
                command = new String[]{"xdg-open", what};
                break;
        }
        try {
            // The process is not awaited, so true means only that it started, not that a program
            // opened the target. Its output goes to this process's console.
            new ProcessBuilder(command).inheritIO().start();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
