/*
 * Integration tests that run the real server on a free local port in a background thread and talk
 * to it over plaintext gRPC streams, checking the reply frame of each command. A GameServerMain
 * subclass records which cmdIds reach onGameClientEvent, and every stream's replies land in one
 * queue that next drains in order with a timeout. open starts the server lazily with game ID 7,
 * and stop shuts channel and server down after each test. logOf captures System.err while frames
 * are handled, ending with a 99999999 frame whose echo marks that the earlier frames were handled.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.netty.shaded.io.netty.channel.socket.nio.NioSocketChannel;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import stream.CSStreamGrpc;
import stream.Gsdirectory;
import stream.Simple.Package.Frame;
import stream.Simple.Package.FrameType;

class GameServerTest {
    // the program's logic, recording the cmdIds that reach it
    final List<Integer> reached = new CopyOnWriteArrayList<>();
    /**
     * JUnit makes a fresh test instance per test, so the logic's rooms don't carry over; reached
     * is a CopyOnWriteArrayList because gRPC server threads add to it while the test thread reads
     * it.
     */
    final GameServerMain logic = new GameServerMain() {
        @Override
        public boolean onGameClientEvent(Frame frame, StreamObserver<Frame> channel) throws InvalidProtocolBufferException {
            reached.add(frame.getCmdId());
            return super.onGameClientEvent(frame, channel);
        }
    };
    /**
     * Shared by every stream opened in a test, so replies from several streams interleave in
     * arrival order.
     */
    final BlockingQueue<Frame> replies = new LinkedBlockingQueue<>();
    int port;
    Thread serving;
    ManagedChannel channel;

    void start(Executable serve) throws Exception {
        // Port 0 makes the OS pick a free port; the socket is closed again so that the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // An exception from serve fails only this thread's assertion, which JUnit does not see;
        // the test notices it through replies that never come.
        serving = new Thread(() -> assertDoesNotThrow(serve));
        serving.start();
        channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
    }

    StreamObserver<Frame> open() throws Exception {
        // Starts the server only on a test's first open; mainListensOnThePortUntilShutDown calls
        // start itself, so its open reuses that server.
        if (serving == null) {
            // Set here because serve, unlike main, does not set the game ID; pushes are then
            // expected to carry 7.
            GameServerData.gameID = 7;
            start(() -> GameServerMain.serve(port, logic));
        }
        // withWaitForReady keeps the call from failing while the server thread is still binding
        // the port.
        return CSStreamGrpc.newStub(channel).withWaitForReady().stream(new StreamObserver<Frame>() {
            public void onNext(Frame frame) { replies.add(frame); }
            // Errors are dropped, so a failed stream shows only as next timing out.
            public void onError(Throwable t) { }
            public void onCompleted() { }
        });
    }

    @AfterEach
    void stop() throws Exception {
        // Only tests that started a server have something to shut down;
        // removeUserDropsTheLastEntryOfThatUserOnly never opens a stream.
        if (serving != null) {
            channel.shutdownNow();
            GameServerMain.server.shutDown();
            serving.join(5000);
        }
    }

    static Frame frame(int cmdId, Message payload) {
        return Frame.newBuilder().setCmdId(cmdId).setMessage(payload.toByteString()).build();
    }

    static Gshotel.PlayerCheckin checkin(long roomID, int userID) {
        return Gshotel.PlayerCheckin.newBuilder().setRoomID(roomID).setUserID(userID).build();
    }

    static Gsmvs.Request request(long roomID) {
        return Gsmvs.Request.newBuilder().setUserID(3).setGameID(7).setRoomID(roomID).build();
    }

    /**
     * Takes the oldest reply, waiting up to 10 seconds, and checks its cmdId, so replies must be
     * awaited in the order the server sends them.
     */
    Frame next(int cmdId) throws InterruptedException {
        Frame frame = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame, "no reply " + cmdId);
        assertEquals(cmdId, frame.getCmdId());
        return frame;
    }

    void assertNoMoreReplies() throws InterruptedException {
        // Treats 300 ms without a reply as showing that none follows.
        assertNull(replies.poll(300, TimeUnit.MILLISECONDS));
    }

    // what the server logs while the frames are handled; the last reply shows all of them dispatched
    String logOf(StreamObserver<Frame> stream, Frame... frames) throws Exception {
        // System.err is swapped for a buffer and restored in finally even when a reply is missing,
        // so the test reads the server's log from what reached System.err meanwhile.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            for (Frame frame : frames) {
                stream.onNext(frame);
                // Each frame's reply is cmdId + 1, e.g. 1601 gives 1602, and is awaited before the
                // next frame goes out.
                next(frame.getCmdId() + 1);
            }
            // Unlike other commands, 99999999 comes back with the same cmdId, which is why
            // next(99999999) waits for it.
            stream.onNext(frame(99999999, request(0)));
            next(99999999);
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void mainListensOnThePortUntilShutDown() throws Exception {
        // Goes through main, so the game ID comes from the second argument, 9, not from open's 7.
        start(() -> GameServerMain.main(new String[] {String.valueOf(port), "9"}));
        open().onNext(frame(1201, request(5)));
        next(1202);
        assertEquals(9, GameServerData.gameID);
        // Shutting down from the test thread must let blockForListening return, so the serving
        // thread ends within the join.
        GameServerMain.server.shutDown();
        serving.join(5000);
        assertFalse(serving.isAlive());
    }

    @Test
    void roomRequestIsRepliedAndJoinKeepsTheStream() throws Exception {
        // The static field survives earlier tests, so it is cleared to show that this join request
        // sets it.
        GameServerData.ResponseObserver = null;
        open().onNext(frame(1201, request(5)));
        Gsmvs.Reply reply = Gsmvs.Reply.parseFrom(next(1202).getMessage());
        // The expected Reply is the Request's bytes parsed as a Reply plus errno OK and the
        // message, so every field sharing a number with the request (user 3, game 7, room 5) must
        // come back unchanged.
        assertEquals(Gsmvs.Reply.newBuilder().mergeFrom(request(5).toByteString()).setErrno(Errorcode.ErrorCode.OK)
                .setErrMsg("OnJoinRoom success").build(), reply);
        assertNotNull(GameServerData.ResponseObserver);
    }

    @Test
    void hotelConnectIsAcked() throws Exception {
        open().onNext(frame(1501, Gshotel.Connect.newBuilder().build()));
        assertEquals(200, Gshotel.ConnectAck.parseFrom(next(1502).getMessage()).getStatus());
    }

    @Test
    void checkinKeepsTheRoomAndANewerStreamReplacesTheOld() throws Exception {
        open().onNext(frame(1601, checkin(5, 1)));
        assertEquals(200, Gshotel.PlayerCheckinAck.parseFrom(next(1602).getMessage()).getStatus());
        // Room IDs are long, so the lookup uses 5L; a plain 5 would box to Integer and match no
        // Long key.
        Room room = logic.roomMap.get(5L);
        StreamObserver<Frame> first = room.channel;
        // getChannel must reach the NIO socket channel behind the stream kept for the room.
        assertInstanceOf(NioSocketChannel.class, GameServerRoomEventHandler.getChannel(first));

        // User 2 checks in from a second stream: the room now holds that newer stream and both
        // users in check-in order.
        logOf(open(), frame(1601, checkin(5, 2)));
        assertNotSame(first, room.channel);
        assertEquals(List.of(1, 2), room.inRoomUserList.stream().map(user -> user.userID).toList());
    }

    @Test
    void broadcastIsEchoedAndRelayedToTheOtherUsersOfAKnownRoomOnly() throws Exception {
        StreamObserver<Frame> stream = open();
        stream.onNext(frame(1601, checkin(5, 1)));
        stream.onNext(frame(1601, checkin(5, 2)));
        Gshotel.HotelBroadcast broadcast = Gshotel.HotelBroadcast.newBuilder()
                .setRoomID(5).setUserID(1).setCpProto(ByteString.copyFromUtf8("hi")).build();
        // The broadcast goes out before any reply is read, so replies then come in order: two
        // check-in acks, the 1504 echo and the 1505 push.
        stream.onNext(frame(1503, broadcast));
        next(1602);
        next(1602);
        assertEquals(broadcast, Gshotel.HotelBroadcast.parseFrom(next(1504).getMessage()));
        // The push carries the payload, game 7 from open, room 5 and type UserTypeSpecific with
        // only user 2, as user 1 sent it.
        assertEquals(Gshotel.PushToHotelMsg.newBuilder().setCpProto(broadcast.getCpProto()).setGameID(7).setRoomID(5)
                        .setPushType(Gshotel.PushMsgType.UserTypeSpecific).addDstUids(2).build(),
                Gshotel.PushToHotelMsg.parseFrom(next(1505).getMessage()));

        // Room 6 was never checked in, so nothing is relayed; the sender still gets its 1504 echo,
        // and the warning in the log is the only trace.
        String log = logOf(stream, frame(1503, broadcast.toBuilder().setRoomID(6).build()));
        assertTrue(log.contains("not found roomID:6"), log);
    }

    @Test
    void pushGoesToAllUsersOfAKnownRoomOnly() throws Exception {
        logOf(open(), frame(1601, checkin(5, 1)));
        // Room 5 is known, so the send returns true and its push arrives on the room's stream,
        // which feeds the same reply queue.
        assertTrue(logic.sendMsgToAllUserInRoom(5, "all".getBytes()));
        Gshotel.PushToHotelMsg push = Gshotel.PushToHotelMsg.parseFrom(next(1505).getMessage());
        assertEquals(Gshotel.PushMsgType.UserTypeAll, push.getPushType());
        // A push to all users lists no destination IDs.
        assertEquals(List.of(), push.getDstUidsList());
        assertEquals(7, push.getGameID());
        // Room 6 was never checked in, so sending reports false.
        assertFalse(logic.sendMsgToOtherUserInRoom(6, "none".getBytes(), 1));
    }

    @Test
    void removeUserDropsTheLastEntryOfThatUserOnly() {
        Room room = new Room(5, null);
        User first = new User(1);
        User other = new User(2);
        room.inRoomUserList.addAll(List.of(first, other, new User(1)));
        // User 1 is at positions 0 and 2, and only the later entry goes; User has no equals of its
        // own, so the comparison proves the kept entry is the same first object.
        logic.roomRemoveUser(room, 1);
        assertEquals(List.of(first, other), room.inRoomUserList);
        // An absent user ID leaves the list as it was without an error.
        logic.roomRemoveUser(room, 9);
        assertEquals(List.of(first, other), room.inRoomUserList);
    }

    @Test
    void closeConnectDropsTheRoom() throws Exception {
        StreamObserver<Frame> stream = open();
        // logOf waits for the 1602 and 1507 replies, so the room is gone before the map is
        // checked.
        logOf(stream, frame(1601, checkin(5, 1)), frame(1506, Gshotel.CloseConnect.newBuilder().setRoomID(5).build()));
        assertFalse(logic.roomMap.containsKey(5L));
    }

    @Test
    void kickOfAnUnknownRoomIsRepliedAndWarned() throws Exception {
        StreamObserver<Frame> stream = open();
        // A 1303 request for a room never checked in still gets its 1304 reply and logs a warning
        // naming the room.
        String log = logOf(stream, frame(1303, request(9)));
        assertTrue(log.contains("not found roomID:9"), log);
    }

    @Test
    void frameSyncIsAcked() throws Exception {
        StreamObserver<Frame> stream = open();
        stream.onNext(frame(1606, Gshotel.GSSetFrameSyncRateNotify.newBuilder().build()));
        stream.onNext(frame(1610, request(5)));
        // All three go out before any reply is read; each ack is the request cmdId + 1 with status
        // 200, and 1610 and 1612 are both answered with GSFrameBroadcastAck.
        stream.onNext(frame(1612, request(5)));
        assertEquals(200, Gshotel.GSSetFrameSyncRateAck.parseFrom(next(1607).getMessage()).getStatus());
        assertEquals(200, Gshotel.GSFrameBroadcastAck.parseFrom(next(1611).getMessage()).getStatus());
        assertEquals(200, Gshotel.GSFrameBroadcastAck.parseFrom(next(1613).getMessage()).getStatus());
    }

    @Test
    void directoryLoginIsAnsweredOnce() throws Exception {
        open().onNext(frame(3001, request(0)));
        Frame reply = next(3002);
        // The login ack is typed CpsService, and assertNoMoreReplies shows that 3001 is not echoed
        // as well.
        assertEquals(FrameType.CpsService, reply.getType());
        assertEquals(200, Gsdirectory.GSLoginAck.parseFrom(reply.getMessage()).getStatus());
        assertNoMoreReplies();
    }

    @Test
    void otherCommandsAreEchoedAndTheFilteredOneNeverReachesTheLogic() throws Exception {
        StreamObserver<Frame> stream = open();
        stream.onNext(frame(4000, request(5)));
        stream.onNext(frame(99999999, request(5)));
        stream.onNext(frame(4000, request(6)));
        // An unhandled 4000 comes back as 4001 with its payload unchanged, and replies keep the
        // send order around the filtered frame.
        assertEquals(request(5).toByteString(), next(4001).getMessage());
        next(99999999);
        next(4001);
        // Checked after the last reply, by which time the logic has recorded every frame that
        // reached it.
        assertTrue(reached.contains(4000));
        assertFalse(reached.contains(99999999));
    }

    @Test
    void badPayloadGetsNoReplyAndTheStreamGoesOn() throws Exception {
        StreamObserver<Frame> stream = open();
        // The one-byte payload is expected not to parse as a join request, so that frame gets no
        // reply, yet the next frame on the same stream is still answered.
        stream.onNext(Frame.newBuilder().setCmdId(1201).setMessage(ByteString.copyFrom(new byte[] {7})).build());
        stream.onNext(frame(1203, request(5)));
        next(1204);
        assertNoMoreReplies();
    }
}
