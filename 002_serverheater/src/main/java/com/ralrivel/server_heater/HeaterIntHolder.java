package com.ralrivel.server_heater;

/**
 * Intermediary interface between normal program and Server Heater
 */
public interface HeaterIntHolder {
    /**
     * Method that must be defined to allow the heater engine to read values.
     * @return the int in INTEGER range that it needed
     */
    int heater_provideInt();

    /**
     * Method that must be defined to allow the heater engine to store values.
     * @param value the value provided by the heater engine
     */
    void heater_receiveInt(int value);
}
