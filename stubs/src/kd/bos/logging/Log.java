// Stand-in of the host platform: a logger writing to standard error when -Dhost.log=true.
package kd.bos.logging;

public class Log {
    private static final boolean ON = Boolean.getBoolean("host.log");
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    /**
     * Writes only the exception's text without its stack trace, which the platform logger would
     * also record.
     */
    public void error(Throwable e) {
        write("ERROR", String.valueOf(e));
    }

    private void write(String level, String message, Object... args) {
        if (ON) {
            StringBuilder text = new StringBuilder(level).append(' ').append(name).append(": ").append(message);
            for (Object arg : args) {
                text.append(' ').append(arg);
            }
            System.err.println(text);
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    ((Throwable) arg).printStackTrace();
                }
            }
        }
    }
}
