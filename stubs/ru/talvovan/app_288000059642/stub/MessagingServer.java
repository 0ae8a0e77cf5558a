// Stand-in for the messaging server, which can't be had (see the class comment).
package ru.talvovan.app_288000059642.stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the messaging server, for tests only; it is not the real server. It listens on the
 * loopback address at a port chosen at run time, serves one client at a time and speaks the client's
 * protocol: the 'R' greeting and hello numbers, the RSA exchange of the RC4 session key (checking
 * the HMAC-MD5 of the password under the client's srk), RC4 both ways, then pings, the status
 * and subscription requests (answered with an empty result) and chat messages, which it keeps with
 * the ids it gives them; deliver() pushes a message of another user to the client. Ints are
 * little-endian, as on the wire.
 */
public class MessagingServer implements Closeable {

    /** A chat message as the server took it. */
    public static class Message {
        public int from, to, serId, numId, date;
        public String text;
    }

    public final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
    public volatile String lastStatus;
    public volatile int sessions;
    /** Why the last connection ended, if it ended on a fault. */
    public volatile Exception failure;

    private final ServerSocket server;
    private final String password;
    private int lastNumId = 0;
    private volatile int clientUserId;
    private volatile Socket client;
    /** The connected client's encrypted stream; every write to it holds its lock. */
    private volatile OutputStream clientOut;

    public MessagingServer(String password) throws IOException {
        this.password = password;
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        client = s;
                        serve(s);
                    } catch (Exception e) {
                        failure = e;   // then wait for the next client
                    }
                }
            }
        }, "stand-in server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket s = client;
        if (s != null) s.close();
    }

    /**
     * Another user writes to the connected client: the message is pushed at once (type 32) with its
     * server ids, sender, type 4, date and addressee, then the text with the UTF-8 mark.
     */
    public Message deliver(int from, String text) throws IOException {
        OutputStream out = clientOut;
        if (out == null) throw new IOException("stand-in server: no client");
        Message m = new Message();
        m.from = from;
        m.to = clientUserId;
        m.text = text;
        m.serId = from;
        m.date = now();
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            m.numId = nextNumId();
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(32);
            packet.write(ints(24 + 3 + body.length, m.serId, m.numId, from, 4, m.date, m.to));
            packet.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            packet.write(body);
            out.write(packet.toByteArray());
            out.flush();
        }
        messages.add(m);
        return m;
    }

    private synchronized int nextNumId() {
        return ++lastNumId;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        in.readFully(b);
        return b;
    }

    private void serve(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        int webSessionId = ++sessions;

        out.write('R');
        out.write(ints(0, 0, webSessionId, 0, now()));
        out.flush();
        readInt(in);                 // client version
        int userId = readInt(in);
        readInt(in);                 // client port

        out.write(1);
        out.flush();
        readInt(in);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(65535)));
        KeyPair pair = gen.generateKeyPair();
        byte[] modulus = ((RSAPublicKey) pair.getPublic()).getModulus().toByteArray();
        if (modulus[0] == 0) modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
        out.write(6);
        out.write(ints(modulus.length));
        out.write(modulus);
        out.flush();

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] secret = rsa.doFinal(read(in, readInt(in)));
        // hex HMAC-MD5 of the password under the srk, the srk, then the 16-byte session key
        int half = (secret.length - 16) / 2;
        String hash = new String(secret, 0, half, StandardCharsets.UTF_8);
        byte[] srk = Arrays.copyOfRange(secret, half, 2 * half);
        byte[] key = Arrays.copyOfRange(secret, 2 * half, secret.length);
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(srk, "HmacMD5"));
        String expected = String.format("%032x", new BigInteger(1, mac.doFinal(password.getBytes(StandardCharsets.UTF_8))));
        if (!expected.equals(hash.toLowerCase(Locale.ROOT))) {
            out.write(3);
            out.write(ints(-4));      // wrong password
            out.flush();
            return;
        }
        out.write(8);
        out.write(ints(webSessionId));
        out.flush();

        Cipher dec = Cipher.getInstance("ARCFOUR");
        dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        Cipher enc = Cipher.getInstance("ARCFOUR");
        enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        clientUserId = userId;
        clientOut = new CipherOutputStream(out, enc);
        try {
            serveRequests(userId, new DataInputStream(new CipherInputStream(in, dec)), clientOut);
        } finally {
            clientOut = null;
        }
    }

    /** One reply a request: a ping gets 1, the others a header (type 30) naming the server ids. */
    private void serveRequests(int userId, DataInputStream in, OutputStream out) throws IOException {
        StringBuilder seen = new StringBuilder();
        while (true) {
            int type = in.read();
            if (type < 0) return;
            seen.append(type).append(' ');
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            switch (type) {
                case 1:                                     // ping
                    reply.write(1);
                    break;
                case 31: {                                  // a request with a payload
                    ByteBuffer p = ByteBuffer.wrap(read(in, readInt(in))).order(ByteOrder.LITTLE_ENDIAN);
                    int localSerId = p.getInt(), localNumId = p.getInt(), objId = p.getInt(), kind = p.getInt();
                    p.getInt();                             // client start time
                    p.getInt();                             // session
                    byte[] body = new byte[p.remaining()];
                    p.get(body);
                    int serId = 0, numId = 0;
                    if (kind == 1) {
                        lastStatus = new String(body, StandardCharsets.UTF_8);
                    } else if (kind == 4) {
                        Message m = new Message();
                        m.from = userId;
                        m.to = objId;
                        m.serId = serId = userId;
                        m.numId = numId = nextNumId();
                        m.date = now();
                        int skip = body.length >= 3 && body[0] == (byte) 0xEF && body[1] == (byte) 0xBB && body[2] == (byte) 0xBF ? 3 : 0;
                        m.text = new String(body, skip, body.length - skip, StandardCharsets.UTF_8);
                        messages.add(m);
                    }
                    reply.write(30);
                    reply.write(ints(localSerId, localNumId, now(), 0, serId, numId));
                    break;
                }
                case 34: {                                  // ask for a stream: ids, stream code, date
                    int localSerId = readInt(in), localNumId = readInt(in);
                    readInt(in);                            // the stream
                    readInt(in);
                    reply.write(30);
                    reply.write(ints(localSerId, localNumId, now(), 0, 0, 0));
                    break;
                }
                case 10:                                    // subscribe to a stream: its type, a parameter
                case 15:                                    // (15: the chat stream, since a date)
                case 29:
                    readInt(in);                            // the stream
                    readInt(in);
                    reply.write(30);
                    reply.write(ints(0, 0, now(), 0, 0, 0));
                    break;
                case 11:                                    // the same with the keys the client holds
                case 16:
                case 36:
                    readInt(in);                            // the stream
                    read(in, readInt(in));
                    reply.write(30);
                    reply.write(ints(0, 0, now(), 0, 0, 0));
                    break;
                case 30:                                    // the client took a pushed packet
                    read(in, 24);
                    continue;
                case 60:                                    // ask for the last messages: none are kept
                    read(in, 16);
                    reply.write(30);
                    reply.write(ints(0, 0, now(), 0, 0, 0));
                    break;
                case 49:                                    // subscribe to objects
                case 50:                                    // get objects: nothing is stored here
                    read(in, readInt(in));
                    reply.write(30);
                    reply.write(ints(0, 0, now(), 0, 0, 0));
                    break;
                default:
                    throw new IOException("stand-in server: no rule for packet type " + type + " after " + seen);
            }
            synchronized (out) {
                out.write(reply.toByteArray());
                out.flush();
            }
        }
    }
}
