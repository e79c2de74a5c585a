/*
 * Holds one skill record, read in the constructor from /skill/<id> in the fixed field order of
 * that file. A read error is only logged, so the fields keep whatever was read before it and the
 * rest stay at their defaults.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.BattleCanvas;

/**
 * A skill, read from /skill/<id>.
 */
public final class GameSettings {
    public int id;
    public String name;
    public String label;
    public String useText;
    public int targetType;
    public int animationId;
    public int mpCost;
    public int power;
    public int iconFrame;
    // ARGB tint of the hit flash, drawn when tinted.
    public int tint;
    public boolean tinted;
    // 0 physical damage, 1 magic damage, 2 heal, 3 revive.
    public int kind;
    // Statuses it removes and adds, each with its rate in %.
    public int[] removeIds;
    public byte[] removeRates;
    public int[] addIds;
    public byte[] addRates;

    public GameSettings(int id) {
        this.id = id;
        try {
            read(new DataInputStream(BattleCanvas.openResource(getClass(), "/skill/" + id)));
        } catch (IOException e) {
            System.err.println("skill " + id + " read err!");
            e.printStackTrace();
        }
    }

    private void read(DataInputStream in) throws IOException {
        name = in.readUTF();
        label = in.readUTF();
        useText = in.readUTF();
        targetType = in.readByte();
        animationId = in.readByte();
        mpCost = in.readShort();
        power = in.readShort();
        iconFrame = in.readByte();
        // The tint is read as a four-byte ARGB int; the tinted flag decides whether it is used.
        tint = in.readInt();
        tinted = in.readBoolean();
        kind = in.readByte();
        // Each list starts with a signed byte count, then interleaves an int id and a byte rate.
        // The parallel arrays share their index, which Effect.applyStatus relies on when it pairs
        // each id with its rate.
        removeIds = new int[in.readByte()];
        removeRates = new byte[removeIds.length];
        for (int i = 0; i < removeIds.length; i++) {
            removeIds[i] = in.readInt();
            removeRates[i] = in.readByte();
        }
        addIds = new int[in.readByte()];
        addRates = new byte[addIds.length];
        for (int i = 0; i < addIds.length; i++) {
            addIds[i] = in.readInt();
            addRates[i] = in.readByte();
        }
        in.close();
    }
}
