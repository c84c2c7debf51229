package br.com.solrevan.solrevan.Utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Turns a Volley failure into a message for the user: the server's own "error"/"message" text
 * when its answer carries one, else a text for the kind of failure.
 */
public class VolleyErrorHelper {

    public static String getMessage(VolleyError error, Context context) {
        // Timeout and no-connection win over any body the error carries.
        if (error instanceof TimeoutError) {
            return "O servidor demorou para responder. Tente novamente.";
        }
        if (error instanceof NoConnectionError) {
            return "Sem conexão com a internet. Verifique sua conexão e tente novamente.";
        }
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            try {
                // A body that is empty or not JSON throws and falls through to the type-based
                // texts.
                JSONObject body = new JSONObject(new String(response.data, "UTF-8"));
                // "error" wins over "message". If both are absent, the result is "" and the
                // type-based text is used.
                String message = body.optString("error", body.optString("message", ""));
                if (!message.isEmpty()) {
                    return message;
                }
            } catch (Exception e) {
                // not a JSON answer
            }
        }
        // Reached only when the body gave no text.
        if (error instanceof AuthFailureError) {
            return "Sessão expirada. Entre novamente no aplicativo.";
        }
        if (error instanceof ServerError) {
            return "Erro no servidor. Tente novamente mais tarde.";
        }
        return "Ocorreu um erro. Verifique sua conexão e tente novamente.";
    }
}
