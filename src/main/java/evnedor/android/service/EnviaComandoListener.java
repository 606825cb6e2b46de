package evnedor.android.service;

import android.content.Context;

/**
 * The answer to a command sent to the web server: its reply, or the failure to send it with what
 * a retry needs.
 */
interface EnviaComandoListener {

    void onEnviaComandoSuccess(Context context, int responseCode, String responseMessage);

    void onEnviaComandoFailed(Context context, String cmd, boolean autenticar, String[] keys, Object[] values, int tentativa);
}
