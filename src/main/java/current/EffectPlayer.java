/*
 * Keeps the party's bag as a list of int[]{id, count} entries plus a gold total, and caches item
 * records read from /item/<id>. The constructor fills the bag from /bag: gold first, then a byte
 * count of id/count pairs, each merged in through add. add merges ids that are already present,
 * and removeItem drops an entry once its count reaches zero. getItem and getEquipment share one
 * record cache.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BattleCanvas;

/**
 * The item database and the party's bag: the items and equipment the party carries, and its gold.
 */
public final class EffectPlayer {
    // Vector of int[]{id, count}.
    public Vector entries = new Vector();
    public int gold;
    private final Hashtable items = new Hashtable();

    EffectPlayer() throws IOException {
        DataInputStream in = new DataInputStream(BattleCanvas.openResource(getClass(), "/bag"));
        gold = in.readInt();
        // The count is a signed byte, so zero or a negative value reads no entries; duplicate ids
        // in the file merge into one entry.
        for (int n = in.readByte(); n > 0; n--) {
            add(in.readInt(), in.readInt());
        }
        in.close();
    }

    public void add(int id, int n) {
        for (int i = 0; i < entries.size(); i++) {
            int[] entry = (int[]) entries.elementAt(i);
            // A negative n lowers the count here but never removes the entry; only removeItem does
            // that.
            if (entry[0] == id) {
                entry[1] += n;
                return;
            }
        }
        entries.addElement(new int[] {id, n});
    }

    // Takes n of the item out of the bag; the entry goes when none is left.
    public void removeItem(int id, int n) {
        for (int i = 0; i < entries.size(); i++) {
            int[] entry = (int[]) entries.elementAt(i);
            if (entry[0] == id) {
                entry[1] -= n;
                // Example: a count of 3 minus 5 gives -2, so the entry goes. An id not in the bag
                // changes nothing.
                if (entry[1] <= 0) {
                    entries.removeElementAt(i);
                }
                return;
            }
        }
    }

    public void addGold(int n) {
        gold += n;
    }

    // Items and equipment share one set of ids and records (/item/<id>).
    public ItemDef getItem(int id) {
        // Only a fully read record is stored, so a read that failed is tried again on the next
        // call.
        ItemDef item = (ItemDef) items.get(new Integer(id));
        if (item != null) {
            return item;
        }
        try {
            DataInputStream in = new DataInputStream(BattleCanvas.openResource(getClass(), "/item/" + id));
            item = new ItemDef();
            item.id = id;
            item.name = in.readUTF();
            item.kind = in.readByte();
            item.label = in.readUTF();
            item.useText = in.readUTF();
            item.targetType = in.readByte();
            item.hpValue = in.readInt();
            item.mpValue = in.readInt();
            item.iconFrame = in.readByte();
            // A count of zero or less leaves excludedHeroIds null, which lets every hero use the
            // item.
            int n = in.readByte();
            if (n > 0) {
                item.excludedHeroIds = new int[n];
                for (int i = 0; i < n; i++) {
                    item.excludedHeroIds[i] = in.readInt();
                }
            }
            in.close();
            items.put(new Integer(id), item);
        } catch (IOException e) {
            System.err.println("item " + id + " read err!");
            e.printStackTrace();
        }
        return item;
    }

    public ItemDef getEquipment(int id) {
        return getItem(id);
    }
}
