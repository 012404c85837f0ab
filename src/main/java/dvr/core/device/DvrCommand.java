/*
 * Maps each dash-cam command to the int code sent to the device, with a reverse lookup from a code
 * back to its constant.
 */
package dvr.core.device;

/**
 * Commands a dash-cam takes through {@link DvrDevice#writeData(int, int, byte[])}: the code, an int
 * argument and, for commands on a file, its name (UTF-8). A device answers those without an event
 * of their own with onCmdAny.
 */
public enum DvrCommand {
    QUERY(0),            // report settings and status again
    RECORD(1),           // arg 1 start, 0 stop
    SOS_RECORD(2),       // a locked recording
    SNAPSHOT(3),         // a picture on the card; answered with its name
    LOAD_PLAYBACK(4),    // arg: camera position; enters playback and lists the card
    EXIT_PLAYBACK(5),
    /**
     * Code 6 has no command, so get(6) returns null.
     */
    LOCK(7),             // data: file name
    UNLOCK(8),           // data: file name
    DELETE(9),           // data: file name
    DOWNLOAD(10),        // data: file name, '\n', local path; no data cancels
    RESOLUTION(11),      // arg 0 1080P, 2 720P, 10 apply
    PLAY(12),            // data: file name
    PAUSE(13),           // pause or resume
    STOP_PLAY(14),
    SEEK(15),            // arg: second
    FORMAT_TF(16),
    /**
     * The one code outside the small range; as a Java int it is negative.
     */
    MIRROR(0x80000024);  // arg 1 on, 0 off

    public final int cmd;

    DvrCommand(int cmd) {
        this.cmd = cmd;
    }

    public static int getCmd(DvrCommand command) {
        // Same as reading the field; a null command throws NullPointerException.
        return command.cmd;
    }

    /**
     * The command with this code, null for a code no device knows.
     */
    public static DvrCommand get(int cmd) {
        // Linear scan of values(), a fresh array on each call; codes are distinct, so at most one
        // matches, e.g. get(12) gives PLAY.
        for (DvrCommand command : values()) {
            if (command.cmd == cmd) {
                return command;
            }
        }
        return null;
    }
}
