package taltanor.ru.lite.network;

/**
 * Fetches the server's info text, a JSON object whose SERVER_NAME names the server that answers.
 */
public class InfoLoader {
    private static final String INFO_URL = "http://lite.example/api/info";

    public interface Callback extends TextLoader.Callback {
    }

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void load() {
        TextLoader.get(INFO_URL, null, callback);
    }
}
