// Stand-in (stubs/): brings up every stand-in the app's start needs: the backend server (BackendServer), the trip
// backend on the database stand-in (TripBackend) and, in range, a BLE gate device (GateDevice) for each seeded pod
// whose loopkey door has a key in the seed: its address is the serial's bytes (the scanner makes the serial of it)
// and it advertises a roll count enciphered with the door's key, which the backend's gate keys are signed for.
package standin;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import br.com.alneno.indigo.loopkeylib.dependencies.CryptoUtil;

public final class StandIns {
    private static FirebaseDatabase watched;
    private static final List<GateDevice> gates = new ArrayList<>();

    private StandIns() {
    }

    /** Starts the server (once), watches the present database's trip requests and places the gates in range; the gates of an earlier call leave. */
    public static synchronized List<GateDevice> start() throws Exception {
        BackendServer.start();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        if (database != watched) {
            watched = database;
            database.getReference("app/write/users").addValueEventListener(new TripBackend());
        }
        for (GateDevice gate : gates) gate.leaveRange();
        gates.clear();
        JsonElement pods = BackendServer.read("app/read/pods");
        for (Map.Entry<String, JsonElement> pod : pods.isJsonObject() ? pods.getAsJsonObject().entrySet() : new JsonObject().entrySet()) {
            JsonObject loopkey = pod.getValue().getAsJsonObject().getAsJsonObject("loopkey");
            byte[] key = loopkey == null ? null : BackendServer.doorKey(loopkey.get("id").getAsString());
            if (key == null) continue;
            StringBuilder address = new StringBuilder();
            for (byte b : Base64.getDecoder().decode(loopkey.get("serial").getAsString()))
                address.append(address.length() > 0 ? ":" : "").append(String.format("%02X", b));
            // Service data: 2 bytes, the user and admin roll counts enciphered (16), flags, colour
            byte[] rollCount = CryptoUtil.cipherMessage(key, new byte[]{5, 0, 0, 0, 1, 0, 0, 0});
            byte[] serviceData = ByteBuffer.allocate(22).put(new byte[]{1, 0}).put(rollCount).put(new byte[]{5, 3, 2, 1}).array();
            GateDevice gate = new GateDevice(address.toString(), "LK Gate", serviceData);
            gate.comeInRange();
            gates.add(gate);
        }
        return new ArrayList<>(gates);
    }
}
