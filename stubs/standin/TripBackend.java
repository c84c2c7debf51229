// Stand-in (stubs/): the trip backend, on the database stand-in. Each trip request the app writes at
// app/write/users/{uid}/trip/{key} is answered at app/read/users/{uid}/trip/{key} with a response and the step the
// app's flow expects next: create → unlock (a booking of the vehicle; refused when it is unknown or not available),
// end_trip → Trip-Ended, _payment_changed keeps the step, any other step is echoed. Charges answer unpaid (billing):
// the pre-authorization when the trip starts (navigation) and a card change leave the trip's payment failed.
package standin;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

final class TripBackend implements ValueEventListener {
    private static final AtomicInteger BOOKINGS = new AtomicInteger(5000);
    /** The last request answered at each user/key; the requests there when watching began are not answered. */
    private final Map<String, Object> seen = new HashMap<>();
    private boolean watching;

    @Override
    public void onDataChange(DataSnapshot users) {
        for (DataSnapshot user : users.getChildren())
            for (DataSnapshot trip : user.child("trip").getChildren()) {
                Object request = trip.getValue(Object.class);
                if (!Objects.equals(seen.put(user.getKey() + "/" + trip.getKey(), request), request) && watching)
                    answer(user.getKey(), trip.getKey(), trip);
            }
        watching = true;
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }

    private void answer(String uid, String key, DataSnapshot request) {
        String step = String.valueOf(request.child("step").getValue(String.class));
        String path = "app/read/users/" + uid + "/trip/" + key;
        JsonElement before = BackendServer.read(path);
        JsonObject trip = step.equals("create") ? book(uid, request) : before.isJsonObject() ? before.getAsJsonObject() : null;
        JsonObject response = new JsonObject();
        if (trip == null) {
            trip = new JsonObject();
            response.addProperty("status", "error");
            response.addProperty("message", step.equals("create") ? "Este carro não está disponível" : "Reserva não encontrada");
        } else {
            response.addProperty("status", "success");
            response.addProperty("message", "OK");
            switch (step) {
                case "create":
                    step = "unlock";
                    break;
                case "end_trip":
                    step = "Trip-Ended";
                    break;
                case "_payment_changed":
                    step = trip.has("step") ? trip.get("step").getAsString() : step;
                    unpaid(trip, "O novo cartão foi recusado");
                    break;
                case "navigation":
                    trip.addProperty("start", time("dd/MM/yyyy HH:mm", 0));
                    unpaid(trip, "Não foi possível cobrar a pré-autorização no seu cartão");
                    break;
            }
            trip.addProperty("step", step);
        }
        trip.add("response", response);
        BackendServer.write(path, trip);
    }

    /** A booking of the requested vehicle in its pod, or null when no pod has it available. */
    private static JsonObject book(String uid, DataSnapshot request) {
        String vehicle = String.valueOf(request.child("vehicle/vehicleID").getValue(Long.class));
        JsonElement pods = BackendServer.read("app/read/pods");
        for (Map.Entry<String, JsonElement> pod : pods.isJsonObject() ? pods.getAsJsonObject().entrySet() : new JsonObject().entrySet()) {
            JsonObject vehicles = pod.getValue().getAsJsonObject().getAsJsonObject("vehicles");
            JsonElement car = vehicles == null ? null : vehicles.get(vehicle);
            if (car == null || !car.isJsonObject() || !"true".equals(String.valueOf(car.getAsJsonObject().get("available")))) continue;
            JsonObject trip = new JsonObject();
            trip.addProperty("bookingId", BOOKINGS.incrementAndGet());
            trip.addProperty("podId", Long.parseLong(pod.getKey()));
            trip.addProperty("vehicleId", Long.parseLong(vehicle));
            trip.addProperty("combo", request.child("combo").getValue(Long.class));
            trip.addProperty("create", time("dd/MM/yyyy HH:mm", 0));
            trip.addProperty("timeLimitUnlock", time("HH:mm", 15));
            JsonElement rides = BackendServer.read("root/historic/" + uid);
            trip.addProperty("totalFinishedTrips", rides.isJsonObject() ? rides.getAsJsonObject().size() : 0);
            return trip;
        }
        return null;
    }

    private static void unpaid(JsonObject trip, String message) {
        JsonObject payment = new JsonObject();
        payment.addProperty("success", false);
        payment.addProperty("message", message);
        trip.add("payment", payment);
    }

    private static String time(String pattern, int minutesFromNow) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
    }
}
