import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's record, kept in the record store: scores[0] is the highest score and scores[1] the
 * last, beside the server account (uid, phone, password).
 */
public final class UserSession {

    public static final String STORE = "UserSession";
    public int[] scores = new int[2];
    public String uid, phone = "", password = "";
    public int versionCode = 1;

    /**
     * Loads the saved record; gid and uid come from the application properties and may be null.
     */
    public UserSession(String gid, String uid) {
        this.uid = (uid == null) ? "" : uid;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                scores[0] = in.readInt();
                scores[1] = in.readInt();
                in.readInt();
                this.uid = in.readUTF();
                phone = in.readUTF();
                password = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Stores score as the last score, and as the highest when it beats it. flag is 1 once the
     * score has reached the server.
     */
    public final void save(int score, int flag, String uid, String phone, String password) {
        scores[1] = score;
        if (score > scores[0])
            scores[0] = score;
        this.uid = uid;
        this.phone = phone;
        this.password = password;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(scores[0]);
            out.writeInt(scores[1]);
            out.writeInt(flag);
            out.writeUTF(uid);
            out.writeUTF(phone);
            out.writeUTF(password);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

}
