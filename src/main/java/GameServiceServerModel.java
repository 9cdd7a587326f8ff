/*
 * Runs a gRPC server whose bidirectional stream answers every incoming frame at once and then
 * hands the same frame to an IGameServerLogic. The constructor only builds the server with a
 * header interceptor and this service; listening begins in blockForListening, which blocks until
 * the server terminates, for example through shutDown. For each frame, onNext copies it, raises
 * the command id by one and, for known commands, swaps in a fixed success acknowledgement before
 * writing it back. Afterwards dispatchEvent forwards the frame to the logic unless its id is in
 * filterCMD, and join-room requests also store the stream's responseObserver in GameServerData.
 */
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stream.CSStreamGrpc;
import stream.Gsdirectory;
import stream.Simple;

public class GameServiceServerModel extends CSStreamGrpc.CSStreamImplBase {

    private final Server server;
    private IGameServerLogic logic;
    /**
     * Frames with these command ids still get a reply in onNext but are never passed to the logic.
     */
    private int[] filterCMD = {
            99999999
    };
    private static Logger log = LoggerFactory.getLogger(GameServiceServerModel.class);


    /**
     * Create a Server on the given port that hands frames to the given logic.
     *
     * @param port
     * @param logic
     */
    public GameServiceServerModel(
            int port,
            IGameServerLogic logic

    ) {
        ServerBuilder<?> serverBuilder = ServerBuilder.forPort(port);
        // The interceptor is registered on the builder, so it wraps the calls of this service.
        serverBuilder.intercept(new HeaderServerInterceptor());
        this.server = serverBuilder.addService(this).build();
        log.info("[server] start ,  listening at:" + port);
        this.logic = logic;
    }


    @Override
    public StreamObserver<Simple.Package.Frame> stream(StreamObserver<Simple.Package.Frame> responseObserver) {

        // One observer is created per client stream and captures that stream's responseObserver,
        // so replies go back on the stream the frame arrived on.
        return new StreamObserver<Simple.Package.Frame>() {
            @Override
            public void onNext(Simple.Package.Frame receivedFrame) { // receivedFrame 收到的消息
                try {
                    // responseFrame
                    Simple.Package.Frame.Builder frame = receivedFrame.toBuilder();
                    // The default reply id is the request id plus one, so 1201 becomes 1202; a
                    // case may override it, and a case that sets no message leaves the received
                    // payload in place.
                    frame.setCmdId(receivedFrame.getCmdId() + 1);

                    // Every frame is parsed as a Gsmvs.Request before the switch; if this or any
                    // later step throws, the stack trace is printed and no reply is written, but
                    // the second try block still dispatches the frame.
                    Gsmvs.Request request = Gsmvs.Request.parseFrom(receivedFrame.getMessage().toByteArray());

                    switch (receivedFrame.getCmdId()) {
                        // The MVS cases build the same OK reply from the request's user, game and
                        // room ids and differ only in the message text.
                        case 1201 : { // MVS_JOIN_ROOM_REQ_CMDID_VALUE
                            log.debug("MvsJoinRoomReq:");
                            Gsmvs.Reply reply = Gsmvs.Reply.newBuilder()
                                    .setUserID(request.getUserID())
                                    .setGameID(request.getGameID())
                                    .setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK)
                                    .setErrMsg("OnJoinRoom success")
                                    .build();
                            frame.setMessage(reply.toByteString());
                            // joinRoom 的时候顺便先保存相应
                            GameServerData.ResponseObserver = responseObserver;
                            break;
                        }

                        case 1203 : { // MVS_CREATE_ROOM_REQ_CMDID_VALUE
                            log.debug("MvsCreateRoomReq:");
                            Gsmvs.Reply reply = Gsmvs.Reply.newBuilder()
                                    .setUserID(request.getUserID())
                                    .setGameID(request.getGameID())
                                    .setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK)
                                    .setErrMsg("OnCreateRoom success")
                                    .build();
                            frame.setMessage(reply.toByteString());
                            break;
                        }

                        case 1205 : { // MVS_LEAVE_ROOM_REQ_CMDID_VALUE
                            log.debug("MvsLeaveRoomReq:");
                            Gsmvs.Reply reply = Gsmvs.Reply.newBuilder()
                                    .setUserID(request.getUserID())
                                    .setGameID(request.getGameID())
                                    .setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK)
                                    .setErrMsg("OnLeaveRoom success")
                                    .build();
                            frame.setMessage(reply.toByteString());
                            break;
                        }

                        case 1211 : { // GET_ROOM_DETAIL_PUSH_CMDID_VALUE
                            log.debug("GetRoomDetailPush:");
                            Gsmvs.Reply reply = Gsmvs.Reply.newBuilder()
                                    .setUserID(request.getUserID())
                                    .setGameID(request.getGameID())
                                    .setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK)
                                    .setErrMsg("getRoomDetail success")
                                    .build();
                            frame.setMessage(reply.toByteString());
                            break;
                        }

                        case 1213 : { // MVS_JOIN_OVER_REQ_CMDID_VALUE
                            log.debug("MvsJoinOverReq:");
                            Gsmvs.Reply reply = Gsmvs.Reply.newBuilder()
                                    .setUserID(request.getUserID())
                                    .setGameID(request.getGameID())
                                    .setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK)
                                    .setErrMsg("OnJoinOver success")
                                    .build();
                            frame.setMessage(reply.toByteString());
                            break;
                        }

                        case 1219 : { // SET_ROOM_PROPERTY_REQ_CMDID_VALUE
                            log.debug("SetRoomPropertyReq:");
                            Gsmvs.Reply reply = Gsmvs.Reply.newBuilder()
                                    .setUserID(request.getUserID())
                                    .setGameID(request.getGameID())
                                    .setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK)
                                    .setErrMsg("SetRoomProperty success")
                                    .build();
                            frame.setMessage(reply.toByteString());
                            break;
                        }

                        case 1221 : { // MVS_JOIN_OPEN_REQ_CMDID_VALUE
                            Gsmvs.Reply reply = Gsmvs.Reply.newBuilder()
                                    .setUserID(request.getUserID())
                                    .setGameID(request.getGameID())
                                    .setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK)
                                    .setErrMsg("OnJoinOpen success")
                                    .build();
                            frame.setMessage(reply.toByteString());
                            break;
                        }

                        case 1303 : { //MVS_KICK_PLAYER_REQ_CMDID
                            log.debug("MvsKickPlayerReq:");
                            Gsmvs.Reply reply = Gsmvs.Reply.newBuilder()
                                    .setUserID(request.getUserID())
                                    .setGameID(request.getGameID())
                                    .setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK)
                                    .setErrMsg("OnKickPlayer success")
                                    .build();
                            frame.setMessage(reply.toByteString());
                            break;
                        }

                        case 1120 : { //MVS_NET_WORK_STATUS_REQ
                            log.debug("MvsNetworkStateReq:");
                            Gsmvs.Reply reply = Gsmvs.Reply.newBuilder()
                                    .setUserID(request.getUserID())
                                    .setGameID(request.getGameID())
                                    .setRoomID(request.getRoomID())
                                    .setErrno(Errorcode.ErrorCode.OK)
                                    .setErrMsg("OnConnectStatus success")
                                    .build();
                            frame.setMessage(reply.toByteString());
                            break;
                        }

                        //Gshotel
                        case 1501: {//HOTEL_GAME_CONNECT_CMDID_VALUE:
                            // The parse result is discarded; a payload that fails to parse throws
                            // and skips the acknowledgement.
                            Gshotel.Connect.parseFrom(receivedFrame.getMessage().toByteArray());
                            log.debug("HotelCreateConnect");
                            frame.setMessage(Gshotel.ConnectAck.newBuilder()
                                    .setStatus(200).build().toByteString());
                            break;
                        }

                        case 1503: {//HOTEL_GAME_BROADCAST_CMDID_VALUE:收到Hotel的broadcast信息
                            Gshotel.HotelBroadcast boardMsg = Gshotel.HotelBroadcast.parseFrom(receivedFrame.getMessage().toByteArray());

                            log.debug("hotel broadcast from roomID:" + boardMsg.getRoomID() + " userID:" + boardMsg.getUserID());


                            // mergeFrom reads the broadcast's bytes as a PushToHotelMsg, keeping
                            // fields whose numbers and wire types match, then replaces cpProto
                            // with text naming the default time zone; this message is only logged.
                            Gshotel.PushToHotelMsg gsMsg = Gshotel.PushToHotelMsg.newBuilder()
                                    .mergeFrom(boardMsg.toByteArray())
                                    .setCpProto(ByteString.copyFromUtf8("this a message from java GameServer at:"
                                            + TimeZone.getDefault().getDisplayName()))
                                    .build();

                            // The reply carries the broadcast back unchanged, under id 1504.
                            frame.setMessage(boardMsg.toByteString());

                            log.debug("replay broadcast :"+gsMsg.getCpProto().toStringUtf8());

                            break;
                        }

                        // Only the acknowledgement is sent here; removal of the room happens in
                        // the logic when this frame is dispatched.
                        case 1506: {//HOTEL_GAME_CLOSE_CMDID_VALUE 通知网络断开连接
                            Gshotel.CloseConnect.parseFrom(receivedFrame.getMessage().toByteArray());
                            log.debug("HotelCloseConnect:");

                            frame.setMessage(Gshotel.CloseConnectAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        }

                        // Acknowledged without parsing; the room and user bookkeeping happens in
                        // the logic's onGameClientEvent during dispatch.
                        case 1601: {//HOTEL_PLAYER_CHECKIN_CMDID_VALUE 玩家进入游戏房间
                            log.info("HotelPlayerCheckin:");
                            frame.setMessage(Gshotel.PlayerCheckinAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        }
                        case 1606: {//HOTEL_GAME_SETFRAMESYNCRATE_CMDID_VALUE 设置房间帧率
                            // Parsed and discarded, then acknowledged with status 200 under id
                            // 1607.
                            Gshotel.GSSetFrameSyncRateNotify.parseFrom(receivedFrame.getMessage().toByteArray());
                            frame.setMessage(Gshotel.GSSetFrameSyncRateAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        }
                        case 1610: { //HOTEL_GAME_FB_CMDID_VALUE 帧数据
                            // Both frame-broadcast commands get a GSFrameBroadcastAck with status
                            // 200, under ids 1611 and 1613.
                            frame.setMessage(Gshotel.GSFrameBroadcastAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        }
                        case 1612: { //HOTEL_GAME_FB_ACK ack FB
                            frame.setMessage(Gshotel.GSFrameBroadcastAck.newBuilder().setStatus(200).build().toByteString());
                            break;
                        }
                        case 3001: {//GSLoginReq CPId
                            Gsdirectory.GSLoginAck pack = Gsdirectory.GSLoginAck.newBuilder().setStatus(200).build();
                            // 3001 plus one is already 3002; the frame type is also switched to
                            // CpsService for the login acknowledgement.
                            frame.setCmdId(3002);
                            frame.setType(Simple.Package.FrameType.CpsService);
                            frame.setMessage(pack.toByteString());
                            break;
                        }


                        case 99999999: {
                            // answered with the same cmdId
                            frame.setCmdId(receivedFrame.getCmdId());
                            break;
                        }
                        // Unlisted commands are still answered, with the received payload and the
                        // id plus one.
                        default: {
                            log.debug("Server received -> frame.cmd:" + receivedFrame);
                            log.debug("TODO , GsHotel 和GsMVS的协议未实现");
                        }


                    }


                    if (1601 == receivedFrame.getCmdId()) {
                        log.info("GameServiceServerModel: responseObserver :" + responseObserver);
                    }
                    // The acknowledgement is written before dispatch, so anything the logic sends
                    // on this stream in response arrives after it.
                    responseObserver.onNext(frame.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    // Runs even when building the reply failed; an exception from the logic is
                    // caught here and only its cause is logged.
                    dispatchEvent(receivedFrame, responseObserver);
                } catch (Exception e) {
                    log.info("dispatchEvent err ,case by:" + e.getCause());

                }
            }

            @Override
            public void onError(Throwable throwable) {
                // An error with exactly this cancellation message is not logged; every other error
                // message is.
                if (!throwable.getMessage().equals("CANCELLED: cancelled before receiving half close")) {
                    log.info("Server:onError:" +
                            throwable.getMessage()
                    );
                }
            }

            @Override
            public void onCompleted() {
                log.info("Server:onCompleted");
                // Completes the response side when the client half-closes, which ends the call.
                responseObserver.onCompleted();
            }
        };
    }

    /**
     * 分发事件
     * dispatchEvent 里面，执行Logic的接口；filterCMD 中的命令不分发
     *
     * @param receivedFrame
     * @param responseObserver
     * @throws InvalidProtocolBufferException
     */
    private void dispatchEvent(Simple.Package.Frame receivedFrame,
                               StreamObserver<Simple.Package.Frame> responseObserver
    ) throws InvalidProtocolBufferException {

        boolean isFilter = false;
        // Every entry of filterCMD is checked; a match only skips the logic call, because the
        // reply was already written in onNext.
        for (int i : filterCMD) {
            if (receivedFrame.getCmdId() == i) {
                isFilter = true;
            }
        }

        if (!isFilter) {
            logic.onGameClientEvent(receivedFrame, responseObserver);
        }
    }


    /**
     * block the current thread.
     *
     * @throws InterruptedException
     * @throws IOException
     */
    public void blockForListening() throws InterruptedException, IOException {
        // start binds the port; awaitTermination then blocks the calling thread until the server
        // has terminated.
        this.server.start();
        this.server.awaitTermination();
    }

    /**
     * shutdown the server.
     */
    public void shutDown() {
        // shutdownNow also cancels calls in progress, which ends open streams and lets
        // blockForListening return.
        this.server.shutdownNow();
        log.info("[shutDown] " + this);

    }

}
