package taltanor.ru.lite.services;

/**
 * Callback получения результата проверки служб Google
 */

public interface ServicesCallback {

    /**
     * True only when the reported status was SUCCESS.
     */
    void onResult(boolean availability);

}
