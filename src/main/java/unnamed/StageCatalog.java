package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the monster teams (/team/<n>) and their battle events (/event/<n>).
 */
public final class StageCatalog {

    /**
     * Returns {int[]{count, id, x, y, id, x, y, ...}, background image, BGM file} of team n.
     */
    public Vector loadMonsterTeam(int n) throws IOException {
        DataInputStream in = new DataInputStream(BattleCanvas.openResource(getClass(), "/team/" + n));
        String background = in.readUTF();
        String bgm = in.readUTF();
        int[] enemies = new int[in.readByte() * 3 + 1];
        enemies[0] = enemies.length / 3;
        for (int i = 1; i < enemies.length; i += 3) {
            enemies[i] = in.readInt();
            enemies[i + 1] = in.readShort();
            enemies[i + 2] = in.readShort();
        }
        in.close();
        Vector team = new Vector();
        team.addElement(enemies);
        team.addElement(background);
        team.addElement(bgm);
        return team;
    }

    // The event groups of team n (Vector of Group); none when the team has no event file.
    public Vector loadEventGroups(int n) {
        Vector groups = new Vector();
        InputStream is = BattleCanvas.openResource(getClass(), "/event/" + n);
        if (is == null) {
            return groups;
        }
        DataInputStream in = new DataInputStream(is);
        try {
            for (int g = in.readByte(); g > 0; g--) {
                Group group = new Group();
                group.trigger = in.readByte();
                group.subject = in.readInt();
                group.percent = in.readInt();
                for (int c = in.readByte(); c > 0; c--) {
                    Command command = new Command();
                    command.battle = BattleCanvas.instance;
                    command.type = in.readByte();
                    command.heroId = in.readInt();
                    command.newHeroId = in.readInt();
                    command.enemyIndex = in.readInt();
                    command.statIndex = in.readInt();
                    command.statusId = in.readInt();
                    command.amount = in.readInt();
                    command.positive = in.readBoolean();
                    command.allTargets = in.readBoolean();
                    command.id = in.readInt();
                    command.text = in.readUTF();
                    command.trait = in.readUTF();
                    group.commands.addElement(command);
                }
                groups.addElement(group);
            }
            in.close();
        } catch (IOException e) {
            System.err.println("event " + n + " read err!");
            e.printStackTrace();
        }
        return groups;
    }
}
