/**
 * A user checked in to a room.
 */
public class User {
    /**
     * Compared with the broadcast's sender ID in GameServerMain.onRoomEvent to leave the sender
     * out.
     */
    public int userID;

    public User(int userID) {
        this.userID = userID;
    }
}
