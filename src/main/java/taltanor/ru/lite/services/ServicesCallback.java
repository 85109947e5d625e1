package taltanor.ru.lite.services;

/**
 * Callback получения результата проверки служб Google
 */

public interface ServicesCallback {

    /**
     * True only when the reported status was 0.
     */
    void onResult(boolean availability);

}
