/*
 * Stand-in for Andy, the desktop program that the joypad controls. It binds only on 127.0.0.1,
 * answers connection and keep-alive requests, prints one line for everything it receives, and
 * pushes video (JPEG frames it draws, or the VP8 frames of an IVF file) and audio (the frames of an
 * ADTS AAC file) as the connected controller asked for them.
 *
 * Usage: AndyStandIn [--port N] [--password NNNN] [--ivf FILE] [--adts FILE]
 */
package org.lorvetra.andy.standin;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.TextFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.protobuf.RemoteController.ConnectionReply;
import org.lorvetra.andy.protobuf.RemoteController.ConnectionRequest;
import org.lorvetra.andy.protobuf.RemoteController.ConnectionRequest.RemoteControllerInfo;
import org.lorvetra.andy.protobuf.RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat;
import org.lorvetra.andy.protobuf.RemoteController.JoypadTouch;
import org.lorvetra.andy.protobuf.RemoteController.KeepAlive;
import org.zeromq.SocketType;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class AndyStandIn {

    protected static final String HOST = "tcp://127.0.0.1";

    protected final ZMQ.Context context = ZMQ.context(1);
    protected final String password;
    protected final PrintStream out;
    protected final List<byte[]> vp8Frames;
    protected final List<byte[]> aacFrames;
    protected final List<Thread> threads = new ArrayList<>();
    protected final ConnectionReply.Endpoint endpoint;

    protected volatile boolean running = true;
    protected boolean authorized = false;
    // The controller whose streams are pushed; null while none is connected.
    protected volatile RemoteControllerInfo streaming;

    public AndyStandIn(int port, String password, List<byte[]> vp8Frames, List<byte[]> aacFrames, PrintStream out) {
        this.password = password;
        this.vp8Frames = vp8Frames;
        this.aacFrames = aacFrames;
        this.out = out;

        ZMQ.Socket control = bind(SocketType.REP, port);
        ZMQ.Socket keepAlive = bind(SocketType.REP, 0);
        ZMQ.Socket touches = bind(SocketType.PULL, 0);
        ZMQ.Socket sensors = bind(SocketType.PULL, 0);
        ZMQ.Socket locations = bind(SocketType.PULL, 0);
        ZMQ.Socket video = bind(SocketType.PUSH, 0);
        ZMQ.Socket audio = bind(SocketType.PUSH, 0);
        endpoint = ConnectionReply.Endpoint.newBuilder()
                .setKeepAlive(portOf(keepAlive)).setTouches(portOf(touches)).setSensors(portOf(sensors))
                .setLocations(portOf(locations)).setVideoStream(portOf(video)).setAudioStream(portOf(audio))
                .build();

        loop(control, new Handler() {
            public void handle(ZMQ.Socket socket) throws IOException {
                control(socket);
            }
        });
        loop(keepAlive, new Handler() {
            public void handle(ZMQ.Socket socket) throws IOException {
                keepAlive(socket);
            }
        });
        loop(touches, printing("touch", JoypadTouch.parser()));
        loop(sensors, printing("sensor", Input.Sensor.parser()));
        loop(locations, printing("location", Input.LocationSensor.parser()));
        loop(video, new Handler() {
            int frame = 0;

            public void handle(ZMQ.Socket socket) throws IOException {
                RemoteControllerInfo info = streaming;
                if (info != null && info.getVideoStreamFormat() == StreamFormat.JPEG) {
                    send(socket, drawJpeg(info.getWidth(), info.getHeight(), frame++), 1000 / fps(info));
                } else if (info != null && info.getVideoStreamFormat() == StreamFormat.VP8_ZMQ && !vp8Frames.isEmpty()) {
                    send(socket, vp8Frames.get(frame++ % vp8Frames.size()), 1000 / fps(info));
                } else {
                    frame = 0;
                    pause(50);
                }
            }
        });
        loop(audio, new Handler() {
            int frame = 0;

            public void handle(ZMQ.Socket socket) {
                RemoteControllerInfo info = streaming;
                if (info != null && info.getAudioStreamFormat() == StreamFormat.AAC_ADTS && !aacFrames.isEmpty()) {
                    // An AAC frame holds 1024 samples.
                    send(socket, aacFrames.get(frame++ % aacFrames.size()), 1024 * 1000 / Math.max(info.getAudioRate(), 1024));
                } else {
                    frame = 0;
                    pause(50);
                }
            }
        });
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 22789;
        String password = null;
        List<byte[]> vp8Frames = new ArrayList<>();
        List<byte[]> aacFrames = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--password")) {
                password = args[i + 1];
            } else if (args[i].equals("--ivf")) {
                vp8Frames = readIvfFrames(Files.readAllBytes(Paths.get(args[i + 1])));
            } else if (args[i].equals("--adts")) {
                aacFrames = readAdtsFrames(Files.readAllBytes(Paths.get(args[i + 1])));
            }
        }
        AndyStandIn standIn = new AndyStandIn(port, password, vp8Frames, aacFrames, System.out);
        System.out.println("Andy stand-in listening on " + HOST + ":" + port);
        standIn.join();
    }

    /**
     * IVF: a 32-byte file header, then per frame a 12-byte header whose first 4 bytes are the
     * frame's size, little-endian.
     */
    public static List<byte[]> readIvfFrames(byte[] file) {
        List<byte[]> frames = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        int position = 32;
        while (position + 12 <= file.length) {
            int size = buffer.getInt(position);
            position += 12;
            frames.add(Arrays.copyOfRange(file, position, position + size));
            position += size;
        }
        return frames;
    }

    /**
     * ADTS: each frame starts with a header holding the whole frame's 13-bit length.
     */
    public static List<byte[]> readAdtsFrames(byte[] file) {
        List<byte[]> frames = new ArrayList<>();
        int position = 0;
        while (position + 7 <= file.length) {
            int length = ((file[position + 3] & 0x03) << 11) | ((file[position + 4] & 0xFF) << 3) | ((file[position + 5] & 0xE0) >> 5);
            frames.add(Arrays.copyOfRange(file, position, position + length));
            position += length;
        }
        return frames;
    }

    public void close() throws InterruptedException {
        running = false;
        context.term();
        join();
    }

    /** Waits until every socket thread has ended. */
    public void join() throws InterruptedException {
        for (Thread thread : threads) {
            thread.join();
        }
    }

    protected void control(ZMQ.Socket socket) throws InvalidProtocolBufferException {
        ConnectionRequest request = ConnectionRequest.parseFrom(socket.recv());
        print("control", request);
        ConnectionReply.Builder reply = ConnectionReply.newBuilder();
        if (request.getType() == ConnectionRequest.Type.DISCONNECT) {
            authorized = false;
            streaming = null;
            reply.setType(ConnectionReply.Type.OK);
        } else {
            if (request.getType() == ConnectionRequest.Type.AUTHORIZE && password != null && password.equals(request.getPassword())) {
                authorized = true;
            }
            if (password == null || authorized) {
                streaming = request.getRemoteControllerInfo();
                reply.setType(ConnectionReply.Type.OK).setEndpoint(endpoint);
            } else {
                reply.setType(ConnectionReply.Type.AUTHORIZE);
            }
        }
        socket.send(reply.build().toByteArray(), 0);
    }

    protected void keepAlive(ZMQ.Socket socket) throws InvalidProtocolBufferException {
        KeepAlive request = KeepAlive.parseFrom(socket.recv());
        print("keepalive", request);
        long now = System.nanoTime();
        KeepAlive reply = KeepAlive.newBuilder()
                .setPlayerTime(now)
                .setRcTime(request.getRcTime())
                .setPlayerRoundtripTime(request.getPlayerTime() == 0 ? 0 : now - request.getPlayerTime())
                .setRcRoundtripTime(request.getRcRoundtripTime())
                .setType(KeepAlive.Type.OK)
                .build();
        socket.send(reply.toByteArray(), 0);
    }

    protected static byte[] drawJpeg(int width, int height, int frame) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, width, height);
        // The frame counter, drawn as a bar that moves across the image.
        graphics.setColor(Color.ORANGE);
        graphics.fillRect((frame * 8) % Math.max(width, 1), 0, 8, height);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    protected static int fps(RemoteControllerInfo info) {
        return info.getVideoFps() > 0 ? info.getVideoFps() : 15;
    }

    protected void send(ZMQ.Socket socket, byte[] data, long periodMs) {
        socket.send(data, 0);
        pause(periodMs);
    }

    protected static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected ZMQ.Socket bind(SocketType type, int port) {
        ZMQ.Socket socket = context.socket(type);
        socket.setLinger(0);
        socket.setSendTimeOut(100);
        if (port == 0) {
            socket.bindToRandomPort(HOST);
        } else {
            socket.bind(HOST + ":" + port);
        }
        return socket;
    }

    protected static int portOf(ZMQ.Socket socket) {
        String address = socket.getLastEndpoint();
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }

    protected void print(String socket, MessageOrBuilder message) {
        out.println(socket + ": " + TextFormat.shortDebugString(message));
    }

    /** Prints each message that a PULL socket receives after its sender's identity. */
    protected Handler printing(final String socket, final Parser<? extends MessageOrBuilder> parser) {
        return new Handler() {
            public void handle(ZMQ.Socket pull) throws IOException {
                pull.recv(); // the sender's identity
                print(socket, parser.parseFrom(pull.recv()));
            }
        };
    }

    protected void loop(final ZMQ.Socket socket, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (running) {
                        handler.handle(socket);
                    }
                } catch (ZMQException e) {
                    // The context was terminated.
                } catch (Exception e) {
                    e.printStackTrace(out);
                } finally {
                    socket.close();
                }
            }
        };
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    protected interface Handler {
        void handle(ZMQ.Socket socket) throws IOException;
    }
}
