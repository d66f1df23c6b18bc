package ru.zenrenix.taxophone.core.client;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.c.c.auth.AuthApiClient;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthStorage;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * The signed-in user's clients as the company backend returns them: the user's own client (the
 * profile) and the clients that may pay for an order (personal or corporate). The client chosen
 * to pay is kept in the preferences by id.
 */
public class ClientInfoProvider {
    private static final String SELECTED_CLIENT_KEY = "SelectedClientId";

    private static ClientInfoProvider instance;

    private final BehaviorSubject<ClientInfo> clientInfoSubject = BehaviorSubject.create();
    private final BehaviorSubject<ClientInfo> selectedClientSubject = BehaviorSubject.create();
    private List<ClientInfo> clients = new ArrayList<>();
    private ClientInfo clientInfo;
    private ClientInfo selectedClient;
    private boolean loaded;

    public static synchronized ClientInfoProvider getInstance() {
        if (instance == null) {
            instance = new ClientInfoProvider();
        }
        return instance;
    }

    /**
     * The client that pays: the selected one, or else the user's own client; null until loaded.
     */
    public ClientInfo getClientInfo() {
        return getCurrentClient();
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
        if (clientInfo != null) {
            clientInfoSubject.onNext(clientInfo);
        }
    }

    /**
     * The client the order is paid by: the selected one, or else the user's own client.
     */
    public ClientInfo getCurrentClient() {
        return selectedClient != null ? selectedClient : clientInfo;
    }

    /**
     * The account chosen in the payer list: the user's own client until another is chosen.
     */
    public ClientInfo getSelectedClient() {
        return getCurrentClient();
    }

    public boolean isClientSelected() {
        return selectedClient != null;
    }

    public void setSelectedClient(ClientInfo client) {
        selectedClient = client;
        if (client != null) {
            PreferenceStore.putInt(SELECTED_CLIENT_KEY, client.getId());
            selectedClientSubject.onNext(client);
        } else {
            PreferenceStore.remove(SELECTED_CLIENT_KEY);
        }
    }

    public Observable<ClientInfo> observeSelectedClient() {
        return selectedClientSubject;
    }

    public Observable<ClientInfo> observeClientInfo() {
        return clientInfoSubject;
    }

    public List<ClientInfo> getClients() {
        return clients;
    }

    public boolean hasClient(int clientId) {
        return getClient(clientId) != null;
    }

    public ClientInfo getClient(int clientId) {
        for (ClientInfo client : clients) {
            if (client != null && client.getId() == clientId) {
                return client;
            }
        }
        return null;
    }

    /**
     * True when there is more than one client to pay with.
     */
    public boolean hasClientTypes() {
        return clients.size() > 1;
    }

    public boolean isCorporateClient() {
        ClientInfo client = getCurrentClient();
        return client != null && client.isEntity();
    }

    public String getEmail() {
        return clientInfo != null ? clientInfo.getEmail() : null;
    }

    public boolean hasClientInfo() {
        return clientInfo != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isReady() {
        return loaded && clientInfo != null;
    }

    /**
     * Signed in: the backend gave a token.
     */
    public boolean isAuthorized() {
        return !TextUtils.isEmpty(AuthStorage.getAuthToken());
    }

    /**
     * The backend knows the user as a client (a client record with an id).
     */
    public boolean isAccountRegistered() {
        return clientInfo != null && clientInfo.getId() > 0;
    }

    /**
     * Loads the clients from the backend and emits them. The user's own client is the first one;
     * the stored selection is kept while that client is still in the list.
     */
    public Single<List<ClientInfo>> loadClientInfo() {
        return Single.fromCallable(this::fetchClients);
    }

    public Single<List<ClientInfo>> loadClients() {
        return loadClientInfo();
    }

    public Single<List<ClientInfo>> loadClientTypes() {
        return loadClientInfo();
    }

    /**
     * Reloads the clients (their balances change with every order).
     */
    public Single<List<ClientInfo>> getCards() {
        return loadClientInfo();
    }

    /**
     * One reload; emits the user's client and completes.
     */
    public Observable<ClientInfo> getUpdates() {
        return loadClientInfo().toObservable().flatMap(list -> clientInfo != null ? Observable.just(clientInfo) : Observable.empty());
    }

    public void reload() {
        loadClientInfo().subscribe(list -> { }, Logger.getInstance()::logException);
    }

    public void refresh() {
        reload();
    }

    /**
     * Balances and bonuses change when an order ends.
     */
    public void onOrderFinished() {
        reload();
    }

    /**
     * Sends the profile filled in at sign-up; the clients are reloaded after it.
     */
    public Single<Boolean> updateClientInfo(String name, String email, String birthday, boolean useEmailInforming) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("email", email);
        body.addProperty("birthday", birthday);
        body.addProperty("use_email_informing", useEmailInforming);
        return update(body);
    }

    /**
     * Sends the profile edited in the settings; the clients are reloaded after it.
     */
    public Single<Boolean> updateProfile(String name, String phone, String email, boolean useEmailInforming) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("phone", phone);
        body.addProperty("email", email);
        body.addProperty("use_email_informing", useEmailInforming);
        return update(body);
    }

    private Single<Boolean> update(JsonObject body) {
        return Single.fromCallable(() -> {
            body.addProperty("tm_key", GroupManager.getInstance().getActiveSectionName());
            readData(ZenreNixApi.getInstance().updateClientInfo(AuthManager.getInstance().getPhoneNumber(), body));
            fetchClients();
            return true;
        });
    }

    private List<ClientInfo> fetchClients() throws IOException {
        JsonElement data = readData(ZenreNixApi.getInstance().getClientInfo(AuthManager.getInstance().getPhoneNumber(),
                GroupManager.getInstance().getActiveSectionName()));
        List<ClientInfo> loadedClients = null;
        if (data.isJsonObject() && data.getAsJsonObject().has("clients")) {
            loadedClients = new Gson().fromJson(data.getAsJsonObject().get("clients"), new TypeToken<List<ClientInfo>>() {
            }.getType());
        }
        synchronized (this) {
            clients = loadedClients != null ? loadedClients : new ArrayList<>();
            loaded = true;
            selectedClient = null;
            setClientInfo(clients.isEmpty() ? null : clients.get(0));
            // the user's own referral code, read while no other client is selected, is the one the
            // sharing screen offers
            ReferralManager.getInstance().saveRefCode();
            ClientInfo stored = PreferenceStore.contains(SELECTED_CLIENT_KEY) ? getClient(PreferenceStore.getInt(SELECTED_CLIENT_KEY)) : null;
            selectedClient = stored;
            if (stored != null) {
                selectedClientSubject.onNext(stored);
            }
        }
        return clients;
    }

    /**
     * The "data" of a successful answer; anything else throws, a non-zero code being the message.
     */
    private static JsonElement readData(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null && response.isSuccessful() ? response.body() : null;
        if (body == null) {
            throw new IOException("no answer");
        }
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        // A blocked client (117), a phone not allowed to use the app (121) and too many code requests
        // (109) get their own exceptions, and so their own dialogs at the start.
        new AuthApiClient().throwForCode(code);
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        return body.has("data") ? body.get("data") : new JsonObject();
    }
}
