package unnamed;

import current.Hero;
import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class BattleCanvas extends Canvas
        implements Runnable, BattleLayout {
    public static BattleCanvas instance;
    private boolean running;
    private Sprite barSprite;
    private static String[] labels;
    private static byte[] data;
    private int decodeCount = 0;
    private int cursor;
    private long maxTime;
    private static long baseSeed;
    private static MIDlet midlet;
    private Image image;
    private byte alpha = 2;
    private final byte[] buffer = new byte[256];
    private int bufferPos;
    private int bufferLen;
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    private long byteCount;
    private int bufferPos2;
    private byte[] buffer2;
    private int[] pageIndexTable;
    private static int activeSlots;
    private static long checkValue1 = 466668252L;
    private static long checkValue7 = 466668252L;
    private static int checkValue14 = 371864533;

    public static Hero loadText(int num) {
        DataInputStream dis = null;
        Hero npc = null;

        String iStream = "/text/" + num;
        InputStream is = openResource(instance.getClass(), iStream);

        // Null means the resource is absent or openResource is still locked.
        if (is == null) return null;

        dis = new DataInputStream(is);

        npc = new Hero();
        npc.id = num;

        try {
            npc.type = dis.readInt();
            npc.imageId = dis.readInt();

            npc.name = dis.readUTF();
            npc.setLevel(dis.readInt());
            npc.setExp(dis.readInt());
            npc.setHp(dis.readInt());
            npc.setMaxHp(dis.readInt());
            npc.setMp(dis.readInt());
            npc.setMaxMp(dis.readInt());
            npc.setAttack(dis.readInt());
            npc.setDefense(dis.readInt());
            npc.setMagicAttack(dis.readInt());
            npc.setMagicDefense(dis.readInt());
            npc.setSpeed(dis.readInt());
            npc.setLuck(dis.readInt());
            npc.setHitRate(dis.readInt());
            npc.setEvasion(dis.readInt());
            npc.setCritical(dis.readInt());
            npc.setGold(dis.readInt());
            npc.setExpReward(dis.readInt());

            int skillCounter = 0;
            // Three id/level pairs are always read to keep the stream aligned. An id of -1 is
            // skipped, and the first kept id becomes the default skill.
            for (int i = 0; i < 3; i++) {
                int skillId = dis.readInt();
                int skillLevel = dis.readInt();
                if (skillId != -1) {
                    npc.getSkillIds().addElement(String.valueOf(skillId));
                    npc.getSkillLevels().addElement(new Integer(skillLevel));
                    if (skillCounter == 0)
                        npc.setDefaultSkill(skillId);
                    skillCounter++;
                }
            }
            // Existing slot arrays are reused and must hold Hero.slotCount entries.
            if (npc.slotItems == null)
                npc.slotItems = new int[Hero.slotCount];
            if (npc.slotCounts == null)
                npc.slotCounts = new int[Hero.slotCount];
            if (npc.slotStates == null)
                npc.slotStates = new int[Hero.slotCount];
            for (int i = 0; i < Hero.slotCount; i++) {
                npc.slotItems[i] = dis.readInt();
                npc.slotCounts[i] = dis.readInt();
                npc.slotStates[i] = dis.readInt();
            }
            // The count is a signed byte, so at most 127 values. Zero or negative leaves
            // extraValues null.
            byte arrayLen = dis.readByte();
            if (arrayLen > 0) {
                npc.extraValues = new int[arrayLen];
                for (int i = 0; i < npc.extraValues.length; i++)
                    npc.extraValues[i] = dis.readInt();
            }
        } catch (IOException e) {
            // A read error still returns the partly filled Hero.
            System.err.println("dis read int err!!");
            e.printStackTrace();
        }
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return npc;
    }

    // RC4 key schedule
    private void initRc4(byte[] key) {

        for (int i = 0; i < 256; i++) {
            buffer[i] = (byte) i;
        }

        int k = 0;
        for (int j = 0; j < 256; j++) {
            // The key must be non-empty, or the modulo divides by zero. Here it is always a
            // 20-byte digest.
            k = 0xff & (k + buffer[j] + key[j % key.length]);
            byte tmp = buffer[j];
            buffer[j] = buffer[k];
            buffer[k] = tmp;

        }

        bufferPos = 0;
        bufferLen = 0;
    }

    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int i = 147;
        try {
            for (int j = bytes.length; j > 0; ) {
                // Multiplication binds before XOR. Bytes are taken from the end and sign-extended.
                i = i * 147 ^ bytes[--j];
            }

            return i;
        } catch (Exception e) {
            return i;
        }
    }

    public static long currentTime() {
        // activeSlots is raised only by unlock after the frame loop. Until then, time reads 0,
        // resources are null, and no displayable is returned.
        if (activeSlots >= 1) {
            return System.currentTimeMillis();
        } else {
            return 0L;
        }
    }

    public static InputStream openResource(Class c, String s) {
        if (activeSlots >= 1) {
            if (c != null) {
                return c.getResourceAsStream(s);
            } else {
                // A leading slash is added so the name resolves from the root rather than relative
                // to String's package.
                if (!s.startsWith("/"))
                    s = "/" + s;
                return "".getClass().getResourceAsStream(s);
            }
        } else {
            return null;
        }
    }

    // Each char is decremented and XORed with its position
    private String decodeString(String s) {
        char chars[] = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        char key = '\0';
        for (int j = 0; j < chars.length; j++) {
            chars[j] = (char) (chars[j] - 1 ^ key++);
        }

        return new String(chars);
    }

    // RC4 keystream applied to length bytes of input
    private void crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        // The keystream position is carried in bufferPos/bufferLen, so consecutive calls continue
        // one stream. The same call both encrypts and decrypts.
        int x = bufferPos;
        int y = bufferLen;
        for (int n = 0; n < length; n++) {
            x = 0xff & (x + 1);
            y = 0xff & (y + buffer[x]);
            byte tmp = buffer[x];
            buffer[x] = buffer[y];
            buffer[y] = tmp;
            output[outOffset + n] = (byte) (input[inOffset + n] ^ buffer[0xff & (buffer[x] + buffer[y])]);

        }

        bufferPos = x;
        bufferLen = y;
    }

    // SHA-1 initial state
    private final void initDigest() {
        digestA = 0x67452301;
        digestB = 0xefcdab89;
        digestC = 0x98badcfe;
        digestD = 0x10325476;
        digestE = 0;
        byteCount = 0L;
        bufferPos2 = 0;
        digestE = 0xc3d2e1f0;
        buffer2 = new byte[64];
        pageIndexTable = new int[80];
    }

    private static void writeInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset) {
        int[] words = pageIndexTable;
        int j = 0;
        int k = offset;
        do {
            if (j >= 16) {
                break;
            }
            words[j] = block[k] << 24 | (block[k + 1] & 0xff)
                    << 16 | (block[k + 2] & 0xff)
                    << 8 | block[k + 3] & 0xff;
            j++;
            k += 4;
        } while (true);
        for (int l = 16; l < 80; l++) {
            int t = words[l - 3] ^
                    words[l - 8] ^
                    words[l - 14] ^
                    words[l - 16];
            words[l] = t << 1 | t >>> 31;
        }

        int a = digestA;
        int b = digestB;
        int c = digestC;
        int d = digestD;
        int e = digestE;
        for (int n = 0; n < 20; n++) {
            int temp = (a << 5 | a >>> 27) +
                    (b & c | ~b & d) +
                    e + words[n] +
                    0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (int n = 20; n < 40; n++) {
            int temp = (a << 5 | a >>> 27) +
                    (b ^ c ^ d) +
                    e + words[n] +
                    0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (int n = 40; n < 60; n++) {
            int temp = (a << 5 | a >>> 27) +
                    (b & c | b & d | c & d) +
                    e + words[n] -
                    0x70e44324;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (int n = 60; n < 80; n++) {
            int temp = (a << 5 | a >>> 27) +
                    (b ^ c ^ d) +
                    e + words[n] -
                    0x359d3e2a;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        digestA += a;
        digestB += b;
        digestC += c;
        digestD += d;
        digestE += e;
        byteCount += 512L;
    }

    /**
     * byteCount already counts bits (512 per block), so only the buffered bytes are converted: pos
     * << 3. The 0x80 marker goes in before the zero fill. If it lands past byte 56, there is no
     * room for the 8-byte length, so an extra block is processed. Example: pos 60 puts the marker
     * at 60, zeroes 61..63, processes that block, then a fresh zero block carries the length.
     */
    private final void finishDigest(byte[] out, int offset) {
        byte[] block = buffer2;
        if (block != null) {
            int pos = bufferPos2;
            long bitCount = byteCount + (pos << 3);
            block[pos++] = Byte.MIN_VALUE;
            if (pos > 56) {
                for (; pos < 64; block[pos++] = 0) ;
                processBlock(block, 0);
                pos = 0;
            }
            for (; pos < 56; block[pos++] = 0) ;
            writeInt(block, 56, (int) (bitCount >> 32));
            writeInt(block, 60, (int) bitCount);
            processBlock(block, 0);
            // Nulling the buffers makes later finishDigest calls return the same words without
            // padding again. Calling update after this fails until initDigest runs.
            buffer2 = null;
            pageIndexTable = null;
        }
        writeInt(out, offset, digestA);
        writeInt(out, offset + 4, digestB);
        writeInt(out, offset + 8, digestC);
        writeInt(out, offset + 12, digestD);
        writeInt(out, offset + 16, digestE);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishDigest(result, 0);
        return result;
    }

    private final void update(byte[] input, int offset, int length) {
        if (bufferPos2 > 0) {
            int fill = 64 - bufferPos2;
            if (length >= fill) {
                System.arraycopy(input, offset, buffer2, bufferPos2, fill);
                processBlock(buffer2, 0);
                bufferPos2 = 0;
                offset += fill;
                length -= fill;
            }
        }
        for (; length >= 64; offset += 64) {
            processBlock(input, offset);
            length -= 64;
        }

        System.arraycopy(input, offset, buffer2, bufferPos2, length);
        bufferPos2 += length;
    }

    public static Displayable currentDisplayable() {
        return(Display.getDisplay(midlet).getCurrent() == null) ? null : ((activeSlots < 1) ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void unlock() {
        this.activeSlots++;
    }

    private static int readInt(byte[] in, int offset) {
        return (in[offset] & 0xff) << 24 |
                (in[offset + 1] & 0xff) << 16 |
                (in[offset + 2] & 0xff) << 8 |
                in[offset + 3] & 0xff;
    }

    // Decrypts a version-tagged RC4 payload and verifies its SHA-1 checksum
    private byte[] decrypt(byte[] key, byte[] input) {
        int length = input.length;
        // Layout: byte 0 must equal alpha, bytes 1-7 are mixed with the key to form the RC4 key,
        // and the rest is ciphertext. The plaintext holds a size int, a 0xffffffff marker, the
        // payload, and a trailing 20-byte SHA-1 over the 8 header bytes plus everything before it.
        // 36 is the minimum: 8 header + 8 size/marker + 20 hash. Example: 136 input bytes give 128
        // plain bytes, the hash at plain[108..127], and 100 payload bytes.
        if (length >= 36 && input[0] == alpha) {
            initDigest();
            update(input, 1, 7);
            update(key, 0, key.length);
            initRc4(digest());
            byte[] plain = new byte[length - 8];
            crypt(input, 8, plain, 0, length - 8);

            // initDigest must run again here, because finishDigest drops the block buffer and a
            // second digest would only repeat the first result.
            initDigest();
            update(input, 0, 8);
            update(plain, 0, length - 28);
            byte[] hash = digest();

            for (int k = 0; k < 20; k++) {

                if (hash[k] != plain[length - 28 + k]) {
                    throw new IllegalArgumentException();
                }

            }
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            // The result is sized by the stored size, not the payload length. A smaller size makes
            // the arraycopy throw; a larger one leaves zeros at the end.
            byte[] result = new byte[size];
            if (marker == 0xffffffff) {
                System.arraycopy(plain, 8, result, 0, length - 36);
            } else {
                throw new IllegalArgumentException();
            }

            return result;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private byte[] loadData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("1833c5hd").getBytes(), 0, key, 0, 8);

            System.arraycopy(decodeString("c:788337").getBytes(), 0, key, 8, 8);

            return decrypt(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void initResources() {
        try {
            data = loadData();
            int i = 0;
            // The first four bytes per label are read as a big-endian int and stored as its
            // decimal text. The image starts at byte 80, so labels may take at most 20 entries.
            for (int index = 0; index < labels.length; index++) {
                labels[index] = "" + (
                        ((data[i] & 0xff) << 24) |
                        ((data[i + 1] & 0xff) << 16) |
                        ((data[i + 2] & 0xff) << 8) |
                        (data[i + 3] & 0xff));
                i += 4;
            }
            // Any failure, including a null payload from loadData, ends the MIDlet.
            image = Image.createImage(data, 80, data.length - 80);

            data = null;
            if (image == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics g, String s, int x, int y) {

        g.setColor(0);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void launchGame() throws Exception {
        RPGMIDlet rpgMIDlet = ((RPGMIDlet) midlet);
        // initGame must finish before startGame.
        rpgMIDlet.initGame();

        rpgMIDlet.startGame();
    }

    private void tick() {}

    public BattleCanvas(MIDlet midlet, int soundUrl, int sound1Url, int sound0Url,int tempId, int world )
    {
        this.cursor = 64;
        this.maxTime = 2048L;
        // Restarting the frame count here means checks that depend on baseSeed only pass after a
        // new run.
        this.baseSeed = 0L;
        this.midlet = midlet;

        initResources();
        setFullScreenMode(true);

        Display.getDisplay(this.midlet).setCurrent(this);
    }

    public void run() {
        // Each shown frame adds cursor (64) to baseSeed whether or not it slept, so the loop ends
        // after 32 shown frames with baseSeed at 2048. Frames are not counted while the canvas is
        // hidden.
        while (baseSeed < maxTime) {
            if (isShown()) {
                long firstTick = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int processTime = (int) (System.currentTimeMillis() - firstTick);
                if (processTime < cursor) {
                    try {
                        Thread.sleep(cursor - processTime);
                    } catch (Exception e) {}
                    baseSeed += cursor;
                } else {
                    baseSeed += cursor;
                }
            }

        }
        unlock();
        try {
            launchGame();
        } catch (Exception e) {}
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if (activeSlots >= 1) {
            return;
        }
        // Labels are decoded one per painted frame. The 32 frames before unlock cover all 20, so
        // each is decoded exactly once before painting stops.
        if (decodeCount < 20) {
            labels[decodeCount] = decodeString(labels[decodeCount]);

            decodeCount += 1;
        }

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0xffffff);

        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Integrity checks against the decoded labels
    public static boolean checkPart7() {
        return(checkValue7 != (hashString(labels[7]) - baseSeed));
    }

    public static boolean checkPart14() {
        return(checkValue14 != (hashString(labels[14]) - baseSeed));
    }

    public static boolean checkPart1() {
        return(checkValue1 != (hashString(labels[1]) - baseSeed));
    }

}
