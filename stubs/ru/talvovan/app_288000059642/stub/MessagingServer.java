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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the messaging server, for tests only; it is not the real server. It listens on the
 * loopback address at a port chosen at run time, serves one client at a time and speaks the client's
 * protocol: the 'R' greeting and hello numbers, the RSA exchange of the RC4 session key (checking
 * the HMAC-MD5 of the password under the client's srk: the account's own when a portal joined it,
 * PortalServer.join), RC4 both ways, then pings, the status
 * request, and the subscriptions, which it answers from what it keeps per account: the contact
 * list and groups, chat messages, forums (and channels) and their posts, other catalog elements (e.g.
 * services, and the joined portal's settings), the account's subscriptions, marks, notes, notifications and online tables, each with the ids it gives
 * them. Changes it is given go out to the connected client; deliver() pushes a message of another
 * user to it. Ints are little-endian, as on the wire.
 */
public class MessagingServer implements Closeable {

    /**
     * An item the server keeps with the ids it gave it: a chat message (to = the addressee), a forum
     * post (to = the forum), a mark, note, notification or online table batch (to = the account, type = its kind).
     */
    public static class Message {
        public int from, to, serId, numId, date;
        /** Its type code (4 for a chat message); read: the addressee has read it. */
        public int type = 4;
        public volatile boolean read;
        public String text;
        /** A forum post's subject, catalog (9 a forum, 4 a channel) and thread (root and parent post ids). */
        public String subject;
        public int forumCat = 9;
        public int rootSerId, rootNumId, parentSerId, parentNumId;
        /** A change of a post (record 22): the ids of the post it changes. */
        public int editSerId, editNumId;
        /** The body as a client sent it, served back as it is. */
        byte[] body;
    }

    /** Type codes (sub type << 16 | base) of the kinds the server keeps for an account. */
    public static final int CONTACTS = (1 << 16) | 3, MARKS = (99 << 16) | 9, NOTES = (61 << 16) | 4,
            NOTIFICATIONS = (50 << 16) | 9, SUBSCRIPTIONS = (36 << 16) | 5;

    /** Chat messages, sent and delivered, in order. */
    public final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
    /** Forum posts of every forum, in order. */
    public final List<Message> posts = Collections.synchronizedList(new ArrayList<Message>());
    /** Marks, notes and notifications of every account, in order. */
    public final List<Message> items = Collections.synchronizedList(new ArrayList<Message>());
    /** Forum names by id. */
    public final Map<Integer, String> forums = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());
    /** Other catalog elements (e.g. channels and services, catalog 4) by "catalog:id": their name and content. */
    public final Map<String, String[]> elements = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
    /** Organisation group names (catalog 1) by id, e.g. the account's own group from the sign-in answer. */
    public final Map<Integer, String> groups = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());
    /** Each account's objects (the contact list and the object stores) by account, then type code. */
    private final Map<Integer, Map<Integer, String>> objects = new LinkedHashMap<Integer, Map<Integer, String>>();
    /** The change date of each object, by "account:type code". */
    private final Map<String, Integer> changed = new LinkedHashMap<String, Integer>();
    /** The objects each account's client subscribed to (49), as "subscriber:type code:account", e.g. a contact's status and note. */
    private final Set<String> subscribed = Collections.synchronizedSet(new HashSet<String>());
    /** Set when a client signed out on all devices (the offline request, type 2). */
    public volatile boolean signedOutEverywhere;
    public volatile String lastStatus;
    public volatile int sessions;
    /** The account of each session id the server gave (the hello's webSessionId), which a later connection may resume (25). */
    private final Map<Integer, Integer> sessionAccounts = Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>());
    /** Why the last connection ended, if it ended on a fault. */
    public volatile Exception failure;

    private final ServerSocket server;
    private final String password;
    /** The portal of the same server side (PortalServer.join): it holds the accounts' session passwords and names. */
    volatile PortalServer portal;
    private int lastNumId = 0;
    private volatile int clientUserId;
    private volatile Socket client;
    /** The connected client's encrypted stream; every write to it holds its lock. */
    private volatile OutputStream clientOut;

    /** A server whose accounts all sign in with this session password, until a portal holds them (PortalServer.join). */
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

    /** Drops the connected client's connection from the server side (a reset); the server goes on listening. */
    public void drop() throws IOException {
        client.setSoLinger(true, 0);
        client.close();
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
        m.serId = 1;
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

    /** Adds an empty contact group to the account's contact list, unless it has one with this id. */
    public synchronized void addGroup(int account, int groupId, String name) {
        String list = contacts(account);
        if (!list.contains("[ID=" + groupId + ";]"))
            putObject(account, CONTACTS, list + "[ID=" + groupId + ";]" + name + "\n");
    }

    /** Puts a user with the name shown for him into a group of the account's contact list. */
    public synchronized void addContact(int account, int groupId, int userId, String shownName) {
        addGroup(account, groupId, "Group " + groupId);
        String list = contacts(account), header = "[ID=" + groupId + ";]";
        int end = list.indexOf('\n', list.indexOf(header)) + 1;
        putObject(account, CONTACTS, list.substring(0, end) + userId + "=" + shownName + "\n" + list.substring(end));
    }

    /** The account's contact list as the server serves it ("[ID=g;]name" lines, each followed by "user=name" lines). */
    public synchronized String contacts(int account) {
        String list = object(account, CONTACTS);
        return list == null ? "" : list;
    }

    /**
     * Sets one of the account's objects (contact list, an object store, status 1, public note 2) by its type code; a client
     * of that account, or one subscribed to the object (49), that is connected gets the new content at once (type 32), as another device's
     * change reaches it.
     */
    public void putObject(int account, int code, String content) {
        byte[] record;
        synchronized (this) {
            store(account, code, content);
            record = objectRecord(account, code);
        }
        push(subscribed.contains(clientUserId + ":" + code + ":" + account) ? clientUserId : account, record);
    }

    /** Sends a record to the account's connected client at once (type 32), as a change made elsewhere reaches it. */
    private void push(int account, byte[] record) {
        OutputStream out = clientOut;
        if (out == null || account != clientUserId) return;
        try {
            synchronized (out) {
                out.write(32);
                out.write(record);
                out.flush();
            }
        } catch (IOException e) {
            failure = e;
        }
    }

    /** Keeps the object with a change date later than the one it had, so that a client takes it as newer. */
    private synchronized void store(int account, int code, String content) {
        Map<Integer, String> own = objects.get(account);
        if (own == null) objects.put(account, own = new LinkedHashMap<Integer, String>());
        own.put(code, content);
        Integer last = changed.get(account + ":" + code);
        changed.put(account + ":" + code, last == null || last < now() ? now() : last + 1);
    }

    /** The account's object as a record: no ids, the account as sender, its type code and change date. */
    private synchronized byte[] objectRecord(int account, int code) {
        String content = object(account, code);
        if (content == null) return null;
        Message m = new Message();
        m.type = code;
        m.from = account;
        m.date = changed.get(account + ":" + code);
        try {
            return record(m, utf8(content));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One of the account's objects by its type code, or null. */
    public synchronized String object(int account, int code) {
        Map<Integer, String> own = objects.get(account);
        return own == null ? null : own.get(code);
    }

    /** A message from one user to another that the server already holds: it is chat history. */
    public Message addMessage(int from, int to, String text) {
        Message m = keep(4, from, to, text);
        messages.add(m);
        return m;
    }

    /** Adds a forum (a channel) the users can read. */
    public void addForum(int forumId, String name) {
        forums.put(forumId, name);
    }

    /** Adds or changes an element of a catalog (e.g. a service: catalog 4, its content the tagged fields is_app, app_name, app_url);
     *  a connected client gets it at once, as the catalog elements' stream (1006) serves it. */
    public void addElement(int catalog, int id, String name, String content) throws IOException {
        elements.put(catalog + ":" + id, new String[]{name, content});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[20]);
        element(b, id, catalog, name, card(catalog, id, content));
        push(clientUserId, elementsRecord(clientUserId, b));
    }

    /** A record of the catalog elements' stream (1006) to the account, holding the elements written after its 20-byte head. */
    private byte[] elementsRecord(int userId, ByteArrayOutputStream elements) throws IOException {
        Message m = keep(1006, 0, userId, "");
        m.type = (1006 << 16) | 10;
        return record(m, elements.toByteArray());
    }

    /** The account follows an element in a role (e.g. "member"): it joins the account's subscriptions object ("catalog:id=role;date=d;" lines). */
    public synchronized void subscribe(int account, int catalog, int id, String role) {
        String list = object(account, SUBSCRIPTIONS);
        putObject(account, SUBSCRIPTIONS, (list == null ? "" : list) + catalog + ":" + id + "=" + role + ";date=" + now() + ";\n");
    }

    /**
     * The account follows (on) or stops following an element: its line joins or leaves the account's
     * subscriptions object. False when it already did (or did not).
     */
    public synchronized boolean follow(int account, int catalog, int id, boolean on) {
        String list = object(account, SUBSCRIPTIONS), had = list == null ? "" : list, line = catalog + ":" + id + "=";
        String without = had.replaceAll("(?m)^" + Pattern.quote(line) + ".*\n", "");
        if (without.equals(had) != on) return false;
        putObject(account, SUBSCRIPTIONS, on ? had + line + "subscriber;date=" + now() + ";\n" : without);
        return true;
    }

    /** A user posts to a forum: the post is kept with its ids; a connected client gets it at once and with the forum's stream. */
    public Message post(int forumId, int from, String text) throws IOException {
        return post(9, forumId, from, text);
    }

    /** The same in a forum of the given catalog (4: a channel, 2: a user's feed). */
    public Message post(int forumCat, int forumId, int from, String text) throws IOException {
        return change(forumCat, forumId, from, text, null);
    }

    /** Its author changes a post (PortalServer: a material's page): the change (record 22 naming the post) is kept and sent as a post is. */
    Message change(Message post, String text) throws IOException {
        return change(post.forumCat, post.to, post.from, text, post);
    }

    private Message change(int forumCat, int forumId, int from, String text, Message post) throws IOException {
        Message m = keep(104, from, forumId, text);
        m.forumCat = forumCat;
        if (post != null) {
            m.editSerId = post.serId;
            m.editNumId = post.numId;
        }
        posts.add(m);
        push(clientUserId, record(m, forumBody(m)));
        return m;
    }

    /** The posts of one forum, oldest first. */
    public List<Message> posts(int forumId) {
        return select(posts, -1, forumId);
    }

    /** Gives the account a new mark (record 23) with this text on an element of a catalog. */
    public Message addMark(int account, int catalog, int elementId, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{1, 1, 33, 23});
        b.write(new byte[16]);
        b.write(ints(catalog, elementId));
        b.write(new byte[]{0, 0});                  // send type, flag
        b.write(ints(0));                           // remind date
        b.write(counted(text));
        b.write(ints(0));                           // folder
        return give(MARKS, account, text, b.toByteArray());
    }

    /** Deletes one of the account's marks (record 24 naming its ids), as on another device. */
    public Message deleteMark(int account, Message mark) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{1, 1, 33, 24});
        b.write(new byte[16]);
        b.write(ints(mark.serId, mark.numId));
        return give(MARKS, account, "", b.toByteArray());
    }

    /** Gives the account a new note (record 122) with its id, name and text. */
    public Message addNote(int account, int noteId, String name, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{1, 1, 0, 122});
        b.write(ints(noteId, now() - 1262304000));  // the date counts from 2010
        b.write(counted(name));
        b.write(1);                                 // content type
        b.write(counted(text));
        return give(NOTES, account, text, b.toByteArray());
    }

    /** Deletes one of the account's notes (record 124 naming its id), as on another device. */
    public Message deleteNote(int account, int noteId) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{1, 1, 0, 124});
        b.write(ints(noteId));
        return give(NOTES, account, "", b.toByteArray());
    }

    /** A portal notification (record 21) for the account, its content (tagged fields) as the portal makes it, dated
     *  (eventdatestart) when it is sent; new (status 0). */
    public Message notify(int account, String json) throws IOException {
        Message m = keep(NOTIFICATIONS, account, account, json);
        m.text = json += "<eventdatestart>" + m.date + "</eventdatestart>";   // the portal dates what it sends
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{1, 1, 0, 21});
        b.write(ints(0, 0, m.serId, m.numId));      // uid
        b.write(ints(0, 0, m.serId, m.numId));      // sid
        b.write(ints(0));
        b.write(counted(json));
        m.body = b.toByteArray();
        items.add(m);
        push(account, record(m, m.body));
        return m;
    }

    /** The account's items of one kind (MARKS, NOTES, NOTIFICATIONS), oldest first. */
    public List<Message> items(int account, int type) {
        return select(items, type, account);
    }

    /** Keeps an item the server gives the account and pushes it to the account's connected client. */
    private Message give(int type, int account, String content, byte[] body) throws IOException {
        Message m = addItem(type, account, content, body);
        push(account, record(m, body));
        return m;
    }

    private Message addItem(int type, int account, String content, byte[] body) {
        Message m = keep(type, account, account, content);
        m.body = body;
        items.add(m);
        return m;
    }

    /** The kept mark that a change (22), flag and reminder change (31) or delete (24) names by its ids, or the kept note with the note id of a note record (122, 123). */
    private Message keptItem(int kind, int account, int serId, int numId, byte[] body) {
        for (Message m : items(account, kind))
            if (kind == MARKS ? (body[3] == 22 || body[3] == 31 || body[3] == 24) && m.serId == serId && m.numId == numId
                    : ByteBuffer.wrap(m.body).getInt(4) == ByteBuffer.wrap(body).getInt(4)) return m;
        return null;
    }

    private Message keep(int type, int from, int to, String text) {
        Message m = new Message();
        m.type = type;
        m.from = from;
        m.to = to;
        m.text = text;
        m.serId = 1;                                // the server's number, not the sender's: with numId
        m.numId = nextNumId();                      // counting up, items of one second keep their order
        m.date = now();
        return m;
    }

    private static List<Message> select(List<Message> list, int type, int to) {
        List<Message> result = new ArrayList<Message>();
        synchronized (list) {
            for (Message m : list)
                if ((type < 0 || m.type == type) && m.to == to) result.add(m);
        }
        return result;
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
        PortalServer accounts = portal;
        String password = accounts == null ? this.password : accounts.sessionPassword(userId);
        String expected = password == null ? null : String.format("%032x", new BigInteger(1, mac.doFinal(password.getBytes(StandardCharsets.UTF_8))));
        if (!hash.toLowerCase(Locale.ROOT).equals(expected)) {
            out.write(3);
            out.write(ints(-4));      // wrong password
            out.flush();
            return;
        }
        out.write(8);
        out.write(ints(webSessionId));
        out.flush();
        sessionAccounts.put(webSessionId, userId);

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

    /** A packet of a stream: its length, the ids, sender, type, date and addressee, then the body. */
    private static byte[] record(Message m, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(ints(24 + body.length, m.serId, m.numId, m.from, m.type, m.date, m.type == 4 ? m.to : 0));
        b.write(body);
        return b.toByteArray();
    }

    private static byte[] utf8(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[t.length + 3];
        b[0] = (byte) 0xEF; b[1] = (byte) 0xBB; b[2] = (byte) 0xBF;
        System.arraycopy(t, 0, b, 3, t.length);
        return b;
    }

    private static byte[] counted(String text) throws IOException {
        byte[] t = text.isEmpty() ? new byte[0] : utf8(text);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(ints(t.length));
        b.write(t);
        return b.toByteArray();
    }

    /** The body of a forum post as the forum stream carries it: the record mark (22 for a change), the forum, thread ids, subject and text, then a change's post ids. */
    private static byte[] forumBody(Message m) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        boolean change = m.editSerId != 0 || m.editNumId != 0;
        b.write(new byte[]{0, 0, 0, (byte) (change ? 22 : 23)});
        b.write(new byte[16]);
        b.write(ints(m.to, m.forumCat, m.rootSerId, m.rootNumId, m.parentSerId, m.parentNumId));
        b.write(counted(m.subject == null ? "" : m.subject));
        b.write(counted(m.text));
        if (change) b.write(ints(m.editSerId, m.editNumId));
        return b.toByteArray();
    }

    /** A catalog record (table 2) of an element: its id, catalog, name and content. */
    private static void element(ByteArrayOutputStream b, int id, int catalog, String name, String content) throws IOException {
        byte[] n = utf8(name), c = content.isEmpty() ? new byte[0] : utf8(content);
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        e.write(ints(id, catalog, n.length, c.length));
        e.write(n);
        e.write(c);
        b.write(new byte[]{1, 2, (byte) e.size(), (byte) (e.size() >> 8)});
        b.write(e.toByteArray());
    }

    /** An element's content as served: a user's card names his organisation (gr_id) as the joined portal holds it. */
    private String card(int catalog, int id, String content) {
        PortalServer registry = portal;
        int group = catalog == 2 && registry != null ? registry.groupOf(id) : 0;
        if (group == 0) return content;
        return content.contains("<edit>") ? content.replace("<edit>", "<edit><gr_id>" + group + "</gr_id>") : "<edit><gr_id>" + group + "</gr_id></edit>" + content;
    }

    /** What the server knows of an element the client asks about (40/41): users by their names at the portal or in contact lists
     *  (with feed_enabled when their feed holds posts, and an account's organisation), forums, groups, other elements. */
    private byte[] elements(int serId, int numId, ByteBuffer asked) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[20]);
        while (asked.remaining() >= 12) {
            int id = asked.getInt(), catalog = asked.getInt();
            asked.getInt();
            PortalServer registry = portal;
            String name = catalog == 9 ? forums.get(id) : catalog == 1 ? groups.get(id) : catalog == 2 && registry != null ? registry.userName(id) : null, content = "";
            String[] other = elements.get(catalog + ":" + id);
            // an organisation as the joined portal holds it: its title and the fields the app names it by
            if (other == null && catalog == 1 && registry != null) other = registry.organisationElement(id);
            if (other != null) {
                name = other[0];
                content = other[1];
            }
            synchronized (this) {
                for (Map<Integer, String> own : objects.values()) {
                    String list = own.get(CONTACTS);
                    int at = list == null ? -1 : list.indexOf("\n" + id + "=");
                    String listed = at < 0 ? "" : list.substring(at + 2 + String.valueOf(id).length()).split("\n", 2)[0];
                    // a bare row (a contact moved into a new group) names no one
                    if (catalog == 2 && !listed.isEmpty()) name = listed;
                }
            }
            // a user whose feed (forum catalog 2, his id) holds posts has a channel
            if (catalog == 2)
                for (Message m : posts(id))
                    if (m.forumCat == 2) {
                        content += "<feed_enabled>1</feed_enabled>";
                        break;
                    }
            if (name != null) element(b, id, catalog, name, card(catalog, id, content));
        }
        byte[] body = b.toByteArray();
        body[3] = 40;
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(32);
        packet.write(ints(24 + body.length, serId, numId, 0, (1006 << 16) | 10, now(), 0));
        packet.write(body);
        return packet.toByteArray();
    }

    /** The records a stream of the given type code serves the account, after the given date. */
    private List<byte[]> stream(int userId, int code, int since) throws IOException {
        List<byte[]> records = new ArrayList<byte[]>();
        if (code == 4) {
            for (Message m : snapshot(messages))
                if ((m.from == userId || m.to == userId) && m.date >= since) records.add(record(m, utf8(m.text)));
        } else if (code == 104 || code == ((104 << 16) | 9)) {
            for (Message m : snapshot(posts)) if (m.date >= since) records.add(record(m, forumBody(m)));
        } else if (code == 1006) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(new byte[20]);
            synchronized (forums) {
                for (Map.Entry<Integer, String> f : forums.entrySet()) element(b, f.getKey(), 9, f.getValue(), "");
            }
            synchronized (elements) {
                for (Map.Entry<String, String[]> e : elements.entrySet()) {
                    String[] key = e.getKey().split(":");
                    int catalog = Integer.parseInt(key[0]), id = Integer.parseInt(key[1]);
                    element(b, id, catalog, e.getValue()[0], card(catalog, id, e.getValue()[1]));
                }
            }
            PortalServer registry = portal;
            // the settings (catalog 7) of the joined portal: its links, e.g. where an organisation is registered
            if (registry != null) element(b, 2, 7, "REALTY_URLS", registry.settings());
            if (!forums.isEmpty() || !elements.isEmpty() || registry != null) records.add(elementsRecord(userId, b));
        } else {
            for (Message m : snapshot(items))
                if (m.to == userId && (m.type == code || (m.type >>> 16) == code)) records.add(record(m, m.body != null ? m.body : utf8(m.text)));
        }
        return records;
    }

    private static String text(byte[] body) {
        int skip = body.length >= 3 && body[0] == (byte) 0xEF && body[1] == (byte) 0xBB && body[2] == (byte) 0xBF ? 3 : 0;
        return new String(body, skip, body.length - skip, StandardCharsets.UTF_8);
    }

    private static String text(ByteBuffer b) {
        byte[] t = new byte[b.getInt()];
        b.get(t);
        return text(t);
    }

    private static List<Message> snapshot(List<Message> list) {
        synchronized (list) {
            return new ArrayList<Message>(list);
        }
    }

    /** The account objects asked for by (type code, id, change date) triples, as records; an online table's are pushed. A subscription (49) keeps what it names. */
    private List<byte[]> objects(ByteBuffer asked, boolean subscribe) throws IOException {
        List<byte[]> records = new ArrayList<byte[]>();
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        while (asked.remaining() >= 12) {
            int code = asked.getInt(), id = asked.getInt(), since = asked.getInt();
            if ((code & 0xFFFF) == 15) {            // an online table: the batches kept after the date, else an empty one (the client then sends its own)
                List<Message> batches = new ArrayList<Message>();
                for (Message m : items(id, code)) if (m.date > since) batches.add(m);
                if (batches.isEmpty()) batches.add(keep(code, id, id, ""));
                for (Message m : batches) tables.write(record(m, m.body != null ? m.body : new byte[0]));
                continue;
            }
            if (subscribe) subscribed.add(clientUserId + ":" + code + ":" + id);
            byte[] record = objectRecord(id, code);
            if (record != null) records.add(record);
        }
        // the tables come pushed in a batch of objects (type 0), which starts the client's online tables
        if (tables.size() > 0) push(clientUserId, record(keep(0, 0, 0, ""), tables.toByteArray()));
        return records;
    }

    /** Sends the records as data packets of the request's own type (each taken with a 1), then the closing header. */
    private static void answer(DataInputStream in, OutputStream out, int type, List<byte[]> records) throws IOException {
        synchronized (out) {
            if (!records.isEmpty()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (byte[] r : records) body.write(r);
                out.write(type);
                out.write(ints(body.size()));
                out.write(body.toByteArray());
                out.flush();
                int taken = in.read();
                if (taken != 1) throw new IOException("stand-in server: data packet of type " + type + " not taken: " + taken);
            }
            out.write(30);
            out.write(ints(0, 0, now(), 0, 0, 0));
            out.flush();
        }
    }

    /** One reply a request: a ping gets 1, a stream its records and a header (type 30), a sent item a header naming its server ids. */
    private void serveRequests(int userId, DataInputStream in, OutputStream out) throws IOException {
        StringBuilder seen = new StringBuilder();
        while (true) {
            int type = in.read();
            if (type < 0) return;
            seen.append(type).append(' ');
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] pushed = null;                           // a forum post or an object a client sent, after the reply
            switch (type) {
                case 1:                                     // ping
                    reply.write(1);
                    break;
                case 2:                                     // offline on all devices: code, two params
                    read(in, 12);
                    signedOutEverywhere = true;
                    synchronized (out) {
                        out.write(3);
                        out.write(ints(0));
                        out.flush();
                    }
                    return;
                case 31: {                                  // a request with a payload
                    ByteBuffer p = ByteBuffer.wrap(read(in, readInt(in))).order(ByteOrder.LITTLE_ENDIAN);
                    int localSerId = p.getInt(), localNumId = p.getInt(), objId = p.getInt(), kind = p.getInt();
                    p.getInt();                             // client start time
                    p.getInt();                             // session
                    byte[] body = new byte[p.remaining()];
                    p.get(body);
                    Message m = null;
                    if (kind == 1) {
                        lastStatus = new String(body, StandardCharsets.UTF_8);
                        store(userId, 1, lastStatus);      // the account's status object, as its contacts ask for it
                    } else if (kind != MARKS && body.length > 20 && body[0] == 1 && body[1] == 1 && body[2] == 33) {
                        // a forum post or (record 22) a change of one: the record mark, the sender's group, then forum,
                        // thread and texts, a change then the ids of the post it changes
                        ByteBuffer f = ByteBuffer.wrap(body, 21, body.length - 21).order(ByteOrder.LITTLE_ENDIAN);
                        m = keep(104, kind, f.getInt(), "");
                        m.type = (104 << 16) | 9;
                        m.forumCat = f.getInt();
                        m.rootSerId = f.getInt();
                        m.rootNumId = f.getInt();
                        m.parentSerId = f.getInt();
                        m.parentNumId = f.getInt();
                        m.subject = text(f);
                        m.text = text(f);
                        if (body[3] == 22) {
                            m.editSerId = f.getInt();
                            m.editNumId = f.getInt();
                        }
                        posts.add(m);
                        pushed = record(m, forumBody(m));
                    } else if (kind == 4) {
                        m = keep(4, userId, objId, text(body));
                        messages.add(m);
                    } else if (kind == MARKS || kind == NOTES) { // an item of a stored kind: marks, notes
                        m = keptItem(kind, userId, localSerId, localNumId, body);
                        if (m == null) m = addItem(kind, userId, text(body), body);
                        else if (body[3] == 24) items.remove(m);  // a mark's delete removes it
                        else if (body[3] == 31) {               // its flag and reminder date take their places in the mark
                            System.arraycopy(body, 28, m.body, 29, 5);
                            m.date = now();
                        } else {                                // a change takes its place under its ids
                            m.body = body;
                            m.text = text(body);
                            m.date = now();
                        }
                    } else if ((kind & 0xFFFF) == 15) {     // a batch of an online table (15:123, the chat favourites): kept beside the earlier ones
                        m = addItem(kind, objId, "", body);
                    } else if (kind != 0) {                 // an object of the account, of any kind, which goes back to the client as stored
                        store(objId, kind, text(body));
                        pushed = objectRecord(objId, kind);
                    }
                    reply.write(30);
                    reply.write(ints(localSerId, localNumId, now(), 0, m == null ? 0 : m.serId, m == null ? 0 : m.numId));
                    break;
                }
                case 25: {                                  // resume a session the server gave the account: its id
                    Integer owner = sessionAccounts.get(readInt(in));
                    if (owner != null && owner == userId) {
                        reply.write(1);                     // the connection goes on as that session
                        break;
                    }
                    synchronized (out) {
                        out.write(2);                       // refused: error, two params; the client sends type and error back
                        out.write(ints(-5, 0, 0));
                        out.flush();
                        read(in, 5);
                    }
                    continue;
                }
                case 34: {                                  // ask for a stream: ids, stream code, date
                    int localSerId = readInt(in), localNumId = readInt(in);
                    readInt(in);                            // the stream
                    readInt(in);
                    reply.write(30);
                    reply.write(ints(localSerId, localNumId, now(), 0, 0, 0));
                    break;
                }
                case 10:                                    // subscribe to a stream: its type code, a date
                case 15:                                    // (15: the chat stream, 29: a stream of base 4)
                case 29: {
                    int code = readInt(in), since = readInt(in);
                    answer(in, out, type, stream(userId, code, since));
                    continue;
                }
                case 11:                                    // the same with the keys the client holds
                case 16:
                case 36: {
                    int code = readInt(in);
                    read(in, readInt(in));
                    answer(in, out, type, stream(userId, code, 0));
                    continue;
                }
                case 27: {                                  // one message by its ids
                    read(in, 4);
                    int serId = readInt(in), numId = readInt(in);
                    List<byte[]> found = new ArrayList<byte[]>();
                    for (Message m : snapshot(messages))
                        if (m.serId == serId && m.numId == numId) found.add(record(m, utf8(m.text)));
                    answer(in, out, type, found);
                    continue;
                }
                case 19:                                    // forum history: type, a date, a flag, how many, then the forum and its catalog:
                case 59: {                                  // the last posts before the date (59: type, dates from and to: the posts between)
                    int code = readInt(in), from = type == 59 ? readInt(in) : 0, to = readInt(in);
                    if (type == 19) readInt(in);
                    int count = type == 19 ? readInt(in) : Integer.MAX_VALUE, forum = readInt(in), forumCat = readInt(in);
                    List<byte[]> found = new ArrayList<byte[]>();
                    for (Message m : posts(forum))
                        if (m.forumCat == forumCat && m.date >= from && (type == 19 ? m.date < to : m.date <= to)) found.add(record(m, forumBody(m)));
                    answer(in, out, type, code == 104 ? found.subList(Math.max(0, found.size() - count), found.size()) : found.subList(0, 0));
                    continue;
                }
                case 38: {                                  // a conversation's history: the peer, the stream, a date, a mask, how many
                    int peer = readInt(in);
                    readInt(in);
                    int before = readInt(in);
                    readInt(in);
                    int count = readInt(in);
                    List<byte[]> found = new ArrayList<byte[]>();
                    for (Message m : snapshot(messages))
                        if ((m.from == userId && m.to == peer || m.from == peer && m.to == userId) && m.date < before)
                            found.add(record(m, utf8(m.text)));
                    answer(in, out, type, found.subList(Math.max(0, found.size() - count), found.size()));
                    continue;
                }
                case 30:                                    // the client took a pushed packet
                    read(in, 24);
                    continue;
                case 60:                                    // the last messages of each conversation
                    read(in, 16);
                    answer(in, out, type, stream(userId, 4, 0));
                    continue;
                case 49:                                    // subscribe to objects: (type code, id, date) triples
                case 50: {                                  // get objects
                    byte[] asked = read(in, readInt(in));
                    ByteBuffer b = ByteBuffer.wrap(asked).order(ByteOrder.LITTLE_ENDIAN);
                    b.position((asked.length - 16) % 12 == 0 ? 16 : 8);
                    answer(in, out, type, objects(b, type == 49));
                    continue;
                }
                case 40:                                    // elements the client does not know
                case 41: {
                    ByteBuffer b = ByteBuffer.wrap(read(in, readInt(in))).order(ByteOrder.LITTLE_ENDIAN);
                    int serId = b.getInt(), numId = b.getInt();
                    reply.write(30);
                    reply.write(ints(serId, numId, now(), 0, 0, 0));
                    reply.write(elements(serId, numId, b));
                    break;
                }
                default:
                    throw new IOException("stand-in server: no rule for packet type " + type + " after " + seen);
            }
            synchronized (out) {
                out.write(reply.toByteArray());
                out.flush();
            }
            // the forum's live client (this one: one client at a time) gets the post as it gets every post
            if (pushed != null) push(userId, pushed);
        }
    }
}
