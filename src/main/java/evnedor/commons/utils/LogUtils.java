/*
 * Appends timestamped entries to per-prefix text files under a "logs" directory relative to the
 * working directory. Once a file grows past the size limit, it is rolled over to ".log.old". Write
 * and rollover failures go to the class's log4j logger and are never thrown to callers.
 */
package evnedor.commons.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogUtils {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private static final long MAX_LOG_FILE_SIZE = 100 * 1024 * 1024; //Tamanho máximo que o arquivo de log pode atingir.


    private static File logDir;

    private static final Logger log = LogManager.getLogger(LogUtils.class);


    private LogUtils() {
    }

    public static File getLogDir() {

        // The directory is created on first use and reused afterwards.
        if (logDir == null) {
            logDir = new File("logs");
            logDir.mkdirs();
        }

        return logDir;
    }

    public static synchronized void addLog(String logPrefix, String msg) {
        addLog(logPrefix, null, msg);
    }

    public static synchronized void addLog(String logPrefix, String titulo, String msg) {
        try {
            File logFile = new File(
                    getLogDir(),
                    logPrefix + ".log");

            // Each entry is the formatted time, then the optional title line, the message and a
            // blank line, appended in UTF-8.
            FileUtils.writeStringToFile(logFile,
                    DateUtils.formatDateTime(new Date()) + '\n' +
                            (titulo != null ? titulo + "\n" : "") +
                            msg + "\n\n",
                    StandardCharsets.UTF_8,
                    true);

            // The size is checked after writing, so a file can exceed the limit by its last entry
            // before it is rolled over. Only one old generation is kept.
            if (logFile.length() > MAX_LOG_FILE_SIZE) {
                File logOld = new File(
                        getLogDir(),
                        logPrefix + ".log.old");

                if (logOld.exists() && !Files.deleteIfExists(logOld.toPath())) {
                    log.error("Não foi possível excluir o arquivo " + logOld.getAbsolutePath());
                }

                if (!logFile.renameTo(logOld)) {
                    log.error("Não foi possível renomear o arquivo " + logFile.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            log.error("Falha gravando log", e);
        }
    }
}
