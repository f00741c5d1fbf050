/*
 * A stand-in for the game's own servers (JE-Server-URL: hardware id, login, register,
 * stat boost, update account; JE-GAM-Server-URL: pack downloads). It is not the real service:
 * it answers each request in the format unnamed.RequestHandler parses, computed from the request,
 * with accounts kept in memory. It listens on 127.0.0.1 only.
 *
 * Start (from the project folder, after mvn compile: unnamed.BlockCipher must be on the class path):
 *   java -cp target/classes stubs/GameServer.java [port (8642)] [pack folder (stubs/packs)]
 * The pack folder holds the member files gen/generate.py writes from gen/downloads.txt.
 * In a test: stubs.GameServer.start(port, packFolder) returns the listening ServerSocket; close it
 * to stop the server.
 *
 * A plain ServerSocket is used, not com.sun.net.httpserver: the pack request is sent with raw '|'
 * characters in its query, which HttpServer rejects (400) before any handler sees it.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.Deflater;

import unnamed.BlockCipher;

@SuppressWarnings("unchecked")
public final class GameServer implements Runnable {
    /**
     * The cipher key RequestHandler encrypts its queries with.
     */
    private static final String CIPHER_KEY = "tw7469676572776F6F6473";
    /**
     * Pack codes, as GameSave.appendPakName and appendIronName name them.
     */
    private static final String[] COURSES = { "peb", "tur", "bet", "and", "saw", "haz" };
    private static final String[] GOLFERS = { "tw", "vs", "ld", "rg", "pc" };
    /**
     * The golfer animations IronConfig.loadAnimation loads as "<g>/<g><suffix>.spr".
     */
    private static final String[] ANIMATIONS = { "_iron", "_putt", "_sink", "_miss" };

    /**
     * One registered account.
     */
    private static final class Account {
        int id;
        String name;
        String password;
        String email;
        String persona;
        String birthDate;
        int boost;
    }

    private final ServerSocket socket;
    private final File packFolder;
    private final HashMap carriers = new HashMap();
    private final HashMap accountsByName = new HashMap();
    private final Vector accounts = new Vector();
    private final int[] pArray, sBox0, sBox1, sBox2, sBox3;

    private GameServer(ServerSocket socket, File packFolder) throws Exception {
        this.socket = socket;
        this.packFolder = packFolder;
        // The project's cipher builds its key-scheduled tables; they are read back to decrypt.
        BlockCipher cipher = new BlockCipher(CIPHER_KEY);
        pArray = table(cipher, "pArray");
        sBox0 = table(cipher, "sBox0");
        sBox1 = table(cipher, "sBox1");
        sBox2 = table(cipher, "sBox2");
        sBox3 = table(cipher, "sBox3");
    }

    private static int[] table(BlockCipher cipher, String name) throws Exception {
        Field field = BlockCipher.class.getDeclaredField(name);
        field.setAccessible(true);
        return (int[]) field.get(cipher);
    }

    /**
     * Starts the stand-in on 127.0.0.1 on a daemon thread.
     *
     * @param port       The port to listen on.
     * @param packFolder The folder the pack members are read from.
     *
     * @return The listening socket; closing it stops the server.
     */
    public static ServerSocket start(int port, File packFolder) throws Exception {
        ServerSocket socket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new GameServer(socket, packFolder), "GameServer");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File folder = new File(args.length > 1 ? args[1] : "stubs/packs");
        start(port, folder);
        System.out.println("GameServer on http://127.0.0.1:" + port + "/ packs from " + folder.getAbsolutePath());
        Thread.sleep(Long.MAX_VALUE);
    }

    /**
     * Serves one connection at a time (the game makes one request at a time).
     */
    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                try {
                    client.setSoTimeout(10000);
                    serve(client);
                } finally {
                    client.close();
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String requestLine = readLine(in);
        int length = 0;
        String header;
        while ((header = readLine(in)) != null && header.length() > 0) {
            if (header.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        // The worker opens an output stream but writes nothing; any body is skipped.
        for (int i = 0; i < length && in.read() != -1; i++) {
        }
        byte[] body = null;
        int status = 200;
        String text = null;
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        int query = parts.length > 1 ? parts[1].indexOf('?') : -1;
        if (query == -1) {
            status = 400;
        } else {
            text = parts[1].substring(query + 1);
            // The pack request comes plain; the others are hex of the encrypted query, after the
            // last '&' of the configured URL.
            if (text.indexOf('|') == -1) {
                text = decrypt(text.substring(text.lastIndexOf('&') + 1));
            }
            try {
                body = text == null ? null : answer(text);
            } catch (RuntimeException e) {
                body = null;
            }
            if (body == null) {
                status = 400;
            }
        }
        System.out.println(status + " " + (text != null ? text : requestLine));
        OutputStream out = client.getOutputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        String head = "HTTP/1.1 " + (status == 200 ? "200 OK" : "400 Bad Request") + "\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Length: " + (body == null ? 0 : body.length) + "\r\n"
                + "Connection: close\r\n\r\n";
        reply.write(head.getBytes("ISO-8859-1"));
        if (body != null) {
            reply.write(body);
        }
        // One write, so the first chunk the game reads holds the reply fields and the "IGL" start.
        out.write(reply.toByteArray());
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /**
     * Decrypts a hex query: the inverse of BlockCipher.encrypt (Blowfish, CBC, IV 0, zero padded).
     */
    private String decrypt(String hex) {
        if (hex.length() == 0 || hex.length() % 16 != 0) {
            return null;
        }
        byte[] data = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        int prev0 = 0, prev1 = 0;
        for (int at = 0; at < data.length; at += 8) {
            int c0 = readInt(data, at);
            int c1 = readInt(data, at + 4);
            int x1 = c0 ^ pArray[17];
            int x0 = c1;
            for (int i = 16; i > 0; i--) {
                if ((i & 1) == 0) {
                    x0 ^= round(x1) ^ pArray[i];
                } else {
                    x1 ^= round(x0) ^ pArray[i];
                }
            }
            x0 ^= pArray[0];
            writeInt(x0 ^ prev0, data, at);
            writeInt(x1 ^ prev1, data, at + 4);
            prev0 = c0;
            prev1 = c1;
        }
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        return new String(data, 0, end);
    }

    private int round(int x) {
        return (sBox0[x >>> 24] + sBox1[x >>> 16 & 255] ^ sBox2[x >>> 8 & 255]) + sBox3[x & 255];
    }

    private static int readInt(byte[] data, int at) {
        return data[at] << 24 | (data[at + 1] & 255) << 16 | (data[at + 2] & 255) << 8 | data[at + 3] & 255;
    }

    private static void writeInt(int value, byte[] data, int at) {
        data[at] = (byte) (value >>> 24);
        data[at + 1] = (byte) (value >>> 16);
        data[at + 2] = (byte) (value >>> 8);
        data[at + 3] = (byte) value;
    }

    /**
     * Answers one query: "<mode>|<tag>|<carrier>|<service>|<method>|<fields...>". The reply is
     * split by RequestHandler.handleResponse at '|' and '~'.
     */
    private synchronized byte[] answer(String query) throws IOException {
        String[] f = query.split("\\|", -1);
        if (f.length < 5) {
            return null;
        }
        String method = f[4];
        String head = f[0] + "|" + f[3] + "|" + method + "|";
        String reply;
        if (method.equals("getHardwareIdByDeviceAndCarrier") && f.length > 6) {
            // args[0] echoes the original mode, which the game then repeats; args[2] is the
            // carrier id, one per CarrierCountryID and DeviceID pair (never 0).
            String key = f[5] + "|" + f[6];
            Integer id = (Integer) carriers.get(key);
            if (id == null) {
                id = Integer.valueOf(carriers.size() + 1);
                carriers.put(key, id);
            }
            reply = f[0] + "|INTEGER|" + id;
        } else if (method.equals("Login") && f.length > 6) {
            // "Login|0|<name>@<password>|...": args[4] is the result code, args[5] the user id:
            // -1 unknown name, -2 wrong password, -3 no nickname yet (the game asks for one and
            // sends it with UpdateNucleusAccount), 0 logged in.
            Account account = (Account) accountsByName.get(nameOf(f[6]));
            if (account == null) {
                reply = head + f[2] + "|-1|0";
            } else if (!account.password.equals(passwordOf(f[6]))) {
                reply = head + f[2] + "|-2|0";
            } else if (account.persona.length() == 0) {
                reply = head + f[2] + "|-3|" + account.id;
            } else {
                reply = head + f[2] + "|0|" + account.id;
            }
        } else if (method.equals("Register") && f.length > 9) {
            // "Register|0|<name>@<password>|<email>|<persona>|DateOfBirth:<date>": args[3] is the
            // new user id; a taken name gives "ERROR".
            if (accountsByName.get(nameOf(f[6])) != null) {
                reply = f[0] + "|ERROR|" + method;
            } else {
                Account account = newAccount();
                account.name = nameOf(f[6]);
                account.password = passwordOf(f[6]);
                account.email = f[7];
                account.persona = f[8];
                account.birthDate = valueOf(f[9]);
                accountsByName.put(account.name, account);
                reply = head + account.id;
            }
        } else if (method.equals("BoostConsoleStats") && f.length > 6) {
            // "BoostConsoleStats|<user id>|<amount>": any reply completes the boost; the total is kept on the account.
            Account account = accountOf(f[5]);
            if (account == null) {
                reply = f[0] + "|ERROR|" + method;
            } else {
                account.boost += Integer.parseInt(f[6]);
                reply = head + account.id + "|" + account.boost;
            }
        } else if (method.equals("UpdateNucleusAccount") && f.length > 6) {
            // "UpdateNucleusAccount|<user id>|Persona:<persona>": args[3] is the user id; an unknown user gives "ERROR".
            Account account = accountOf(f[5]);
            if (account == null) {
                reply = f[0] + "|ERROR|" + method;
            } else {
                account.persona = valueOf(f[6]);
                reply = head + account.id;
            }
        } else if (method.equals("getAsset") && f.length > 5) {
            return pack(f, head);
        } else {
            return null;
        }
        return reply.getBytes();
    }

    private static String nameOf(String credentials) {
        int at = credentials.indexOf('@');
        return at == -1 ? credentials : credentials.substring(0, at);
    }

    private static String passwordOf(String credentials) {
        int at = credentials.indexOf('@');
        return at == -1 ? "" : credentials.substring(at + 1);
    }

    /**
     * The value of a "Key:value" field.
     */
    private static String valueOf(String field) {
        return field.substring(field.indexOf(':') + 1);
    }

    private Account newAccount() {
        Account account = new Account();
        account.id = accounts.size() + 1;
        accounts.addElement(account);
        return account;
    }

    private Account accountOf(String id) {
        try {
            int index = Integer.parseInt(id) - 1;
            return index >= 0 && index < accounts.size() ? (Account) accounts.elementAt(index) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Answers "getAsset|<assets path>/<asset>/<version>|0|-1" with "...|<size>|" and the .pak
     * archive (from "IGL" on), or "<mode>|ERROR_JE|..." when the pack is unknown or incomplete.
     */
    private byte[] pack(String[] f, String head) throws IOException {
        String[] path = f[5].split("/");
        String asset = path.length > 1 ? path[path.length - 2] : f[5];
        // The game saves the pack as the asset name cut at its first '_'.
        int cut = asset.indexOf('_');
        if (cut == -1) {
            cut = asset.indexOf('.');
        }
        String code = cut == -1 ? asset : asset.substring(0, cut);
        Vector names = new Vector();
        if (indexOf(COURSES, code) != -1) {
            // ShotController: <c>/<c>.crs; HoleView: <c>/<c>NN.hgo and <c>/<c>.png (GameSave checks
            // the .png); ChdTrack: <c>/<c>.chd.
            names.addElement(code + ".crs");
            names.addElement(code + ".png");
            for (int hole = 1; hole <= 18; hole++) {
                names.addElement(code + (hole < 10 ? "0" : "") + hole + ".hgo");
            }
            names.addElement(code + ".chd");
        } else if (indexOf(GOLFERS, code) != -1) {
            // IronConfig: SpriteHolder <g>/<g>_iron etc. reads the .spr and the .pck; SpriteSheet
            // loads the image each .spr names from the same pack; GameSave checks <g>_iron.png.
            for (int i = 0; i < ANIMATIONS.length; i++) {
                String sheet = code + ANIMATIONS[i] + ".spr";
                names.addElement(sheet);
                names.addElement(code + ANIMATIONS[i] + ".pck");
                File file = new File(packFolder, sheet);
                if (file.isFile()) {
                    byte[] data = Files.readAllBytes(file.toPath());
                    if (data.length > 6 && data.length >= 6 + (data[5] & 255)) {
                        String image = new String(data, 6, data[5] & 255, "ISO-8859-1");
                        if (!names.contains(image)) {
                            names.addElement(image);
                        }
                    }
                }
            }
            if (!names.contains(code + "_iron.png")) {
                names.addElement(code + "_iron.png");
            }
        } else {
            return (f[0] + "|ERROR_JE|unknown pack " + code).getBytes();
        }
        for (int i = 0; i < names.size(); i++) {
            if (!new File(packFolder, (String) names.elementAt(i)).isFile()) {
                return (f[0] + "|ERROR_JE|missing " + names.elementAt(i)).getBytes();
            }
        }
        byte[] archive = archive(names);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((head + asset + "|" + archive.length + "|").getBytes());
        out.write(archive);
        return out.toByteArray();
    }

    private static int indexOf(String[] list, String value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the archive Storage.saveArchive parses: "IGL", type 1 (ResourceManager.TYPE_DEFAULT),
     * version 1, one skipped byte, u16 N, N x {s8 length, name, 4 skipped bytes}, then N x {u32 A,
     * u32 B, A bytes}: A == B plain, else A bytes of raw DEFLATE inflating to B bytes (A < B).
     */
    private byte[] archive(Vector names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 'I', 'G', 'L', 1, 1, 0 });
        out.write(names.size() >> 8);
        out.write(names.size());
        for (int i = 0; i < names.size(); i++) {
            byte[] name = ((String) names.elementAt(i)).getBytes("ISO-8859-1");
            out.write(name.length);
            out.write(name);
            out.write(new byte[4]);
        }
        byte[] number = new byte[4];
        for (int i = 0; i < names.size(); i++) {
            byte[] data = Files.readAllBytes(new File(packFolder, (String) names.elementAt(i)).toPath());
            byte[] packed = deflate(data);
            byte[] member = packed.length < data.length ? packed : data;
            writeInt(member.length, number, 0);
            out.write(number);
            writeInt(data.length, number, 0);
            out.write(number);
            out.write(member);
        }
        return out.toByteArray();
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(9, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
