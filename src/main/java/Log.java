/*
 * One shared SLF4J logger named GameServer, created once when the class loads.
 */
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game server's logger.
 */
public class Log {
    private static Logger log = LoggerFactory.getLogger("GameServer");

    public static Logger getLogger() {
        return log;
    }
}
