/*
 * Tracks game rooms reported over hotel connections and passes room broadcasts to a subclass's
 * onRoomEvent. onGameClientEvent switches on the frame's command id: a check-in creates or
 * refreshes the Room in roomMap and adds the user, a close removes the room, and a broadcast for a
 * known room goes to onRoomEvent. The send methods write to the channel stored at the room's
 * latest check-in, so a room can only be sent to after a check-in and before its close.
 */
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.netty.shaded.io.netty.channel.socket.nio.NioSocketChannel;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

import stream.Simple;

/**
 * Keeps track of rooms from hotel events and hands room broadcasts to onRoomEvent.
 */
public abstract class GameServerRoomEventHandler implements IGameServerLogic, IGameServerRoomHandler {
    // rooms managed for mvs, keyed by roomID
    public Map<Long, Room> roomMap = new ConcurrentHashMap<Long, Room>(256);

    static Logger logger = Log.getLogger();
    public Room room;

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }


    /**
     * Returns false on every path. Each frame is first parsed as a HotelBroadcast, so a payload
     * that fails that parse throws before the switch and no case runs; unlisted command ids have
     * no effect.
     */
    @Override
    public boolean onGameClientEvent(Simple.Package.Frame receivedFrame, StreamObserver<Simple.Package.Frame> clientChannel) throws InvalidProtocolBufferException {
        long roomID = 0;
        Gshotel.HotelBroadcast boardMsg = Gshotel.HotelBroadcast.parseFrom(receivedFrame.getMessage().toByteArray());


        switch (receivedFrame.getCmdId()) {

            case 1506: {
                Gshotel.CloseConnect close = Gshotel.CloseConnect.parseFrom(receivedFrame.getMessage().toByteArray());
                roomID = close.getRoomID();
                // After a close, a later check-in for the same roomID starts a fresh Room with an
                // empty user list.
                roomMap.remove(roomID);
                break;
            }
            case 1501: {
                logger.info("onGameClientEvent: HotelCreateConnect:" + roomID);
                logger.info("HotelCreateConnect: channel:" + getChannel(clientChannel));
                break;
            }
            case 1601: {
                Gshotel.PlayerCheckin checkin = Gshotel.PlayerCheckin.parseFrom(receivedFrame.getMessage().toByteArray());
                roomID = checkin.getRoomID();

                logger.info("onGameClientEvent: HotelPlayer " + checkin.getUserID() + " Checkin " + roomID);
                logger.info("HotelPlayerCheckin: channel:" + getChannel(clientChannel));

                Room room = null;
                // A known room keeps its user list and only takes the new channel, so later sends
                // go to the connection that checked in last.
                if (roomMap.containsKey(roomID)) {
                    room = roomMap.get(roomID);
                    room.channel = clientChannel;
                    logger.info("room is exist,update channel only ");
                } else {
                    room = new Room(roomID, clientChannel);
                    roomMap.put(roomID, room);
                }
                // No duplicate check: the same userID checked in twice is listed twice.
                room.inRoomUserList.add(new User(checkin.getUserID()));
                break;
            }

            case 1303:
                // only checks that the replied room is known
                Gsmvs.Reply reply = Gsmvs.Reply.parseFrom(receivedFrame.getMessage().toByteArray());
                roomID = reply.getRoomID();

                if (!roomMap.containsKey(roomID)) {
                    logger.warn("not found roomID:" + reply.getRoomID());
                    break;
                }
                break;
            case 1503://HOTEL_GAME_BROADCAST_NTF_CMDID_VALUE:
                // Uses the roomID of the broadcast parsed before the switch; an unknown room is
                // only logged.
                Room room = roomMap.get(boardMsg.getRoomID());

                String msg = boardMsg.getCpProto().toStringUtf8();
                Log.getLogger().debug("HotelBroadcastCMDID_VALUE:" + msg);

                if (null == room) {
                    logger.warn("not found roomID:" + boardMsg.getRoomID());
                } else {

                    onRoomEvent(room, receivedFrame, clientChannel);
                }
                break;
        }
        return false;
    }

    /**
     * Scans the whole list, keeps the last entry whose userID matches and removes at most one
     * entry; an unknown userID leaves the list unchanged.
     */
    public void roomRemoveUser(Room room, int userID) {
        User user = null;
        for (int i = 0; i < room.inRoomUserList.size(); i++) {
            if (userID == room.inRoomUserList.get(i).userID) {
                user = room.inRoomUserList.get(i);
            }
        }
        if (user != null) {
            room.inRoomUserList.remove(user);
        }
    }

    /**
     * to send msg to otherUser in room
     *
     * @param roomID
     * @param msg
     * @param userIDs when given, only these users receive the message
     * @return whether the message was handed to the room channel
     */
    public boolean sendMsgToOtherUserInRoom(long roomID, byte[] msg, int... userIDs) {
        Room room = roomMap.get(roomID);

        Log.getLogger().info("sendMsgToOtherUserInRoom : " + msg);
        if (null == room || null == room.channel) {
            logger.warn("not found room or room.channel:" + roomID);
            return false;
        }

        Gshotel.PushToHotelMsg.Builder builder = Gshotel.PushToHotelMsg.newBuilder();
        builder.setCpProto(ByteString.copyFrom(msg));
        // The push starts as UserTypeAll and the loop switches it to UserTypeSpecific once an ID
        // is added: userIDs 3 and 5 give dstUids [3, 5], while no IDs or null keep UserTypeAll.
        builder.setPushType(Gshotel.PushMsgType.UserTypeAll);
        builder.setGameID(GameServerData.gameID);
        builder.setRoomID(roomID);



        if (userIDs != null) {
            for (int i = 0; i < userIDs.length; i++) {
                builder.addDstUids(userIDs[i]);
                builder.setPushType(Gshotel.PushMsgType.UserTypeSpecific);
            }
        }
        logger.info("room.channel:" + room.channel);
        try {
            // Any exception from the write makes the method return false.
            room.channel.onNext(GameSeverUtil.PushToHotelBuild(1505, builder.build().toByteString()));
        } catch (Exception e) {
            if (null != room && null != room.channel) {
                logger.info("exception channel:" + getChannel(room.channel));
            }
            logger.error("send fail to channelcase Exception: " + e);
            return false;
        }
        return true;
    }

    /**
     * to send msg to all user in room
     */
    public boolean sendMsgToAllUserInRoom(long roomID, byte[] msg) {
        // The null reaches the method as the userIDs array itself, so the loop is skipped and the
        // push stays UserTypeAll.
        return sendMsgToOtherUserInRoom(roomID, msg, null);
    }

    // reads the netty channel out of the grpc observer by reflection
    public static Object getChannel(StreamObserver<Simple.Package.Frame> clientChannel) {
        // Each field is read from the object found one step before, from the observer's call down
        // to the socket channel; any failure is logged and yields null, and callers only log the
        // result.
        try {
            Object call = ReflectUtil.getMemberValue(clientChannel, "call");
            Object delegate = ReflectUtil.getMemberValue(call, "delegate");
            Object stream = ReflectUtil.getMemberValue(delegate, "stream");
            NioSocketChannel channel = (NioSocketChannel) ReflectUtil.getMemberValue(stream, "channel");
            return channel;
        } catch (Exception e) {
            logger.error(e.toString());
        }
        return null;
    }
}
