package com.brasavel.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.brasavel.sdk.remoting.http.BaseClient;

/**
 * Client that keeps its access token in shared preferences and hands out
 * repositories bound to itself via {@code getRepository(name)}.
 */

public class NoBackupPreferences extends BaseClient {

    /**
     * The class name doubles as the preferences file name, so renaming or moving the class loses
     * the stored token.
     */
    private static String PREFS_NAME = NoBackupPreferences.class.getCanonicalName();
    private final Context context;

    public NoBackupPreferences(Context context, String baseUrl) {
        super(context, baseUrl);
        if (context == null) throw new NullPointerException("context must be not null");
        this.context = context;
        // Restores the last saved token into the Authorization header. On first run there is no
        // token: null is stored and no header is sent.
        saveAccessToken(getPreferences().getString("accessToken", null));
    }

    public final void saveAccessToken(String accessToken) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("accessToken", accessToken);
        // commit() writes synchronously, so the token is on disk before the header is changed.
        editor.commit();

        getHeaders().set("Authorization", accessToken);
    }

    /**
     * Returns a {@code Repository} for the given name, bound to this client.
     *
     * @param serviceName name of the remote model.
     * @return Repository
     */
    public final Repository<RemoteModel> getRepository(String serviceName) {
        // Each call builds a new repository; nothing is cached between calls.
        Repository<RemoteModel> repository =
                new Repository<>(serviceName, null, null);
        getHandler().execute(repository.newQuery());
        repository.setClient(this);
        return repository;
    }


    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

}
