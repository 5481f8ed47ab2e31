/*
 * Keeps one saved game as a record in a named record store. save writes the current map id, the
 * hero's state as a short length then its bytes, then every scene flag and every variable as ints,
 * and load reads them back in that same order. load sets GameCanvas.currentMapId and the Scenes
 * arrays, and keeps the hero's bytes in data for later. The array lengths are not stored, so
 * Scenes.flags and Scenes.variables must be sized as they were when the game was saved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved game in the record store: the map, the hero's state, the scene flags and variables.
 */
public final class SaveData {
    // The hero's state of the last load, for Hero.loadState
    public static byte[] data;

    public static boolean exists() {
        try {
            // Opening without create throws when the store is missing, which the catch turns into
            // false.
            RecordStore store = RecordStore.openRecordStore("lianyu_GAME", false);
            boolean found = store.getNumRecords() > 0;
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean load(String name, int record) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
            store.closeRecordStore();
            GameCanvas.currentMapId = dis.readInt();
            data = new byte[dis.readShort()];
            dis.readFully(data);
            for (int i = 0; i < Scenes.flags.length; i++) {
                Scenes.flags[i] = dis.readInt();
            }
            for (int i = 0; i < Scenes.variables.length; i++) {
                Scenes.variables[i] = dis.readInt();
            }
            return true;
        } catch (Exception e) {
            // Any failure gives false, but whatever was read before it, such as the map id, stays
            // changed.
            return false;
        }
    }

    public static void save(String name, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeInt(GameCanvas.currentMapId);
            byte[] hero = GameCanvas.hero.saveState();
            dos.writeShort(hero.length);
            dos.write(hero);
            for (int i = 0; i < Scenes.flags.length; i++) {
                dos.writeInt(Scenes.flags[i]);
            }
            for (int i = 0; i < Scenes.variables.length; i++) {
                dos.writeInt(Scenes.variables[i]);
            }
            byte[] bytesOut = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids start at 1: with record 1 and an empty store, addRecord makes record 1.
            if (store.getNumRecords() >= record) {
                store.setRecord(record, bytesOut, 0, bytesOut.length);
            } else {
                store.addRecord(bytesOut, 0, bytesOut.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Failures are only printed, so the caller is not told.
            e.printStackTrace();
        }
    }
}
